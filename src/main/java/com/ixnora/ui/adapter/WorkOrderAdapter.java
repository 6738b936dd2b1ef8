/*
 * Binds MobileTask objects to list rows. A row shows the task name and, for "work_order" tasks,
 * the deadline and main work sort. It also shows a saved-data counter and the time elapsed since
 * the last upload. Tasks not yet downloaded get grey text and no buttons. Downloaded work orders
 * get a start or a stop button depending on whether they have started. Clicks on the start button,
 * stop button and upload info are routed to the hosting WorkOrderFragment through
 * MobileTaskListActions. A row's background is the colour chosen during binding, unless its
 * position is marked in the inherited mSelectedItems.
 */
package com.ixnora.ui.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.DateFormat;
import com.ixnora.common.TimeFormat;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.R;
import com.ixnora.ui.fragment.WorkOrderFragment;
import com.ixnora.ui.interfaces.MobileTaskListActions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class WorkOrderAdapter extends SelectionArrayAdapter<MobileTask> {
    private final static String TAG = WorkOrderAdapter.class.getSimpleName();
	private final Activity context;
	private final LayoutInflater inflator;
    private final MobileTaskListActions actions;
    /**
     * Used to parse both the first line of a task's lastUpload and the current time produced by
     * TimeFormat, so both strings must follow this pattern.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

    public WorkOrderAdapter(WorkOrderFragment fragment) {
        // The backing list starts empty and tasks are added through the inherited array-adapter
        // methods.
        super(fragment.getActivity(), R.layout.mobile_task_list_item, new ArrayList<MobileTask>());
        this.context = fragment.getActivity();
        this.inflator = context.getLayoutInflater();

        try {
            // Action callbacks go to the fragment itself, so the adapter keeps a reference to its
            // host.
            actions = fragment;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create interface to MobileTaskListActions: "
                    + e.getLocalizedMessage());
        }
    }

    class TaskHolder {
        protected TextView taskName;
        protected TextView taskDeadline;
        protected TextView taskWorkSort;
        protected ImageView startTask;
        protected ImageView stopTask;
        protected TextView savedTaskCounter;
        protected TextView uploadedDate;
        protected LinearLayout uploadedLayout;
        protected RelativeLayout mobileTaskLayout;
        /**
         * Set while binding and applied to the row at the end of getView unless the row is
         * selected.
         */
        protected int currentBackgroundColor;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MobileTask task = getItem(position);
        View rowView = convertView;
        TaskHolder taskHolder;
        AndroidUtils.setSelectedLanguage(context);

        if (convertView == null) {
            taskHolder = new TaskHolder();
            // The row is inflated against parent without attaching, so it gets the parent's layout
            // params. The holder is stored in the tag for reuse.
            rowView = inflator.inflate(R.layout.mobile_task_list_item, parent, false);
            taskHolder.taskName = (TextView) rowView.findViewById(R.id.task_name);
            taskHolder.taskDeadline = (TextView)rowView.findViewById(R.id.task_deadline);
            taskHolder.taskWorkSort = (TextView)rowView.findViewById(R.id.task_work_sort);
            taskHolder.startTask = (ImageView)rowView.findViewById(R.id.start_task);
            taskHolder.stopTask = (ImageView)rowView.findViewById(R.id.stop_task);
            taskHolder.savedTaskCounter = (TextView)rowView.findViewById(R.id.saved_task_counter);
            taskHolder.uploadedDate = (TextView)rowView.findViewById(R.id.uploaded_date);
            taskHolder.uploadedLayout = (LinearLayout)rowView.findViewById(R.id.last_upload_layout);
            taskHolder.mobileTaskLayout = (RelativeLayout)rowView.findViewById(R.id.mobile_task_layout);
            taskHolder.currentBackgroundColor = ContextCompat.getColor(context, R.color.view_background);
            rowView.setTag(taskHolder);
        } else
            taskHolder = (TaskHolder) convertView.getTag();

        taskHolder.taskName.setText(task.getName());
        // Deadlines are shown only for "work_order" tasks; any other row hides them.
        try {
            if(task.getDeadline() != null && "work_order".equals(task.getType())) {
                taskHolder.taskDeadline.setText(task.getDeadline());
                taskHolder.taskDeadline.setVisibility(View.VISIBLE);
            } else {
                taskHolder.taskDeadline.setVisibility(View.GONE);
            }
        } catch (NullPointerException err) {
            Log.d(TAG, "No deadline");
        }

        try {
            // A task with a null type makes equals throw here. The catch then hides the work sort,
            // just as for non-work-order tasks.
            if(task.getType().equals("work_order")) {
                if (task.getMainWorkSort() != null) {
                    taskHolder.taskWorkSort.setText(task.getMainWorkSort().getName());
                    taskHolder.taskWorkSort.setVisibility(View.VISIBLE);
                } else {
                    taskHolder.taskWorkSort.setVisibility(View.GONE);
                }
            } else {
                taskHolder.taskWorkSort.setVisibility(View.GONE);
            }
        } catch (NullPointerException err) {
            taskHolder.taskWorkSort.setVisibility(View.GONE);
            Log.d(TAG, "No work sort");
        }

        // A task that is not downloaded gets grey text, no start or stop buttons, and the default
        // background, whatever its type.
        if(!task.isTaskDownloaded()) {
            taskHolder.taskName.setTextColor(ContextCompat.getColor(context, R.color.Light_Gray));
            taskHolder.taskDeadline.setTextColor(ContextCompat.getColor(context, R.color.Light_Gray));
            taskHolder.startTask.setVisibility(View.GONE);
            taskHolder.stopTask.setVisibility(View.GONE);
            taskHolder.currentBackgroundColor = ContextCompat.getColor(context, R.color.view_background);
        } else {
            taskHolder.taskName.setTextColor(ContextCompat.getColor(context, R.color.Black));
            taskHolder.taskDeadline.setTextColor(ContextCompat.getColor(context, R.color.Black));

            // A started work order shows the stop button and the highlight colour; one not yet
            // started shows the start button. Other tasks show neither.
            if("work_order".equals(task.getType())) {
                if (!task.isStarted()) {
                    taskHolder.startTask.setVisibility(View.VISIBLE);
                    taskHolder.stopTask.setVisibility(View.GONE);
                    taskHolder.currentBackgroundColor = ContextCompat.getColor(context, R.color.view_background);
                } else {
                    taskHolder.startTask.setVisibility(View.GONE);
                    taskHolder.stopTask.setVisibility(View.VISIBLE);
                    taskHolder.currentBackgroundColor = ContextCompat.getColor(context, R.color.task_item_highlight);
                }
            } else {
                taskHolder.startTask.setVisibility(View.GONE);
                taskHolder.stopTask.setVisibility(View.GONE);
                taskHolder.currentBackgroundColor = ContextCompat.getColor(context, R.color.view_background);
            }
        }

        // The counter is shown only when at least one data entry has been finished
        if(task.getData() != null && !task.getData().isEmpty()) {
            // The counter appears at the first data entry with a non-empty end timestamp. It shows
            // the size of the whole data list, finished entries or not. For example, three entries
            // with one finished gives the saved label followed by ": 3". If no entry is finished,
            // each pass hides it.
            for (MobileTaskData data : task.getData()) {
                if (data.getEndTimestamp() != null && !data.getEndTimestamp().equals("")) {
                    taskHolder.savedTaskCounter.setVisibility(View.VISIBLE);
                    StringBuilder builder = new StringBuilder();
                    String key = context.getString(R.string.saved);
                    builder.append(key + ": ");
                    String counter = String.valueOf(task.getData().size());
                    builder.append(counter);
                    taskHolder.savedTaskCounter.setText(builder.toString());
                    break;
                } else {
                    taskHolder.savedTaskCounter.setVisibility(View.GONE);
                }
            }
        } else {
            taskHolder.savedTaskCounter.setVisibility(View.GONE);
        }

        if (task.getLastUpload() != null) {
            try {
                // Only the first line of lastUpload is parsed. The current time is formatted and
                // re-parsed with the same pattern, so both dates have whole-second precision. On a
                // ParseException the error is only printed and the upload layout's visibility is
                // left unchanged.
                Date lastUploaded = mDateFormat.parse(task.getLastUpload().split("\n")[0]);
                String stringCurrentDate = TimeFormat.convertTimeStampWithTime(new DateFormat().getTimestamp());
                Date currentDate = mDateFormat.parse(stringCurrentDate);
                taskHolder.uploadedLayout.setVisibility(View.VISIBLE);
                taskHolder.uploadedDate.setText(getTimeDifferenceStringFromLastUpload(currentDate, lastUploaded));
                taskHolder.uploadedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog text uses the full lastUpload string, including any lines
                        // after the first.
                        actions.showLastUploadedInfo(context.getString(R.string.date) + ": "
                                + task.getLastUpload());
                    }
                });
            } catch (ParseException err) {
                err.printStackTrace();
            }
        } else if (taskHolder.uploadedLayout.getVisibility() == View.VISIBLE) {
            taskHolder.uploadedLayout.setVisibility(View.GONE);
        }

        // A final copy of the holder is needed so the click listeners below can capture it.
        final TaskHolder holder = taskHolder;

        taskHolder.startTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For any type other than "common", the fragment is told to start the task and the
                // row swaps buttons and turns highlighted at once, without waiting for a rebind. A
                // "common" task adds data instead.
                if(!task.getType().equals("common")) {
                    actions.startTask(task);
                    holder.startTask.setVisibility(View.GONE);
                    holder.stopTask.setVisibility(View.VISIBLE);
                    holder.mobileTaskLayout.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.task_item_highlight));
                } else {
                    actions.addTaskData(task);
                }
            }
        });

        taskHolder.stopTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.addTaskData(task);
            }
        });

        // The pressed colour for selected positions overrides the colour chosen above.
        rowView.setBackgroundColor(mSelectedItems.get(position)
                ? ContextCompat.getColor(context, R.color.pressed_mhg)
                : taskHolder.currentBackgroundColor);
        return rowView;
    }

    /**
     * Formats the gap as at most two units using localized suffixes. A gap of 1 day 3 hours gives
     * days=1 and hours=27%24=3, shown as "1", day suffix, space, "3", hour suffix. A gap of 45
     * minutes 10 seconds falls to the last branch and shows minutes and seconds. When the larger
     * unit is present but the smaller one is zero, only the larger unit and a trailing space are
     * written.
     */
    private String getTimeDifferenceStringFromLastUpload(Date currentDate, Date lastUpload) {
        String shortDay = context.getString(R.string.shortDay);
        String shortHour = context.getString(R.string.shortHour);
        String shortMinute = context.getString(R.string.shortMinute);
        String shortSecond = context.getString(R.string.shortSecond);

        DateTime startTime = new DateTime(lastUpload);
        DateTime currentTime = new DateTime(currentDate);
        StringBuilder builder = new StringBuilder();

        // Each between call counts whole elapsed units of the total gap, and the modulo keeps only
        // the remainder inside the next larger unit. For example, 27 total hours becomes 3.
        int days = Days.daysBetween(startTime, currentTime).getDays();
        int hours = Hours.hoursBetween(startTime, currentTime).getHours() % 24;
        int minutes = Minutes.minutesBetween(startTime, currentTime).getMinutes() % 60;
        int seconds = Seconds.secondsBetween(startTime, currentTime).getSeconds() % 60;

        if (days > 0) {
            builder.append(days);
            builder.append(shortDay);
            builder.append(" ");
            if(hours > 0) {
                builder.append(hours);
                builder.append(shortHour);
            }
        } else if(hours > 0) {
            builder.append(hours);
            builder.append(shortHour);
            builder.append(" ");
            if(minutes > 0) {
                builder.append(minutes);
                builder.append(shortMinute);
            }
        } else {
            builder.append(minutes);
            builder.append(shortMinute);
            builder.append(" ");
            builder.append(seconds);
            builder.append(shortSecond);
        }

        return builder.toString();
    }

    private MobileTaskWorkSort getMainWorkSort(MobileTask task) {
        // Loads every work sort and keeps overwriting the result, so it returns the last main work
        // sort whose task id matches. If none match, it returns a new empty MobileTaskWorkSort
        // rather than null.
        List<MobileTaskWorkSort> mobileTaskWorkSorts = new MobileTaskWorkSortLogic().list(null, null);
        MobileTaskWorkSort workSort = new MobileTaskWorkSort();

        int taskId = task.getMobileTaskId();

        for (MobileTaskWorkSort item : mobileTaskWorkSorts) {
            if (item.getMobileTaskId().equals(taskId)) {
                if (item.isMainWorkSort()) {
                    workSort = item;
                }
            }
        }

        return workSort;
    }
}
