/*
 * Drives ProgressDialogUpdateHandler by calling handleMessage directly, so no looper is involved:
 * INIT carries the total in arg2 and UPDATE_PROGRESS carries the completed count in arg1. The test
 * finishes one run of 2 of 2, then starts a second run on the same handler, and expects the dialog
 * to be closed once 1 of 1 is reached.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "completed/total" count of ProgressDialogUpdateHandler. */
@RunWith(RobolectricTestRunner.class)
public class ProgressDialogUpdateHandlerTest {

	@Test
	public void secondRunOfTheSameHandlerClosesTheDialogWhenDone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialogUpdateHandler handler = new ProgressDialogUpdateHandler(new ProgressDialog(activity));
		handler.handleMessage(Message.obtain(handler, ProgressDialogUpdateHandler.INIT, 0, 2));
		handler.handleMessage(Message.obtain(handler, ProgressDialogUpdateHandler.UPDATE_PROGRESS, 2, 0));

		// The second INIT sets a total of 1 after the finished 2-of-2 run; reaching a count of 1
		// must close the dialog.
		handler.handleMessage(Message.obtain(handler, ProgressDialogUpdateHandler.INIT, 0, 1));
		handler.handleMessage(Message.obtain(handler, ProgressDialogUpdateHandler.UPDATE_PROGRESS, 1, 0));

		assertFalse(handler.getProgressDialog().isShowing());
	}
}
