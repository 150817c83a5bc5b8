package com.ralrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QianmingActivityTest {
	static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralrilia");
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(main, intent).setup().get();
	}

	@Test
	public void opensWithIntroAndHiddenList() throws Exception {
		Activity activity = launch();
		TextView text = activity.findViewById(R.id.textDesign);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertTrue(text.getText().toString().contains("艺术签名设计"));
		assertEquals(View.GONE, activity.findViewById(R.id.listDesign).getVisibility());
	}
}
