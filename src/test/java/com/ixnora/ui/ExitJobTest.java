/*
 * Checks the exit question that Back raises on the main and login screens. pressBack sends a full
 * key press, finds the newest alert dialog and checks its message text. Each test then clicks Yes
 * or No and idles the main looper so the click's posted work runs. Finally it asserts whether the
 * activity is finishing.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ixnora.ui.activity.LoginActivity;
import com.ixnora.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 25: Back on the main or login screen asks whether to exit; Yes closes the app. */
@RunWith(RobolectricTestRunner.class)
public class ExitJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/** Presses the Back key and returns the dialog it opened. */
	static AlertDialog pressBack(Activity activity) {
		// A down event is followed by an up event, as a real key press would be, so the activity
		// sees the whole gesture whichever half it reacts to.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Robolectric keeps the most recently shown alert dialog, and that is the one Back just
		// opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The message is read from the dialog's custom layout view, not from the standard alert
		// message.
		assertEquals("Exit the application?",
				((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());
		return dialog;
	}

	@Test
	public void backOnMainScreenAndYesClosesTheApp() {
		MainActivity main = AppDriver.loginToMain();

		pressBack(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs anything the button posted to the main thread before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(main.isFinishing());
	}

	@Test
	public void noKeepsTheMainScreenOpen() {
		MainActivity main = AppDriver.loginToMain();

		AlertDialog dialog = pressBack(main);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		// After No, the dialog must be closed and the activity must still be running.
		assertFalse(main.isFinishing());
	}

	@Test
	public void backOnLoginScreenAndYesClosesTheApp() {
		// The launcher MainActivity is started without a login, and the test expects it to open
		// LoginActivity, which is then the screen that gets the Back press.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = AppDriver.next(launcher, LoginActivity.class);

		pressBack(login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(login.isFinishing());
	}
}
