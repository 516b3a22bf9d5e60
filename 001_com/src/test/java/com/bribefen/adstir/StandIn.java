/*
 * Points the program's API domain and HTTP at a StandInServer, opens an Activity as a visible
 * window, and drives Robolectric's main looper while background threads work. Host calls start and
 * open before each test and undoes them in reverse order after it. await and run step the looper
 * in 50 ms slices, each paired with a 50 ms real sleep, so work posted to the main thread and
 * request threads move forward together.
 */
package com.bribefen.adstir;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.bribefen.adstir.util.AdstirUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helper: the stand-in server wired as the program reaches it, and waiting on the looper. */
public final class StandIn {
	private StandIn() {
	}

	/** A test's stand-in server and opened activity, from before each test until after it. */
	public static class Host extends ExternalResource {
		private StandInServer server;
		public Activity activity;

		@Override
		protected void before() throws Exception {
			server = start();
			activity = open(Activity.class);
		}

		@Override
		protected void after() {
			detach(activity);
			server.stop();
		}
	}

	public static StandInServer start() throws Exception {
		StandInServer server = new StandInServer(0);
		// A static field, so every later request goes to this server until another start reassigns
		// it; stopping the server leaves it set.
		AdstirUtil.ADSTIR_API_DOMAIN = server.apiDomain();
		server.proxyHttp();
		return server;
	}

	/**
	 * Starts the activity as its host does, on a device with an ANDROID_ID as every device has,
	 * with its window made visible as the window manager makes it.
	 */
	public static <T extends Activity> T open(Class<T> type) {
		// Written before the activity is built, so code that runs while the activity is created
		// can already read a device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e1f7b2d4c80");
		T activity = Robolectric.buildActivity(type).setup().get();
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Shows an AdstirView for the spot once its settings downloaded: the data file gives none of
	 * the spot's networks a weight or priority, so it shows nothing until an adapter is handled.
	 */
	public static AdstirView showSettled(Activity activity, int spotNo) throws InterruptedException {
		AdstirView view = new AdstirView(activity, spotNo);
		activity.setContentView(view);
		// There is one file per spot, e.g. "settingSdkData_4" for spot 4; the default true makes a
		// missing flag count as not downloaded, so only a stored false ends the wait.
		final SharedPreferences settings = activity.getSharedPreferences("settingSdkData_" + spotNo, Context.MODE_PRIVATE);
		await(10, () -> !settings.getBoolean("sdkSettings", true));
		return view;
	}

	/** Idles the main looper, its clock in step, until the condition holds; fails after seconds. */
	public static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, multiplied in long so it cannot overflow int; a
		// condition that already holds returns before the deadline is checked.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Idles the main looper for seconds while background threads run. */
	public static void run(int seconds) throws InterruptedException {
		// Twenty 50 ms passes per second, so run(1) advances the looper clock by 1000 ms; unlike
		// await it never ends early and never fails.
		for (int i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** The threads running code of the class's inner classes, such as a view's ad rotation. */
	public static List<Thread> threadsIn(Class<?> type) {
		List<Thread> threads = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// Inner, anonymous and lambda classes of type all have names starting with its
				// name plus "$"; the break adds each thread only once.
				if (frame.getClassName().startsWith(type.getName() + "$")) {
					threads.add(thread.getKey());
					break;
				}
			}
		}
		return threads;
	}

	/** Takes the activity's views off its window, which stops their threads. */
	public static void detach(Activity activity) {
		activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
	}
}
