/*
 * Starts the server and opens AdstirsdkActivity. After the run it prints the chosen network id,
 * the view trees under linearLayout1, button1 and button2, and every count in the distResults
 * preferences. After the tap it runs two more seconds and prints each report map the server holds,
 * then detaches the activity and stops the server.
 */
package com.bribefen.adstir;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribefen.adstir.logic.ChooseSdk;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * Starts the sample app as its host would, under Robolectric and against the stand-in ad servers,
 * lets it run for some seconds, prints what its screen holds, then taps button2 and prints the
 * report that the server received. Run by the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleApp {

	@Test
	public void start() throws Exception {
		// Robolectric's log goes to standard output, so the app's own log lines appear among the
		// printout.
		ShadowLog.stream = System.out;
		StandInServer server = StandIn.start();
		AdstirsdkActivity activity = StandIn.open(AdstirsdkActivity.class);
		// The run length in seconds comes from the sample.seconds system property, or 5 when it is
		// unset.
		StandIn.run(Integer.getInteger("sample.seconds", 5));

		System.out.println("=== network chosen: " + ChooseSdk.getChooseSDKId());
		System.out.println("=== screen");
		print(activity.findViewById(R.id.linearLayout1), "");
		print(activity.findViewById(R.id.button1), "");
		print(activity.findViewById(R.id.button2), "");
		System.out.println("=== impressions counted (network:day = count)");
		for (Map.Entry<String, ?> count : activity.getSharedPreferences("distResults", Context.MODE_PRIVATE).getAll().entrySet()) {
			System.out.println(count.getKey() + " = " + count.getValue());
		}

		System.out.println("=== tap on button2");
		activity.findViewById(R.id.button2).performClick();
		StandIn.run(2);
		System.out.println("=== reports received by the server");
		for (Map<String, String> report : server.reports()) {
			System.out.println(report);
		}
		StandIn.detach(activity);
		server.stop();
	}

	/**
	 * Prints one line per view and recurses into groups with two more spaces of indent. A
	 * TextView, buttons included, shows its text; an ImageView with a bitmap shows its size; a
	 * WebView shows the last HTML loaded into it.
	 */
	static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
			text = " image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
		}
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			// Line breaks and the whitespace around them become one space, so "<b>\n  ad</b>"
			// prints as "<b> ad</b>".
			text = " html " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("\\s*\n\\s*", " ");
		}
		// INVISIBLE and GONE alike print as not visible.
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
