package com.bribefen.adstir;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the sample app as its host would, under Robolectric, lets it run for some seconds and
 * prints what its screen holds. Run by the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleApp {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		AdstirsdkActivity activity = Robolectric.buildActivity(AdstirsdkActivity.class).setup().get();
		run(Integer.getInteger("sample.seconds", 5));

		System.out.println("=== screen ===");
		print(activity.findViewById(R.id.linearLayout1), "");
		print(activity.findViewById(R.id.button1), "");
		print(activity.findViewById(R.id.button2), "");
	}

	/** Idles the main looper while background threads run, the clock in step with real time. */
	static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String shown = view.getVisibility() == View.VISIBLE ? "" : " (not visible)";
		System.out.println(indent + view.getClass().getName() + text + shown);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
