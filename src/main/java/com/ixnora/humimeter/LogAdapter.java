/*
 * Adapts a list of MeasurementLog objects to list rows. Each row shows the log's name, end time
 * and date, and average moisture and temperature. Below that it holds a collapsible section with
 * one nested row per LogItem, holding its number, moisture and temperature. The nested section
 * starts hidden, and tapping the row toggles it.
 */
package com.ixnora.humimeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnora.ui.R;

import java.util.List;

public class LogAdapter extends ArrayAdapter<MeasurementLog>
{
    Context mContext;
    List<MeasurementLog> mLogs;

    public LogAdapter(Context context, List<MeasurementLog> logs)
    {
        super(context, R.layout.log, logs);
        mContext = context;
        mLogs = logs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call and convertView is never reused, so the nested
        // rows added below never pile up across repeated getView calls.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.log, parent, false);
        LinearLayout itemHiddenLayout = (LinearLayout) item.findViewById(R.id.log_item_layout);

        TextView blockName = (TextView) item.findViewById(R.id.block_name);
        TextView endTime = (TextView) item.findViewById(R.id.end_time);
        TextView endDate = (TextView) item.findViewById(R.id.end_date);
        TextView averMoisture = (TextView) item.findViewById(R.id.aver_moisture);
        TextView averTemperature = (TextView) item.findViewById(R.id.aver_temperature);

        blockName.setText(mLogs.get(position).getName());
        endTime.setText(mLogs.get(position).getEndTime());
        endDate.setText(mLogs.get(position).getEndDate());
        averMoisture.setText(mLogs.get(position).getAverMoisture());
        averTemperature.setText(mLogs.get(position).getAverTemperature());

        // One log_item view is inflated for each LogItem and appended to the hidden layout in list
        // order, so a log with three items gets three nested rows.
        for (LogItem logItem : mLogs.get(position).getLogs())
        {
            View itemLayout = inflater.inflate(R.layout.log_item, parent, false);

            TextView itemNumber = (TextView) itemLayout.findViewById(R.id.item_number);
            TextView itemMoisture = (TextView) itemLayout.findViewById(R.id.item_moisture);
            TextView itemTemperature = (TextView) itemLayout.findViewById(R.id.item_temperature);

            itemNumber.setText(logItem.getNumber());
            itemMoisture.setText(logItem.getMoisture());
            itemTemperature.setText(logItem.getTemperature());

            itemHiddenLayout.addView(itemLayout);
        }

        // Rows always start collapsed, even one the user had expanded before the list redrew it.
        itemHiddenLayout.setVisibility(View.GONE);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The clicked view is the row root, so this finds that row's own nested section.
                LinearLayout iLayout = (LinearLayout) view.findViewById(R.id.log_item_layout);
                if (iLayout.getVisibility() == View.GONE)
                {
                    iLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    iLayout.setVisibility(View.GONE);
                }
            }
        });

        return item;
    }
}
