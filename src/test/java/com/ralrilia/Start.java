/*
 * Runs the app once so a person can look at it. With a DesignServer running, it opens the launcher
 * activity; if the name property is set, it designs that name and waits for its small pictures. It
 * then re-lays the window at its own size, prints the visible texts through printTexts and saves a
 * drawing of the window to target/screen.png, relative to the working folder.
 */
package com.ralrilia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import designserver.DesignServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=Start [-Dname=张三]` starts the design server's stand-in, opens
 * the launcher activity, designs the name when one is given, prints the screen's texts and writes
 * its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		DesignServer server = new DesignServer();
		try {
			Activity activity = QianmingActivityTest.launch();
			String name = System.getProperty("name", "");
			if (!name.isEmpty()) {
				QianmingActivityTest.design(activity, name);
				QianmingActivityTest.await(() -> QianmingActivityTest.smallPicturesIn(activity, name));
			}
			// Measuring and laying out again gives views changed since setup their sizes and
			// places before they are printed and drawn.
			View screen = activity.getWindow().getDecorView();
			screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, screen.getWidth(), screen.getHeight());
			printTexts(screen);
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture of the window: target/screen.png");
		} finally {
			server.stop();
		}
	}

	/** Prints each visible text on its own line, and each list row's texts on one line. */
	private static void printTexts(View view) {
		// A hidden view ends the walk, so nothing under it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// ListView must be tested before ViewGroup, which it extends. Only rows currently attached
		// as children are printed; each line starts with a space, and each text adds one more.
		if (view instanceof ListView) {
			for (int i = 0; i < ((ListView) view).getChildCount(); i++) {
				StringBuilder row = new StringBuilder(" ");
				rowTexts(((ListView) view).getChildAt(i), row);
				System.out.println(row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText().toString().replace("\n", " "));
		}
	}

	private static void rowTexts(View view, StringBuilder row) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			row.append(' ').append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rowTexts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}
