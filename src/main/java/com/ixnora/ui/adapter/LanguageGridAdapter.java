/*
 * Shows a grid of flag images, one per language code. Tapping a flag calls changeLanguage on the
 * hosting LanguageActivity with the code read from the flag's tag. The context must be a
 * LanguageActivity, because both the constructor and the click handler cast it.
 */
package com.ixnora.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixnora.ui.R;
import com.ixnora.ui.activity.LanguageActivity;

import java.lang.reflect.Field;

public class LanguageGridAdapter extends BaseAdapter {
    private static final String TAG = "LanguageGridAdapter";

    String[] languages;
    Context context;

    public LanguageGridAdapter(Context context, String[] languages) {
        this.languages = languages;
        this.context = context;

        // With a single language there is nothing to choose, so that language is applied at once,
        // during construction.
        if (this.languages.length == 1) {
            ((LanguageActivity) context).changeLanguage(languages[0]);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;

        if (convertView == null) {
            grid = inflater.inflate(R.layout.language_template, null);
        } else {
            grid = convertView;
        }
        // The flag is the cell's only child; a recycled cell's flag has its old position as id.
        ImageView imgFlag = (ImageView) ((ViewGroup) grid).getChildAt(0);
        imgFlag.setId(position);
        imgFlag.setTag(languages[position]);

        try {
            // Flag drawables are named after the language code
            Field field = R.drawable.class.getField(languages[position]);
            int res = field.getInt(null);
            imgFlag.setBackgroundResource(res);
        } catch (Exception e) {
            Log.e(TAG, "Failure to get drawable id.", e);
        }

        // A new listener is set on every bind. It reads the code from the tag, so it follows
        // whatever language the recycled view now holds.
        imgFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LanguageActivity) context).changeLanguage(v.getTag().toString());
            }
        });

        return grid;
    }

    @Override
    public int getCount() {
        return languages.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
