package com.bribefen.adstir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdstirsdkActivityTest {

	@Test
	public void sampleAppShowsAdstirViewAndButtons() {
		AdstirsdkActivity activity = Robolectric.buildActivity(AdstirsdkActivity.class).setup().get();

		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.linearLayout1);
		assertEquals(1, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof AdstirView);
		assertEquals("終了(のときに呼ばれるメソッド実行)", ((Button) activity.findViewById(R.id.button2)).getText().toString());
	}
}
