/*
 * Tests the app's rules apart from its screens. It covers the MD5 helper, ContactMgr's choice of
 * names from the call log and contacts, the PNG check and design file names, deflateBitmap's crop,
 * and GetDesignThread's writing into the cache. serveNames, also used by QianmingActivityTest,
 * supplies the names that ContactMgr reads.
 */
package com.ralrilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.CallLog;
import android.provider.Contacts;
import android.view.View;
import android.widget.ListView;

import designserver.DesignServer;
import deviceproviders.NamesProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Builds two new providers per call, and every query answers with the names given here.
	 */
	static void serveNames(String[] callLog, String... contacts) {
		Robolectric.buildContentProvider(NamesProvider.class).create(CallLog.AUTHORITY).get().serve(callLog);
		Robolectric.buildContentProvider(NamesProvider.class).create(Contacts.AUTHORITY).get().serve(contacts);
	}

	@Test
	public void md5IsLowercaseHexWithTwoDigitsPerByte() {
		// The expected digest has the bytes 00, 04 and 09, so dropping their leading zeros would
		// give fewer than 32 characters.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", ComUtil.getMD5Str(""));
	}

	@Test
	public void contactNamesKeepTwoToFourCjkWithDistinctFirstTwo() {
		// The plain two-character name, expected on both calls, appears here only with a comma or
		// a space inside. The other entries are rejected: a doubled first character, one
		// character, five characters, Latin letters or null.
		serveNames(new String[] { "张,三", "张张三", "张", "张三李四王", "Tom", null }, "张 三");
		ContactMgr names = new ContactMgr(RuntimeEnvironment.getApplication());
		assertEquals("张三", names.get());
		assertEquals("张三", names.get());
	}

	@Test
	public void contactNamesAreEmptyWhenNoneQualify() {
		serveNames(new String[] { "Tom" }, "李李");
		assertEquals("", new ContactMgr(RuntimeEnvironment.getApplication()).get());
	}

	@Test
	public void contactsAreSkippedWhenCallLogGivesTwentyNames() {
		String[] callLog = new String[20];
		for (int i = 0; i < 20; i++) {
			callLog[i] = "赵" + (char) ('一' + i);
		}
		serveNames(callLog, "王五", "王五");
		assertEquals(callLog[0], new ContactMgr(RuntimeEnvironment.getApplication()).get());
	}

	@Test
	public void pngCheckReadsTheSignatureAndFileNamesTellSizes() throws Exception {
		File file = File.createTempFile("design", ".png");
		// The first byte of the PNG signature plus "PNG" is enough; three bytes, another format or
		// a missing file fail.
		Files.write(file.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		assertTrue(FileUtils.isValidPngFile(file.getPath()));
		Files.write(file.toPath(), new byte[] { (byte) 0x89, 'P', 'N' });
		assertFalse(FileUtils.isValidPngFile(file.getPath()));
		Files.write(file.toPath(), "GIF89a".getBytes());
		assertFalse(FileUtils.isValidPngFile(file.getPath()));
		file.delete();
		assertFalse(FileUtils.isValidPngFile(file.getPath()));

		String md5 = ComUtil.getMD5Str("张三");
		assertEquals(md5 + "_3_1", FileUtils.getDesignFileName("张三", 3, false));
		assertEquals(md5 + "_3_0", FileUtils.getDesignFileName("张三", 3, true));
	}

	static Bitmap ink(int... rects) {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint black = new Paint();
		for (int i = 0; i < rects.length; i += 4) {
			new Canvas(bitmap).drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], black);
		}
		return bitmap;
	}

	@Test
	public void deflateCropsToInkWithMargin() {
		// The ink spans x 50..150 and y 30..70; the crop starts at source (40, 20), so (9, 10) is
		// white source (49, 30) and (10, 10) the first ink.
		Bitmap cropped = LargeDesignActivity.deflateBitmap(ink(50, 30, 90, 70, 110, 30, 150, 70));
		assertEquals(118, cropped.getWidth());
		assertEquals(58, cropped.getHeight());
		assertEquals(Color.WHITE, cropped.getPixel(9, 10));
		assertEquals(Color.BLACK, cropped.getPixel(10, 10));
	}

	@Test
	public void deflateGivesNullForNoInkInkAtTheEdgeOrUniformCrop() {
		assertNull(LargeDesignActivity.deflateBitmap(null));
		assertNull(LargeDesignActivity.deflateBitmap(ink()));
		// Ink from x 4 leaves no room for the margin; one solid block over the same area as above
		// also gives null.
		assertNull(LargeDesignActivity.deflateBitmap(ink(4, 30, 9, 70)));
		assertNull(LargeDesignActivity.deflateBitmap(ink(50, 30, 150, 70)));
	}

	@Test
	public void designThreadFetchesMissingPicturesLeavesCachedOnesAndNoCutShortOnes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<DesignItem> items = new ArrayList<DesignItem>();
		for (int index = 0; index < 2; index++) {
			DesignItem item = new DesignItem();
			item.set_index(index);
			item.set_font("Serif");
			item.set_key("unknown");
			items.add(item);
		}
		File cached = new File(FileUtils.getDesignPathName(context, "张三", 0, false));
		// The cached file holds only the signature and a zero byte, under a key the server
		// refuses, so an unchanged file proves the thread skipped it.
		byte[] marker = { (byte) 0x89, 'P', 'N', 'G', 0 };
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), marker);
		DesignItemAdapter adapter = new DesignItemAdapter(context, "张三", items);
		ListView list = new ListView(context);
		assertEquals(View.VISIBLE, adapter.getView(0, null, list).findViewById(R.id.imageDesign).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(1, null, list).findViewById(R.id.layoutProgress).getVisibility());

		File missing = new File(FileUtils.getDesignPathName(context, "张三", 1, false));
		DesignServer server = new DesignServer();
		try {
			items.get(1).set_key(server.key("张三", 1));
			// Half replies must leave no file for index 1; whole replies must write a valid PNG.
			server.cutShort = true;
			GetDesignThread thread = new GetDesignThread(context, "张三", items, adapter);
			thread.start();
			thread.join();
			assertFalse(missing.exists());

			server.cutShort = false;
			thread = new GetDesignThread(context, "张三", items, adapter);
			thread.start();
			thread.join();
		} finally {
			server.stop();
		}
		assertArrayEquals(marker, Files.readAllBytes(cached.toPath()));
		assertTrue(FileUtils.isValidPngFile(missing.getPath()));
	}
}
