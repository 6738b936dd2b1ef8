/*
 * Lists mobile tasks for data collection. For each row, getView shows the task name, greyed when
 * the task is not downloaded, and a saved counter when the task has finished data. When a last
 * upload exists, it also shows the time since that upload; tapping it passes the details to the
 * fragment through MobileTaskListActions. Selection highlighting comes from mSelectedItems, held
 * by SelectionArrayAdapter.
 */
package com.ixnora.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.DateFormat;
import com.ixnora.common.TimeFormat;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.ui.R;
import com.ixnora.ui.fragment.DataCollectionFragment;
import com.ixnora.ui.interfaces.MobileTaskListActions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class DataCollectionAdapter extends SelectionArrayAdapter<MobileTask> {
    private final Activity context;
    private final LayoutInflater inflator;
    /**
     * Both the stored last-upload text and the current time are parsed with this pattern, so the
     * two dates are compared at whole-second precision.
     */
    private SimpleDateFormat mDateFormat;
    private final MobileTaskListActions actions;

    public DataCollectionAdapter(DataCollectionFragment fragment) {
        super(fragment.getActivity(), R.layout.data_collection_list_item, new ArrayList<MobileTask>());
        mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        this.context = fragment.getActivity();
        this.inflator = context.getLayoutInflater();
        try {
            // The fragment itself receives the taps on the last-upload area.
            this.actions = fragment;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create interface to MobileTaskListActions: "
                    + e.getLocalizedMessage());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskHolder holder;
        final MobileTask task = this.getItem(position);
        View view;

        AndroidUtils.setSelectedLanguage(context);
        if (convertView == null) {
            holder = new TaskHolder();
            view = inflator.inflate(R.layout.data_collection_list_item, parent, false);

            holder.taskName = (TextView) view.findViewById(R.id.task_name);
            holder.savedTaskCounter = (TextView) view.findViewById(R.id.saved_task_counter);
            holder.uploadedDate = (TextView) view.findViewById(R.id.uploaded_date);
            holder.uploadedLayout = (LinearLayout) view.findViewById(R.id.last_upload_layout);
            holder.mobileTaskLayout = (RelativeLayout) view.findViewById(R.id.mobile_task_layout);
            holder.currentBackgroundColor = context.getResources().getColor(R.color.view_background);
            view.setTag(holder);
        } else {
            holder = (TaskHolder) convertView.getTag();
            view = convertView;
        }

        holder.taskName.setText(task.getName());
        // Only undownloaded tasks reset currentBackgroundColor; downloaded rows keep whatever
        // value the holder already had.
        if (!task.isTaskDownloaded()) {
            holder.taskName.setTextColor(context.getResources().getColor(R.color.Light_Gray));
            holder.currentBackgroundColor = context.getResources().getColor(R.color.view_background);
        } else {
            holder.taskName.setTextColor(context.getResources().getColor(R.color.Black));
        }
        // The counter is hidden first and shown only if at least one entry has a non-empty end
        // timestamp. Its number is then the size of the whole data list, finished or not. For
        // example, three entries of which one has an end timestamp show the saved label followed
        // by 3.
        if (task.getData() != null && !task.getData().isEmpty()) {
            holder.savedTaskCounter.setVisibility(View.GONE);
            for (MobileTaskData d : task.getData()) {
                if (d.getEndTimestamp() != null && !d.getEndTimestamp().equals("")) {
                    holder.savedTaskCounter.setVisibility(View.VISIBLE);
                    holder.savedTaskCounter.setText(context.getString(R.string.saved) + ": " + String.valueOf(task.getData().size()));
                    break;
                }
            }
        } else {
            holder.savedTaskCounter.setVisibility(View.GONE);
        }

        if (task.getLastUpload() != null) {
            try {
                // Only the first line of the last-upload text is parsed as the date. The full text
                // goes to showLastUploadedInfo when the area is tapped.
                Date lastUploadDate = mDateFormat.parse(task.getLastUpload().split("\n")[0]);
                // The current time is formatted and then parsed through the same pattern. A
                // ParseException from either parse skips the rest of this block, leaving the
                // upload area as it was.
                Date currentDate = mDateFormat.parse(TimeFormat.convertTimeStampWithTime(new DateFormat().getTimestamp()));
                holder.uploadedLayout.setVisibility(View.VISIBLE);
                holder.uploadedDate.setText(getTimeDifferenceStringFromLastUpload(currentDate, lastUploadDate));

                holder.uploadedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actions.showLastUploadedInfo(context.getString(R.string.date) + ": " + task.getLastUpload());
                    }
                });
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // With no last upload the area is hidden, so a recycled row does not show an earlier
            // task's time.
            if (holder.uploadedLayout.getVisibility() == View.VISIBLE) {
                holder.uploadedLayout.setVisibility(View.GONE);
            }
        }

        view.setBackgroundColor((mSelectedItems.get(position)) ? context
                .getResources().getColor(R.color.pressed_mhg)
                : holder.currentBackgroundColor);
        return view;
    }

    /**
     * Builds a short elapsed-time label with at most two units. Days are whole days; hours,
     * minutes and seconds are what remains after the larger units. With days it prints days, plus
     * hours if non-zero. With hours it prints hours, plus minutes if non-zero. Otherwise it always
     * prints minutes and seconds, even when they are zero. Example: an upload at 10:00:00 and now
     * two days later at 12:30:15 give days 2 and hours 50 % 24 = 2, so the result is 2 + shortDay
     * + space + 2 + shortHour.
     */
    private String getTimeDifferenceStringFromLastUpload(Date currentDate, Date lastUploadDate) {
        String shortDay = context.getString(R.string.shortDay);
        String shortHour = context.getString(R.string.shortHour);
        String shortMinute = context.getString(R.string.shortMinute);
        String shortSecond = context.getString(R.string.shortSecond);

        DateTime dateTime = new DateTime(lastUploadDate);
        DateTime currentTime = new DateTime(currentDate);

        StringBuilder sb = new StringBuilder();

        int days = Days.daysBetween(dateTime, currentTime).getDays();
        int hours = Hours.hoursBetween(dateTime, currentTime).getHours() % 24;
        int minutes = Minutes.minutesBetween(dateTime, currentTime).getMinutes() % 60;
        int seconds = Seconds.secondsBetween(dateTime, currentTime).getSeconds() % 60;

        if (days > 0) {
            sb.append(days).append(shortDay).append(" ");
            if (hours > 0) {
                sb.append(hours).append(shortHour);
            }

            return sb.toString();
        } else {
            if (hours > 0) {
                sb.append(hours).append(shortHour).append(" ");
                if (minutes > 0) {
                    sb.append(minutes).append(shortMinute);
                }

                return sb.toString();
            } else {
                return sb.append(minutes).append(shortMinute).append(" ").append(seconds).append(shortSecond).toString();
            }
        }
    }

    /**
     * Kept in the row's tag. currentBackgroundColor is the colour restored when the row is not
     * selected.
     */
    class TaskHolder {
        protected TextView taskName;
        protected TextView savedTaskCounter;
        protected RelativeLayout mobileTaskLayout;
        protected TextView uploadedDate;
        protected LinearLayout uploadedLayout;
        protected int currentBackgroundColor;
    }
}
