package com.ixnora.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.Spinner;

/**
 * Spinner whose click shows the adapter's items in the app's own list dialog (CustomAlertSpinner),
 * titled with the prompt, instead of the platform drop-down. Choosing a row selects it and closes
 * the dialog.
 */
public class CustomSpinner extends Spinner {

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        CustomAlertSpinner builder = new CustomAlertSpinner(getContext());
        builder.setTitle(getPrompt());
        // The rows are the adapter's own views, so they look like the selected item.
        builder.setSingleChoiceItems((ListAdapter) getAdapter(), getSelectedItemPosition(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelection(which);
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // The builder hands this dialog to the row listener, so it must be set before any click.
        builder.setDialog(dialog);
        dialog.show();
        return true;
    }
}
