package com.ixnora.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Shows a running "completed/total" count in a ProgressDialog and dismisses it once the count
 * reaches the total.
 */
public class ProgressDialogUpdateHandler extends Handler {

	/**
	 * Update progress value
	 * Requires an int argument that is added to the completed count.
	 * An optional String is shown before the count.
	 *  message.arg1 - number of newly completed items
	 *  message.obj (String) - optional text message
	 */
	public static final int UPDATE_PROGRESS = 1;
	/**
	 * Finish message - currently ignored
	 */
	public static final int FINISH = 2;
	/**
	 * Init the dialog set the total and set message
	 * Requires a String message argument and 2 int arguments. 
	 *  message.obj (String) - the text message
	 *  message.arg1 - completed
	 *  message.arg2 - total
	 */
	public static final int INIT = 3;

	private ProgressDialog dialog;
	private int total = 0;
	private int completed = 0;
	private String message = "";
	private String loadMessage = "";


	/**
	 * @param dialog
	 */
	public ProgressDialogUpdateHandler(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case (UPDATE_PROGRESS): {
			// Counts accumulate. With a total of 10 and arg1 of 3, 3, 3 and 1, the dialog shows
			// 3/10, 6/10, 9/10 and then 10/10, at which point it is dismissed.
			completed = completed + msg.arg1;
			if(msg.obj == null){
				message = completed+"/"+total;
			}else{
				message = (String)msg.obj + " " + completed+"/"+total;
			}
			dialog.setMessage(message);
			// Only an exact match dismisses; a count that jumps past the total leaves the dialog
			// showing.
			if(completed == total){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
			break;
		}
		case (FINISH): {
			break;
		}
		case (INIT):{
			if(msg.obj == null){
				// arg1 starts the running count and arg2 sets the total.
				message = "" + msg.arg1+"/"+msg.arg2;
			}else{
				message = "" + (String)msg.obj + " " + msg.arg1+"/"+msg.arg2;
			}
			dialog.setMessage(message);
			completed = msg.arg1;
			total = msg.arg2;
			dialog.show();
			break;
		}
		default: {
			Log.w("", "Unsupported");
			break;
		}

		}
	}

	/**
	 * @return the progress dialog
	 */
	public ProgressDialog getProgressDialog() {
		return dialog;
	}

	public void setLoadMessage(String message) {
		this.loadMessage = message;
	}
}
