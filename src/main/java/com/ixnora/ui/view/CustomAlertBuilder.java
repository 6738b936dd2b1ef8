/*
 * Builds an alert dialog whose body is a custom inflated layout. The constructor inflates that
 * layout once, keeps its icon, title, message and content views, and hands it to the builder as
 * the dialog view. The title, message and resource-id icon setters write into those kept views
 * instead of the platform's default ones, and callers can insert extra views into the content
 * layout.
 */
package com.ixnora.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnora.ui.R;

public class CustomAlertBuilder extends AlertDialog.Builder {

    Context mContext;
    private View mCustomView;
    private TextView mCustomTitle;
    private TextView mCustomMessage;
    private ImageView mCustomIcon;
    private LinearLayout mContentLayout;

    public CustomAlertBuilder(Context context) {
        super(context);
        this.mContext = context;

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCustomView = layoutInflater.inflate(R.layout.custom_dialog, null);
        mCustomIcon = (ImageView) mCustomView.findViewById(R.id.custom_dialog_icon);
        mCustomTitle = (TextView) mCustomView.findViewById(R.id.last_upload_title);
        mCustomMessage = (TextView) mCustomView.findViewById(R.id.custom_dialog_message);
        mContentLayout = (LinearLayout) mCustomView.findViewById(R.id.custom_dialog_content_layout);
        setView(mCustomView);
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(int iconId) {
        mCustomIcon.setImageResource(iconId);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        mCustomMessage.setText(message);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        mCustomTitle.setText(title);
        return this;
    }

    /**
     * Resource ids are resolved through the context's getText, so styled string resources keep
     * their styling.
     */
    @Override
    public AlertDialog.Builder setMessage(int message) {
        mCustomMessage.setText(mContext.getText(message));
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int title) {
        mCustomTitle.setText(mContext.getText(title));
        return this;
    }

    /**
     * Inserts the view among the content layout's children at the given index; an index of -1
     * appends it at the end.
     */
    public void addView(View v, int index) {
        mContentLayout.addView(v,index);
    }
    /**
     * Returns the content layout rather than the inflated root, so callers that add views put them
     * into the dialog's body area.
     */
    public ViewGroup getRootView() {
        return mContentLayout;
    }

}
