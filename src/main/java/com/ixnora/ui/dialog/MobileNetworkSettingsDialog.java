/*
 * The constructor keeps the caller's activity and builds the alert through CustomAlertBuilder, so
 * creating the object is enough to put the dialog on screen.
 */
package com.ixnora.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.R;
import com.ixnora.ui.view.CustomAlertBuilder;

/**
 * Tells the user that there is no network connection and offers the device's network settings.
 * The dialog is built and shown by the constructor.
 */
public class MobileNetworkSettingsDialog {

    /**
     * Kept so that the button listener, which runs long after the constructor returns, can start
     * the settings screen.
     */
    Activity mActivity;

    public MobileNetworkSettingsDialog(Activity activity){
        mActivity = activity;
        createDialog();
    }

    private void createDialog(){
        CustomAlertBuilder builder = new CustomAlertBuilder(mActivity);
        builder.setPositiveButton(R.string.ui_network_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The alert closes by itself after any button click, so the settings screen opens
                // with the dialog already gone.
                mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        // The empty listener still gives a Cancel button; the click alone closes the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setMessage(R.string.ui_no_network);
        builder.setIcon(R.drawable.alerts_and_states_warning);
        builder.setTitle(R.string.connectionFailure);
        AlertDialog alert = builder.create();
        alert.show();
        AndroidUtils.checkDialogStyles(alert);
    }
}
