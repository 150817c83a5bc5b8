/*
 * Tests the launcher activity, where a typed name gets its design list from a DesignServer and
 * each row loads a small picture in the background. The static server is started before the first
 * test and stopped after the last, and is shared by all tests. A test that stops it must start a
 * new one and store it back. LargeDesignActivityTest and Start reuse the static helpers, so
 * changing them affects those tests too.
 */
package com.ralrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import designserver.DesignServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.youmi.android.appoffers.YoumiPointsManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QianmingActivityTest {
	/**
	 * Each new DesignServer points the design.url property at its own port, so this field must
	 * hold the one now running for stopServer to stop it.
	 */
	static DesignServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new DesignServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Finds the main activity through the package's launch intent rather than by class name, then
	 * runs setup to create, start and resume it.
	 */
	static ActivityController<? extends Activity> launcher() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralrilia");
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(main, intent).setup();
	}

	static Activity launch() throws Exception {
		return launcher().get();
	}

	/** Lets the main looper run until the condition holds, for at most 20 s. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 s limit; idling lets results posted by background
		// threads run, and the last assert fails the test on timeout.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(condition.getAsBoolean());
	}

	/** True once the list shows and every design of the name has its small picture on disk. */
	static boolean smallPicturesIn(Activity activity, String name) {
		ListView list = activity.findViewById(R.id.listDesign);
		// Without this, a hidden or empty list would count as finished before any row exists.
		if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null || list.getCount() == 0) {
			return false;
		}
		// Row position i is taken as design index i, and false selects the small file name.
		for (int i = 0; i < list.getCount(); i++) {
			if (!FileUtils.isValidPngFile(FileUtils.getDesignPathName(activity, name, i, false))) {
				return false;
			}
		}
		return true;
	}

	static void design(Activity activity, String name) {
		((EditText) activity.findViewById(R.id.editName)).setText(name);
		activity.findViewById(R.id.design).performClick();
	}

	static boolean menu(Activity activity, int id) {
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithIntroAndHiddenList() throws Exception {
		Activity activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textDesign).getVisibility());
		assertTrue(text(activity, R.id.textDesign).contains("艺术签名设计"));
		assertEquals(View.GONE, activity.findViewById(R.id.listDesign).getVisibility());
	}

	@Test
	public void addFillsNamesFromCallLogAndContactsInTurn() throws Exception {
		// The add button and the add menu item are expected to step through one shared sequence of
		// the qualifying names, giving these three in this order.
		RulesTest.serveNames(new String[] { "李四", "王五", "李四", "Tom" }, "王五", "王五");
		Activity activity = launch();
		activity.findViewById(R.id.add).performClick();
		assertEquals("王五", text(activity, R.id.editName));
		assertTrue(menu(activity, R.id.add));
		assertEquals("李四", text(activity, R.id.editName));
		activity.findViewById(R.id.add).performClick();
		assertEquals("王五", text(activity, R.id.editName));
	}

	@Test
	public void designListsRowsWithSmallPictures() throws Exception {
		Activity activity = launch();
		// An empty name changes nothing: the button stays enabled and the list stays hidden.
		design(activity, "");
		assertTrue(activity.findViewById(R.id.design).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.listDesign).getVisibility());

		design(activity, "张三");
		// While loading, the name field and add button are disabled; the design button returns
		// only once every small picture is saved.
		assertFalse(activity.findViewById(R.id.editName).isEnabled());
		assertFalse(activity.findViewById(R.id.add).isEnabled());
		await(() -> smallPicturesIn(activity, "张三"));
		assertTrue(activity.findViewById(R.id.design).isEnabled());
		ListView list = activity.findViewById(R.id.listDesign);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2", ((TextView) row.findViewById(R.id.textPostion)).getText().toString());
		assertEquals("SansSerif", ((TextView) row.findViewById(R.id.textFont)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageDesign).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.layoutProgress).getVisibility());
	}

	@Test
	public void designWarnsOfLongNameAndShowsErrorWhenServerIsDown() throws Exception {
		server.stop();
		try {
			Activity activity = launch();
			// Five characters is one over the limit, so the request is refused before namecount
			// changes.
			design(activity, "张三李四王");
			assertEquals("名字过长，最多4个字", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.findViewById(R.id.design).isEnabled());
			assertEquals(0, activity.getSharedPreferences("qianming", 0).getLong("namecount", 0));
			design(activity, "李四");
			await(() -> activity.findViewById(R.id.design).isEnabled());
			assertTrue(text(activity, R.id.textDesign).startsWith("无法获取签名列表"));
			assertEquals(View.GONE, activity.findViewById(R.id.listDesign).getVisibility());
		} finally {
			server = new DesignServer();
		}
	}

	@Test
	public void aThirdNewNameCostsSeventyPoints() throws Exception {
		Activity activity = launch();
		SharedPreferences settings = activity.getSharedPreferences("qianming", 0);
		// With two names stored and namecount 2, a third new name needs points; the balance starts
		// at 0, as the dialog title shows.
		settings.edit().putString("name1", "张三").putString("name2", "Ab").putLong("namecount", 2).commit();

		design(activity, "李四");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示(剩余0积分)", shadowOf(dialog).getTitle().toString());
		assertTrue(activity.findViewById(R.id.design).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertNull(ShadowToast.getLatestToast());

		design(activity, "李四");
		// Accepting opens the offers wall and stores nothing, so namecount stays 2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("积分墙"));
		assertEquals(2, settings.getLong("namecount", 0));

		// Differs from the stored "Ab" only in letter case and is expected to start at once
		// without a dialog, so it is not a new name.
		design(activity, "aB");
		assertFalse(activity.findViewById(R.id.design).isEnabled());
		await(() -> smallPicturesIn(activity, "aB"));

		// Holding 75 points, the third name costs 70 (75 to 5), raises namecount to 3 and is
		// stored as name3.
		YoumiPointsManager.givePointsForTest(75);
		design(activity, "李四");
		assertFalse(activity.findViewById(R.id.design).isEnabled());
		assertEquals(5, YoumiPointsManager.queryPoints(activity));
		assertEquals(3, settings.getLong("namecount", 0));
		assertEquals("李四", settings.getString("name3", ""));
		// YoumiPointsManager keeps the balance in a static field, so spending the last 5 restores
		// the 0 that other tests expect.
		YoumiPointsManager.spendPoints(activity, 5);
		await(() -> smallPicturesIn(activity, "李四"));
	}

	@Test
	public void recreateKeepsNameAndList() throws Exception {
		ActivityController<? extends Activity> controller = launcher();
		design(controller.get(), "张三");
		await(() -> smallPicturesIn(controller.get(), "张三"));
		Activity again = controller.recreate().get();
		assertEquals("张三", text(again, R.id.editName));
		assertEquals(View.VISIBLE, again.findViewById(R.id.listDesign).getVisibility());
		ListView list = again.findViewById(R.id.listDesign);
		// Five rows, one per server font that renders the name; the row click proves the name
		// survived recreation.
		assertEquals(5, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("张三", shadowOf(again).getNextStartedActivity().getStringExtra("name"));
	}

	@Test
	public void clearCacheDeletesFolderAndShowsIntro() throws Exception {
		Activity activity = launch();
		design(activity, "张三");
		await(() -> smallPicturesIn(activity, "张三"));
		assertTrue(menu(activity, R.id.clearcache));
		// The whole folder from getRootPath must be gone, not just the design files.
		assertFalse(new File(FileUtils.getRootPath(activity)).exists());
		assertEquals("缓存文件删除完成.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.listDesign).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textDesign).getVisibility());
	}

	@Test
	public void backKeyAsksBeforeLeaving() throws Exception {
		Activity activity = launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
