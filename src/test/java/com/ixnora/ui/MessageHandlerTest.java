/*
 * Checks that a progress dialog from MessageHandler.createProgressDialog, built with false as its
 * last argument, ignores the back key and stays on screen.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The progress dialog that MessageHandler builds. */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {

	@Test
	public void progressDialogThatIsNotCancelableStaysOnBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog dialog = MessageHandler.createProgressDialog(activity, R.string.info, R.string.loggingIn, false);
		dialog.show();

		// A cancelable dialog would close on back, so the dialog must still be showing afterwards.
		dialog.onBackPressed();

		assertTrue(dialog.isShowing());
	}
}
