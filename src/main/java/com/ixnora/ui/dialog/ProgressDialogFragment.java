/*
 * Shows an AlertDialog holding a custom progress layout, a message and an optional title, with
 * optional positive and negative buttons. newInstance stores title and message in the arguments,
 * and onCreate creates the builder. onCreateDialog then reads the arguments, fills the layout and
 * adds any button whose listener was set.
 */
package com.ixnora.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ixnora.ui.R;

/**
 * Creates and shows an AlertDialog with a progress layout and a message.
 */

public class ProgressDialogFragment
        extends DialogFragment {

    private static final String DIALOG_TITLE = "title";
    private static final String DIALOG_MESSAGE = "message";
    AlertDialog mDialog;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;
    private String mNegativeText;
    private String mPositiveText;
    /**
     * Created in onCreate and used in onCreateDialog, so it depends on the lifecycle calling
     * onCreate first.
     */
    private AlertDialog.Builder mBuilder;
    String mTitle;
    String mMessage;

    public static ProgressDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);
        args.putString(DIALOG_MESSAGE, message);

        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBuilder = new AlertDialog.Builder(getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getArguments() != null) {
            mMessage = getArguments().getString(DIALOG_MESSAGE);
            mTitle = getArguments().getString(DIALOG_TITLE);
        } else {
            // With no arguments, dismiss is requested, yet a dialog is still built, with a null
            // message and title.
            dismiss();
        }

        View v = getActivity().getLayoutInflater().inflate(R.layout.custom_progress_dialog, null);

        TextView message = (TextView) v.findViewById(R.id.progress_dialog_message);
        message.setText(mMessage);
        mBuilder.setTitle(mTitle);

        setButtonListeners();

        mDialog = mBuilder.setView(v).create();
        return mDialog;
    }

    private void setButtonListeners() {
        // A button is added only when its listener was set; text alone is not enough.
        if (mNegativeListener != null)
            mBuilder.setNegativeButton(mNegativeText, mNegativeListener);
        if (mPositiveListener != null)
            mBuilder.setPositiveButton(mPositiveText, mPositiveListener);
    }

    /**
     * Must be called before the dialog is created, since the listener is read only in
     * onCreateDialog; setPositiveButton works the same way.
     */
    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        mNegativeListener = listener;
        mNegativeText = text;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
        mPositiveText = text;
    }
}
