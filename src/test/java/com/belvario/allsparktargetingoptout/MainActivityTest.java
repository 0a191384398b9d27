package com.belvario.allsparktargetingoptout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String OPT_OUT = "Opt out of ad targeting";
	static final String OPT_IN = "Opt back in to ad targeting";

	/**
	 * Opens the preferences file named MainActivity, which is where these assertions look for the
	 * saved choice.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	static void assertChoice(MainActivity activity, String label, boolean optOut) {
		assertEquals(label, Start.button(activity).getText().toString());
		// An absent key reads as false, so a choice that was never saved counts as not opted out.
		assertEquals(optOut, prefs().getBoolean(MainActivity.OPT_OUT_PREF, false));
		// The server's choices are keyed by the activity's current googleAdID, and a missing entry
		// is null, which fails against either boolean.
		assertEquals(optOut, Start.server.choices.get(activity.googleAdID));
	}

	@Test
	public void openShowsSavedChoiceAndEnablesButtonOnceIdArrives() throws Exception {
		// Only created: the main thread has not yet run what the id thread posts
		Button button = Start.button(Start.host().create().get());
		assertEquals(OPT_OUT, button.getText().toString());
		assertFalse(button.isEnabled());
		Start.settle(button::isEnabled);
		assertTrue(button.isEnabled());

		// A fresh activity opened after true is saved must start on the opt-in label, so the label
		// has to come from the saved choice.
		prefs().edit().putBoolean(MainActivity.OPT_OUT_PREF, true).commit();
		assertEquals(OPT_IN, Start.button(Start.open()).getText().toString());
	}

	@Test
	public void tapsOptOutThenBackIn() throws Exception {
		MainActivity activity = Start.open();
		Start.tap(activity);
		assertChoice(activity, OPT_IN, true);
		Start.tap(activity);
		assertChoice(activity, OPT_OUT, false);

		// Turned while a request runs
		Start.button(activity).performClick();
		RuntimeEnvironment.setQualifiers("+land");
		Start.controller.configurationChange();
		Start.settle(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The first instance must outlive the rotation, and the result is then read from whatever
		// instance the controller now holds.
		assertFalse(activity.isDestroyed());
		assertChoice(Start.controller.get(), OPT_IN, true);
	}

	@Test
	public void refusedRequestShowsAlertAndKeepsLabel() throws Exception {
		MainActivity activity = Start.open();
		// A 400 for the empty id, then a 200 that confirms nothing
		activity.googleAdID = "";
		for (String reply : new String[] {null, "Error"}) {
			Start.server.reply = reply;
			Start.tap(activity);
			// Reset at once so that later taps and tests get the server's normal checked replies.
			Start.server.reply = null;
			assertTrue(Start.screen(activity).startsWith(OPT_OUT + ", enabled\nAlert: Failed to Save your settings:"));
			assertFalse(prefs().contains(MainActivity.OPT_OUT_PREF));
		}
	}
}
