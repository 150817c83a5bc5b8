/*
 * Tests the large-picture activity under Robolectric, using QianmingActivityTest's helpers: await
 * pumps the main looper, menu fires option items and text reads a TextView. One test opens it from
 * a row of the main list with a live DesignServer. It checks the fetch, the failure on a bad key
 * and the later reuse of the saved file. The others start it from openCached and check drawing,
 * clearing, orientation, saving and sharing.
 */
package com.ralrilia;

import static com.ralrilia.QianmingActivityTest.await;
import static com.ralrilia.QianmingActivityTest.menu;
import static com.ralrilia.QianmingActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import designserver.DesignServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LargeDesignActivityTest {
	/** Opens a design of 张三 in font Serif whose large picture is already in the cache. */
	static Activity openCached() {
		// The key "key" matches no server key, and these tests run no DesignServer, so the
		// activity can only show this pre-written black 200×100 file; index 0 and large=true must
		// match the item below.
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLACK);
		new FileUtils().saveBitmap2SD(RuntimeEnvironment.getApplication(), picture,
				FileUtils.getDesignPathName(RuntimeEnvironment.getApplication(), "张三", 0, true));
		DesignItem item = new DesignItem();
		item.set_index(0);
		item.set_font("Serif");
		item.set_key("key");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LargeDesignActivity.class)
				.putExtra("designItem", item).putExtra("name", "张三");
		return Robolectric.buildActivity(LargeDesignActivity.class, intent).setup().get();
	}

	@Test
	public void tappedRowOpensLargeThenFromCache() throws Exception {
		DesignServer server = new DesignServer();
		Intent opened;
		try {
			Activity main = QianmingActivityTest.launch();
			QianmingActivityTest.design(main, "张三");
			await(() -> QianmingActivityTest.smallPicturesIn(main, "张三"));
			ListView list = main.findViewById(R.id.listDesign);
			// Position 1 is the second row, the design at server font index 1 (SansSerif); the
			// click only records the started intent, which the test then builds by hand.
			list.performItemClick(null, 1, 0);
			opened = shadowOf(main).getNextStartedActivity();

			DesignItem item = (DesignItem) opened.getSerializableExtra("designItem");
			String key = item.get_key();
			// Both activities are built from this one intent, with the key changed and then
			// restored; the wrong key must leave no large file, or the next activity would open
			// from the cache without the reading text.
			item.set_key("wrong");
			Activity wrongKey = Robolectric.buildActivity(LargeDesignActivity.class, opened).setup().get();
			await(() -> text(wrongKey, R.id.textProgress).startsWith("无法获取艺术签名"));

			item.set_key(key);
			Activity large = Robolectric.buildActivity(LargeDesignActivity.class, opened).setup().get();
			// The large view shows the 0-based index, so it reads "1 SansSerif" while the list row
			// reads "2".
			assertEquals("1 SansSerif", text(large, R.id.textFont));
			assertTrue(text(large, R.id.textProgress).startsWith("正在读取艺术签名"));
			await(() -> large.findViewById(R.id.layoutImage).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, large.findViewById(R.id.layoutProgress).getVisibility());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("设计完成"));
			assertTrue(FileUtils.isValidPngFile(FileUtils.getDesignPathName(large, "张三", 1, true)));
		} finally {
			server.stop();
		}
		// Built after the server stops and checked without await, so the picture can only come
		// from the large file saved above.
		Activity again = Robolectric.buildActivity(LargeDesignActivity.class, opened).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.layoutImage).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.layoutProgress).getVisibility());
	}

	/**
	 * Presses at (50, y), then moves right by step pixels every millisecond for moves events and
	 * lifts at the last point, so the speed is step px/ms: (3, 40) runs from x 50 to 170, and (60,
	 * 15) from 50 to 950.
	 */
	static void stroke(View view, float y, float step, int moves) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= moves; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, 50 + i * step, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + moves + 1, MotionEvent.ACTION_UP, 50 + moves * step, y, 0));
	}

	/** Red pixels in column x of what the view draws. */
	static int redAt(View view, int x) {
		// Counts the stroke's thickness in column x: red must be above 200 and green below 80, so
		// neither the black picture nor a white ground counts.
		Bitmap shown = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		int red = 0;
		for (int y = 0; y < 1000; y++) {
			int pixel = shown.getPixel(x, y);
			red += Color.red(pixel) > 200 && Color.green(pixel) < 80 ? 1 : 0;
		}
		return red;
	}

	@Test
	public void fingerDrawsRedStrokesThinnerWhenFasterAndClearWipesThem() {
		Activity activity = openCached();
		View image = activity.findViewById(R.id.layoutImage);
		stroke(image, 300, 3, 40);
		// Column 140 lies inside the slow stroke and 830 (50 + 13 × 60) inside the fast one;
		// faster must draw thinner.
		int slow = redAt(image, 140);
		stroke(image, 600, 60, 15);
		int fast = redAt(image, 830);
		assertTrue("slow " + slow, slow >= 12);
		assertTrue("fast " + fast, fast > 0 && fast <= 5);

		assertTrue(menu(activity, R.id.clear));
		assertEquals(0, redAt(image, 140) + redAt(image, 830));
	}

	@Test
	public void orientationAsksForTheOther() {
		Activity activity = openCached();
		assertTrue(menu(activity, R.id.orientation));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void saveCopiesCachedPictureToStorageRoot() throws Exception {
		Activity activity = openCached();
		assertTrue(menu(activity, R.id.save));
		File saved = new File(Environment.getExternalStorageDirectory(), "张三Serif.png");
		assertEquals(saved.getAbsolutePath() + "\n保存成功", ShadowToast.getTextOfLatestToast());
		File cached = new File(FileUtils.getDesignPathName(activity, "张三", 0, true));
		assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(saved.toPath()));

		// The reset keeps the earlier success toast from satisfying the check; with the cached
		// file gone, saving is still handled but shows no toast.
		ShadowToast.reset();
		cached.delete();
		assertTrue(menu(activity, R.id.save));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void shareOffersThePictureInAChooser() {
		Activity activity = openCached();
		assertTrue(menu(activity, R.id.share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享我的艺术签名", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.parse("file://" + FileUtils.getDesignPathName(activity, "张三", 0, true)),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("张三的艺术签名", send.getStringExtra("subject"));
		assertTrue(send.getStringExtra("sms_body").contains("艺术签名"));
		assertEquals(send.getStringExtra("sms_body"), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
