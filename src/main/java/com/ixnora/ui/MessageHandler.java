package com.ixnora.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.view.CustomAlertBuilder;

/**
 * Static helpers that build and show the app's standard alert, exit, error and progress dialogs on
 * a given Activity.
 */
public class MessageHandler {
	private static final String TAG="MessageHandler";	

			
	public static final int OK = 10;
	public static final int WARNING = 11;
	public static final int ERROR = 12;	
	public static final int INFO = 13;
	
	/**
	 * Always returns null; every helper below builds its dialog itself.
	 */
	protected Dialog createDialog () {
		return null;
	}
	
	
	/**
	 * Shows a message dialog based on the message and message type
	 * 
	 * @param activity
	 * @param message
	 * @param messageType either ok, warning, error or info
	 */
	public static void showMessageDialog (final Activity activity, int message, int messageType) 
	{
		showMessageDialog(activity, message, messageType, null, false);
	}
	
	/**
	 * Shows a message dialog based on the message and message type
	 * 
	 * @param activity
	 * @param message
	 * @param messageType either ok, warning, error or info
	 * @param isCancelable
	 */
	public static void showMessageDialog (final Activity activity, int message, int messageType, boolean isCancelable) 
	{
		showMessageDialog(activity, message, messageType, null, isCancelable);
	}

	/**
	 * Shows a message dialog based on the message and message type
	 * 
	 * @param activity - The Activity that creates the dialog
	 * @param message - The Message to show in the dialog
	 * @param messageType - The message type to show
	 * @param launchIntent - When the user presses OK launch the specified intent
	 * @param isCancelable - Whether the created Dialog can be cancelled
	 */
	public static void showMessageDialog (final Activity activity, int message, int messageType, final Intent launchIntent, boolean isCancelable) 
	{
		// Returns silently, so callers get no dialog and no error when the Activity is gone or
		// closing.
		if(activity == null || activity.isFinishing()){
			return;
		}
		CustomAlertBuilder builder = new CustomAlertBuilder(activity);
		
		
		// The only button is the negative one, labelled OK. With a launch intent, pressing it
		// starts that intent and finishes the current Activity.
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					
					if(launchIntent != null){
						activity.startActivity(launchIntent);
						activity.finish();
					}
				}
			});	
		
		switch (messageType) {
		case MessageHandler.OK:
			builder.setIcon(R.drawable.action_about);
			builder.setTitle(R.string.ok);
			break;
		case MessageHandler.WARNING:
			builder.setIcon(R.drawable.alerts_and_states_warning);
			builder.setTitle(R.string.warning);
			break;
		case MessageHandler.ERROR:	
			builder.setIcon(R.drawable.alerts_and_states_error);
			builder.setTitle(R.string.error);
			break;
		case MessageHandler.INFO:
			builder.setIcon(R.drawable.action_about);
			builder.setTitle(R.string.info);
			break;
		// An unknown type throws after the button listener is set but before anything is shown, so
		// no dialog appears.
		default:
			throw new UnsupportedOperationException("Unsupported message type: "+messageType);
		}
		
		// The message is a resource id, resolved against the Activity.
		builder.setMessage(activity.getText(message));
		builder.setCancelable(isCancelable);
		builder.create();
		AndroidUtils.checkDialogStyles(builder.show());
	}

	/**
	 * Unlike showMessageDialog there is no null check here, so activity must not be null.
	 */
	public static void showExitDialog (final Activity activity, final int message) {
		// Checked on the caller's thread before posting, so the Activity can still start finishing
		// before the post runs.
		if(activity.isFinishing()){
			Log.w(TAG, "Activity finishing - not showing dialog");
			return;
		}
		
		// Built on the UI thread, so this may be called from a worker thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomAlertBuilder builder = new CustomAlertBuilder(activity);
				builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							activity.finish();
						}
					});	
				builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				// The message is turned into a question by appending "?".
				builder.setMessage(activity.getString(message)+"?");
				builder.setIcon(R.drawable.action_about);
				builder.setTitle(R.string.exit);
				// Not cancelable, so only Yes (finish) or No (cancel) closes it.
				builder.setCancelable(false);
				builder.create();
				AndroidUtils.checkDialogStyles(builder.show());
			}
		});
	}

	/**
	 * Creates an indeterminate ProgressDialog
	 *
	 * @param activity - Activity that created the Dialog
	 * @param title - The Dialog title
	 * @param message - The Dialog message
	 * @param cancelable - Will BackButton cancel the Dialog and a cancel button be shown
	 * @return the created ProgressDialog
	 */
	@SuppressWarnings("deprecation")
	public static ProgressDialog createProgressDialog(Activity activity, int title, int message, boolean cancelable) {
		ProgressDialog progDialog = new ProgressDialog(activity);
		progDialog.setTitle(title);
		progDialog.setMessage(activity.getText(message));
		progDialog.setIcon(R.drawable.action_about);
		progDialog.setCanceledOnTouchOutside(false);
	
	        
		// When cancelable is false, the back button does not close the dialog and no Cancel button
		// is added.
		progDialog.setCancelable(cancelable);
		if (cancelable)
		{
			progDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, activity.getText(R.string.cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
				}
			});
		}
		return progDialog;
	}
		
	/**
	 * Creates and shows an error dialog with a specified title and message
	 * 
	 * @param activity
	 * @param titel
	 * @param message
	 */
	public static void showErrorDialog(Activity activity, int titel, int message){
		
		final CustomAlertBuilder msgbox = new CustomAlertBuilder(activity);
							
		// The OK handler does nothing extra.
		msgbox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()     
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{}
		} );	

		msgbox.setMessage(activity.getText(message));
		msgbox.setIcon(R.drawable.alerts_and_states_error);
		msgbox.setTitle(activity.getText(titel));
		// Not cancelable, so the back button cannot close it.
		msgbox.setCancelable(false);
		msgbox.create();
		AndroidUtils.checkDialogStyles(msgbox.show());
	}	
	
	/**
	 * Creates and shows an error dialog with the general title: Error
	 * and the error message.
	 * 
	 * @param activity
	 * @param message
	 */
	public static void showErrorDialog(Activity activity, int message){
		showErrorDialog(activity, R.string.error, message);
	}
}
