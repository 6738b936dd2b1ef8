/*
 * Builds an alert dialog that shows a single-choice list inside a custom inflated layout with its
 * own title view. The list belongs to the custom layout, not the platform's choice list, so item
 * clicks are forwarded by hand to the caller's listener together with the dialog stored through
 * setDialog. That dialog only exists after create(), so setDialog must be given the created dialog
 * before the user taps an item; otherwise the listener receives null as its dialog.
 */
package com.ixnora.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ui.R;

public class CustomAlertSpinner extends AlertDialog.Builder{

    Context mContext;
    private View mCustomView;
    private ListView mList;
    private TextView mCustomTitle;

    private AlertDialog mDialog;

    public void setDialog(AlertDialog dialog){
        mDialog = dialog;
    }

    public CustomAlertSpinner(Context context){
        super(context);
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCustomView = layoutInflater.inflate(R.layout.list_dialog, null);
        mCustomTitle = (TextView) mCustomView.findViewById(R.id.dialog_title);
        mList = (ListView) mCustomView.findViewById(R.id.newlist);
        setView(mCustomView);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        mCustomTitle.setText(title);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int title) {
        mCustomTitle.setText(mContext.getText(title));
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, final DialogInterface.OnClickListener listener) {
        mList.setAdapter(adapter);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setItemChecked(checkedItem, true);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the clicked row position as the choice index, so tapping the third row
                // reports 2.
                listener.onClick(mDialog, i);
            }
        });

        return this;
    }
}
