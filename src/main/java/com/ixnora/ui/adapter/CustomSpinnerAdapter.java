/*
 * Spinner adapter that keeps Item objects alongside their display strings. addItem appends the
 * Item to its own list and the Item's value to the ArrayAdapter's strings, so position i refers to
 * the same entry in both. getItemByPosition maps a chosen position back to its Item.
 */
package com.ixnora.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnora.common.Item;
import com.ixnora.ui.R;

import java.util.ArrayList;
import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final List<Item> list;

    public CustomSpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        this.list = new ArrayList<Item>();
    }

    public void addItem(Item item) {
        this.list.add(item);
        add(item.getValue());
    }

    public Item getItemByPosition(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        // Counts the Item list, which matches the string store as long as entries arrive only
        // through addItem.
        return this.list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        Item item = list.get(index);
        LayoutInflater inflater = LayoutInflater.from(context);

        // A fresh view is inflated on every call, and convertView is not reused. The Item's code
        // is stored under the R.id.code tag, so callers can read it back from the view.
        TextView textView = (TextView) inflater.inflate(R.layout.form_menu_item_template, null);
        textView.setText(item.getValue());
        textView.setTag(R.id.code, item.getCode());
        textView.setTextColor(context.getResources().getColor(R.color.Black));

        return textView;
    }
}
