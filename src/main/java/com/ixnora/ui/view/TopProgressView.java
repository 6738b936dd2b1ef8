/*
 * Wraps a progress banner found inside a given view, letting callers set its title and show, hide,
 * toggle or test its visibility.
 */
package com.ixnora.ui.view;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnora.ui.R;

public class TopProgressView {

    private RelativeLayout mProgressLayout;
    private TextView mProgressTitle;

    /**
     * The passed view must contain both ids, because the lookups return null otherwise and every
     * later call would fail.
     */
    public TopProgressView(View v) {
        mProgressLayout = (RelativeLayout) v.findViewById(R.id.progress_layout);
        mProgressTitle = (TextView) v.findViewById(R.id.progress_title);
    }

    public void setTitle(String title) {
        mProgressTitle.setText(title);
    }

    public void show() {
        mProgressLayout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; only VISIBLE becomes
     * GONE.
     */
    public void visibilityExchange() {
        if (mProgressLayout.getVisibility() == View.VISIBLE)
            mProgressLayout.setVisibility(View.GONE);
        else
            mProgressLayout.setVisibility(View.VISIBLE);
    }

    public boolean isVisible() {
        return mProgressLayout.getVisibility() == View.VISIBLE;
    }

}
