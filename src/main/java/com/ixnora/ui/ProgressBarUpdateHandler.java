package com.ixnora.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Drives a ProgressBar and an optional TextView from messages. It must be created on the UI
 * thread, since it handles messages on the looper of the thread that creates it and touches views
 * there.
 */
public class ProgressBarUpdateHandler extends Handler {

	/**
	 * Update progress bar value
	 * Requires 2 int arguments. 
	 *  message.arg1 - progress value
	 *  message.arg2 - max progress value
	 */
	public static final int UPDATE_PROGRESS = 1;
	/**
	 * Set progress bar visibility to GONE - disable ProgressBar an TextView if exist
	 */
	public static final int FINISH = 2;
	/**
	 * Update message - text of labelView
	 * Requires a String argument. 
	 *  message.obj (String) - the new message
	 */
	public static final int UPDATE_LABEL = 3;

	private ProgressBar progressBar;
	private TextView label;

	public ProgressBarUpdateHandler(ProgressBar progressBar) {
		this.progressBar = progressBar;
		this.progressBar.setVisibility(View.VISIBLE);
		// Stays indeterminate until the first UPDATE_PROGRESS arrives.
		this.progressBar.setIndeterminate(true);
	}


	public ProgressBarUpdateHandler(ProgressBar progressBar, TextView textView) {
		this.progressBar = progressBar;
		this.progressBar.setVisibility(View.VISIBLE);
		this.progressBar.setIndeterminate(true);
		this.label = textView;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case (UPDATE_PROGRESS):
			if (progressBar.isIndeterminate()) {
				progressBar.setIndeterminate(false);
			}
			// The max is set before the progress so the new value is not clamped to the old max.
			// For example, arg1 30 with arg2 120 shows 25%.
			progressBar.setMax(msg.arg2);
			progressBar.setProgress(msg.arg1);
			break;

		// Hides both views; a later UPDATE_LABEL shows the label again, but not the bar.
		case (FINISH):
			Log.i("", "FINISH");
			if(label != null){
				Log.i("", "label.setVisibility(View.GONE)");
				label.setVisibility(View.GONE);
			}
			Log.i("", "progressBar.setVisibility(View.GONE)");
			progressBar.setVisibility(View.GONE);
			break;
		case (UPDATE_LABEL):
			// Without a label, label updates are ignored.
			if(label == null){
				return;
			}else{
				if(label.getVisibility() == View.GONE){
					label.setVisibility(View.VISIBLE);
				}
				label.setText((String) msg.obj);
			}
			break;
		default:
			Log.w("", "Unsupported");
			break;

		}
	}

	/**
	 * @return the progressBar
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * @param progressBar the progressBar to set
	 */
	public void setProgressBar(ProgressBar progressBar) {
		// Does not change the visibility or indeterminate state of the new bar.
		this.progressBar = progressBar;
	}


	/**
	 * @return the label
	 */
	public TextView getLabel() {
		return label;
	}


	/**
	 * @param label the label to set
	 */
	public void setLabel(TextView label) {
		this.label = label;
	}
}
