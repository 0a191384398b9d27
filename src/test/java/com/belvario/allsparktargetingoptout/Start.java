// The start: MainActivity in Robolectric. Each line read from standard input taps the button.
package com.belvario.allsparktargetingoptout;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import optout.OptOutServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Created only by the first host call in the JVM, on a port the system picks, and every later
	 * test reuses it along with its stored choices.
	 */
	static OptOutServer server;

	static ActivityController<MainActivity> controller;

	static ActivityController<MainActivity> host() throws Exception {
		if (System.getProperty("optout.url") == null) {
			server = new OptOutServer(0);
			System.setProperty("optout.url", server.url());
		}
		return Robolectric.buildActivity(MainActivity.class);
	}

	static MainActivity open() throws Exception {
		// Kept in controller so a test can later change its configuration.
		controller = host().setup();
		MainActivity activity = controller.get();
		settle(button(activity)::isEnabled);
		return activity;
	}

	static Button button(MainActivity activity) {
		return activity.findViewById(R.id.button);
	}

	/** Runs what other threads post to the main thread until done, for five seconds at most. */
	static void settle(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds, each a 10 ms sleep followed by idling the main looper. On
		// timeout it simply returns and leaves the check to the caller.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void tap(MainActivity activity) throws InterruptedException {
		button(activity).performClick();
		// Taken right after the click, so it is the newest dialog at that moment, not an older
		// one.
		Dialog progress = ShadowDialog.getLatestDialog();
		settle(() -> !progress.isShowing());
	}

	static String screen(MainActivity activity) {
		Button button = button(activity);
		// For example "Opt out of ad targeting, enabled", which the tests match by prefix.
		String screen = button.getText() + (button.isEnabled() ? ", enabled" : ", disabled");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed alert stays the latest one, so only an alert that is still showing is added.
		if (alert != null && alert.isShowing()) {
			screen += "\nAlert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
		}
		return screen;
	}

	@Test
	public void run() throws Exception {
		MainActivity activity = open();
		System.out.println(screen(activity));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Each input line, empty or not, taps once, and end of input ends the run.
		while (in.readLine() != null) {
			tap(activity);
			System.out.println(screen(activity));
		}
	}
}
