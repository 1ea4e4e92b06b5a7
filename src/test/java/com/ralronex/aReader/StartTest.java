package com.ralronex.aReader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralronex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void launcherShowsServerSentenceThenOpensGroupOnTap() {
		ActivityController<Splash> ctl = Robolectric.buildActivity(Splash.class).setup();
		Splash splash = ctl.get();
		TextView tvCount = splash.findViewById(R.id.tv_count);
		waitFor("the count sentence", () -> tvCount.getText().toString().contains("articles"));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.lay_count).getVisibility());

		splash.findViewById(R.id.img_start).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(actGroup.class.getName(), next.getComponent().getClassName());
	}
}
