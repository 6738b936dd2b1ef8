/*
 * Shows an archived task's name, state, work sort, start date and deadline in a dialog with two
 * buttons that open the task's work log or its map. onCreateDialog reads the task from the
 * arguments, fills the inflated layout and wires the buttons. Each button starts an activity with
 * the task's archived id in its extras.
 */
package com.ixnora.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.ixnora.model.ArchivedMobileTask;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.MapActivity;
import com.ixnora.ui.activity.TaskHistoryActivity;

/**
 * Dialog that displays info for task that is archived.
 * When 'LogWork' is clicked, TaskHistoryActivity is started.
 * When 'Map' is clicked, MapActivity is started.
 *
 */

public class TaskHistoryDialogFragment extends DialogFragment {

    /**
     * Kept in a field so the button listeners can read the task after onCreateDialog returns.
     */
    private ArchivedMobileTask mTask;

    /**
     * Sets no arguments, so the caller must add an ArchivedMobileTask under "archivedTask" before
     * the dialog is created, because onCreateDialog reads it from there.
     */
    public static TaskHistoryDialogFragment newInstance() {
        return new TaskHistoryDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        mTask = (ArchivedMobileTask) getArguments().getSerializable("archivedTask");

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.archived_dialog_fragment, null);

        TextView taskInfo = (TextView) rootView.findViewById(R.id.archived_dialog_info_state);
        TextView title = (TextView) rootView.findViewById(R.id.archived_dialog_title);

        // Builds four "label: value" lines separated by blank lines, with labels from string
        // resources and values from the task's getters.
        String infoText = this.getText(R.string.status) + ": " + mTask.getState() + "\n\n" +
                this.getActivity().getText(R.string.workSort) + ": " + mTask.getWorkSort() +
                "\n\n" + this.getText(R.string.startDate) +": " + mTask.getStartDate() + "\n\n" +
                this.getText(R.string.deadline) + ": " + mTask.getDeadLine();

        taskInfo.setText(infoText);
        title.setText(mTask.getName());

        builder.setView(rootView);

        // Button that opens log history activity
        builder.setPositiveButton(R.string.workLog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent taskLogWork = new Intent(getActivity(), TaskHistoryActivity.class);
                // TaskHistoryActivity receives the archived id as "id" and the name as "taskName".
                taskLogWork.putExtra("id", mTask.getArchivedMobileTaskId());
                taskLogWork.putExtra("taskName", mTask.getName());
                startActivity(taskLogWork);
            }
        });

        // Button that opens map activity
        builder.setNeutralButton(getText(R.string.map), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent taskMap = new Intent(getActivity(), MapActivity.class);
                // MapActivity receives mapType "singleTask", mobileType "historyTask" and the
                // archived id as "historyTaskId".
                taskMap.putExtra("mapType", "singleTask");
                taskMap.putExtra("mobileType", "historyTask");
                taskMap.putExtra("historyTaskId", mTask.getArchivedMobileTaskId());
                startActivity(taskMap);
            }
        });

        return builder.create();
    }
}
