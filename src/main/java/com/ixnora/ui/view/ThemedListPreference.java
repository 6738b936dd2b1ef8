package com.ixnora.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

/**
 * ListPreference (the task sync interval, "task_sync_time") whose choices are shown in the app's
 * own list dialog (CustomAlertSpinner) instead of the platform one. Choosing a row stores its
 * value, if the change listener accepts it, and closes the dialog.
 */
public class ThemedListPreference extends ListPreference {

    public ThemedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        CustomAlertSpinner builder = new CustomAlertSpinner(getContext());
        builder.setTitle(getDialogTitle());
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_single_choice, getEntries());
        builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = getEntryValues()[which].toString();
                        if (callChangeListener(value)) {
                            setValue(value);
                        }
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // The builder hands this dialog to the row listener, so it must be set before any click.
        builder.setDialog(dialog);
        dialog.show();
    }
}
