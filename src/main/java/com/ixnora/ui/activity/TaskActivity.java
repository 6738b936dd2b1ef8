/*
 * Shows one mobile task, found by the "id" intent extra, in a fragment placed in task_content, and
 * reloads earlier unfinished input for it. onCreate loads the task, or finishes when there is
 * none, and then installs the fragment. onPostCreate restores the first unfinished data record:
 * its attachment names, its GPS measurements written into the area text, and its sample plot rows
 * built by addSamplePlotLayout. The quick menu dialog is shown under the tag "quick_menu", so
 * onActivityResult can pass camera results to it. Sample plot edits return with
 * REQUEST_SAMPLE_PLOT and rebuild the rows.
 */
package com.ixnora.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.location.GpsMeasurement;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskSamplePlotLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.ui.R;
import com.ixnora.ui.fragment.TaskQuickMenuFragment;
import com.ixnora.ui.fragment.WorkFieldFragment;
import com.ixnora.ui.view.BaseView;
import com.ixnora.ui.view.CustomAlertBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskActivity extends BaseView
{
    private static final String TAG = "TaskActivity";
    /**
     * Request code for SamplePlotActivity; its result rebuilds the sample plot rows.
     */
    private static final int REQUEST_SAMPLE_PLOT = 99;

    //---------------------------------------------------------------------------------------------------
    // Private
    //---------------------------------------------------------------------------------------------------
    private MobileTask mMobileTask;

    /**
     * The unfinished record chosen by restorePreviousData, or null when there is none;
     * addSamplePlotLayout reads its id, so it has to be set before that method runs.
     */
    private MobileTaskData mMobileTaskData = null;

    /**
     * Attachment file names of the restored record, split on ';', and carried across recreation
     * under "attachmentFilenameList".
     */
    private ArrayList<String> attachmentFilenameList = new ArrayList<>();

    //---------------------------------------------------------------------------------------------------
    // Private location related
    //---------------------------------------------------------------------------------------------------
    private TextView mTxtArea;

    /**
     * Carried across recreation under "attachmentFileName" together with the name list.
     */
    private String mAttachmentFileName = null;

    /**
     * Measurements parsed from the restored record in stored order; each one becomes one line of
     * the area text.
     */
    private ArrayList<GpsMeasurement> mGpsMeasurementList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task);

        // getMobileTask has already called finish() when no task was found, but onCreate still has
        // to stop, since the title, toolbar and fragment all read mMobileTask.
        getMobileTask();
        if (mMobileTask == null)
        {
            return;
        }
        setTitle(mMobileTask.getName());
        initToolbar();
        initProperFragment();
    }

    @SuppressWarnings("ConstantConditions")
    private void getMobileTask()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without an "id" extra, or with one that no task has, the activity shows an error toast
        // and finishes.
        if (bundle != null && bundle.containsKey("id"))
        {
            getTaskFromDb(bundle.getLong("id"));
        }
        if (mMobileTask == null)
        {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG)
                .show();
            finish();
        }
    }

    private void getTaskFromDb(long taskId)
    {
        MobileTaskLogic mtl;
        mtl = new MobileTaskLogic();

        // A null result here is what sends getMobileTask into its error toast and finish().
        mMobileTask = mtl.get(taskId);
    }


    private void initProperFragment()
    {
        // Both "work_order" and "common" get a WorkFieldFragment; any other type adds no fragment,
        // so task_content stays empty.
        if (mMobileTask.getType().equals("work_order"))
        {
            changeFragment(new WorkFieldFragment());
        }
        else
        {
            if(mMobileTask.getType().equals("common"))
            {
                changeFragment(new WorkFieldFragment());
            }
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Earlier unfinished input is restored once the fragment's views exist, since the area
        // text is shown in the fragment's txt_area. A failure is only logged.
        mTxtArea = (TextView) findViewById(R.id.txt_area);
        try
        {
            restorePreviousData();
        }
        catch(Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    public void changeFragment(Fragment fragment)
    {
        // The new fragment replaces whatever task_content holds and is not put on the back stack,
        // so Back leaves the activity instead of undoing the swap; commit() throws
        // IllegalStateException if it runs after state has been saved.
        getSupportFragmentManager().beginTransaction()
            .disallowAddToBackStack()
            .replace(R.id.task_content, fragment)
            .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_editor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            // The action bar item and the hardware menu key in onKeyUp open the same quick menu.
            case R.id.menu_quick_task_menu:
                startMenuDialog();
                return true;

            // Up in the toolbar behaves exactly like the Back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void setAreaText(String areaText)
    {
        // The lookup uses work_field_fragment, not task_content; when nothing of type
        // WorkFieldFragment is found there, the call does nothing.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.work_field_fragment);
        if (currentFragment instanceof WorkFieldFragment)
        {
            try
            {
                Log.i(TAG, "Trying to set area text from activity...");
                ((WorkFieldFragment)currentFragment).setAreaText(areaText);

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    // This is called back when an invoked activity finished executing
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 passes an OK result on and closes this editor. REQUEST_SAMPLE_PLOT rebuilds the
        // sample plot rows whatever the result code. The camera request is handed to the quick menu dialog,
        // because results reach the activity first.
        switch (requestCode)
        {
            case 0:
            if(resultCode == RESULT_OK)
            {
                setResult(RESULT_OK);
                finish();
            }
            break;
            case REQUEST_SAMPLE_PLOT:
                try
                {
                    addSamplePlotLayout();
                }
                catch (Exception ex)
                {
                    Log.d(TAG, ex.getMessage());
                }
            break;
            case AndroidUtils.REQUEST_CAMERA_IMAGE_CAPTURE:
                // The lookup by tag returns null when the quick menu dialog is not showing, and
                // the result is then dropped.
                Fragment f = getSupportFragmentManager().findFragmentByTag("quick_menu");

                if(f != null)
                {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only the attachment names are saved; the GPS list and the open data record are rebuilt
        // from the database by restorePreviousData in onPostCreate.
        state.putStringArrayList("attachmentFilenameList", attachmentFilenameList);
        state.putString("attachmentFileName", mAttachmentFileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

        // The chosen language is applied again, because a recreated activity starts with the
        // system language.
        AndroidUtils.setSelectedLanguage(this);

        // onRestoreInstanceState runs before onPostCreate, so when the restored record has
        // attachments, restorePreviousData later replaces this list with the names read from the
        // database.
        attachmentFilenameList = state.getStringArrayList("attachmentFilenameList");
        mAttachmentFileName = state.getString("attachmentFileName");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:
                startMenuDialog();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void startMenuDialog()
    {
        // The menu key can arrive before a task is loaded, so without a task no dialog is shown.
        if (null != mMobileTask) {
            FragmentManager fm = getSupportFragmentManager();
            TaskQuickMenuFragment quickMenu = TaskQuickMenuFragment.newInstance(mMobileTask);
            Bundle args = new Bundle();
            // Tells the dialog that it was opened from this editor and not from a task list.
            args.putBoolean("started_from_editor", true);
            quickMenu.setArguments(args);
            quickMenu.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // The tag "quick_menu" must match the one used in onActivityResult to forward the
            // camera request.
            quickMenu.show(fm, "quick_menu");
        }
    }

    private void restorePreviousData()
    {
        // The filter object passed to list carries only the task id, so the query looks at this
        // task's data records.
        MobileTaskDataLogic mobileTaskDataLogic = new MobileTaskDataLogic();
        MobileTaskData mobileTaskData = new MobileTaskData();

        mobileTaskData.setMobileTaskId(mMobileTask.getMobileTaskId().intValue());

        ArrayList<MobileTaskData> unfinishedData = new ArrayList<MobileTaskData>(mobileTaskDataLogic.list(mobileTaskData, null));
        if(unfinishedData.size() > 0)
        {
            for (MobileTaskData unfinishedMobileTaskData : unfinishedData)
            {
                // Only the first record that is not finished is restored; the break after
                // addSamplePlotLayout ignores any later ones.
                if (!unfinishedMobileTaskData.getFinished())
                {
                    //---------------------------------------------------------------------------------------------------
                    // Files
                    //---------------------------------------------------------------------------------------------------
                    if (unfinishedMobileTaskData.getFileAttachments() != null)
                    {
                        // String.split drops trailing empty parts, so a stored "a.jpg;b.jpg;"
                        // gives two names.
                        attachmentFilenameList = new ArrayList<String>(Arrays.asList(unfinishedMobileTaskData.getFileAttachments().split(";")));
                    }

                    //---------------------------------------------------------------------------------------------------
                    // GPS
                    //---------------------------------------------------------------------------------------------------
                    if (unfinishedMobileTaskData.getGpsMeasurements() != null)
                    {
                        ArrayList<String> pointList = new ArrayList<String>(Arrays.asList(unfinishedMobileTaskData.getGpsMeasurements().split(";")));
                        for (String point : pointList)
                        {
                            // A point is comma-separated: the first field is kept as a string, the
                            // second is parsed as a double, the last is parsed as a long, and any
                            // fields in between form the description.
                            String[] details = point.split(",");
                            StringBuilder description = new StringBuilder();
                            // For "A,12.5,north,edge,1400" the loop visits indexes 2 and 3 and
                            // yields the description "north,edge"; with three fields,
                            // "A,12.5,1400", it never runs and the description is empty.
                            for (int i = 2; i < details.length - 1; i++)
                            {
                                description.append(details[i]);
                                // The comma goes back in between parts only, never after the last
                                // part, which has index length-2.
                                if (i != details.length - 2)
                                    description.append(",");
                            }

                            // A point with fewer than three fields throws here; the exception
                            // reaches the catch in onPostCreate, which logs it and skips the rest
                            // of the restore.
                            GpsMeasurement newGps = new GpsMeasurement(details[0], Double.parseDouble(details[1]), (description.toString()), Long.parseLong(details[details.length - 1]));

                            mGpsMeasurementList.add(newGps);
                        }

                        if (!mGpsMeasurementList.isEmpty()) {
                            StringBuilder area = new StringBuilder();

                            // The text starts with the area label and a colon, then adds one line
                            // per measurement: its result followed by the area unit from
                            // SystemOfMeasurements.
                            area.append(getText(R.string.area));
                            area.append(":\n");

                            for (GpsMeasurement gpsMeasurement : mGpsMeasurementList) {
                                area.append(gpsMeasurement.getResult());
                                area.append(SystemOfMeasurements.getAreaLabel(this));
                                area.append("\n");
                            }
                            mTxtArea.setText(area.toString());
                        }
                    }

                    // This has to be set before the call below, because addSamplePlotLayout builds
                    // its query from this record's id.
                    mMobileTaskData = unfinishedMobileTaskData;
                    addSamplePlotLayout();
                    break;
                }
            }
        }
    }

    /**
     * Replaces the rows of show_sample_plot_layout with one per sample plot of the open data
     * record, numbered from 1 in list order. Each row's tag holds the plot id, which the delete and
     * edit handlers read.
     */
    public void addSamplePlotLayout()
    {
        // When the sample plot result arrives before any record was restored, mMobileTaskData is
        // null and the next line throws; onActivityResult catches and logs it.
        final MobileTaskSamplePlotLogic samplePlotLogic = new MobileTaskSamplePlotLogic();
        MobileTaskSamplePlot mtsp = new MobileTaskSamplePlot();
        mtsp.setMobileTaskDataId(mMobileTaskData.getId());
        List<MobileTaskSamplePlot> samplePlots = samplePlotLogic.list(mtsp, null);

        final LinearLayout sampleContainer = (LinearLayout) findViewById(R.id.show_sample_plot_layout);
        Log.d("sample plot layout", sampleContainer.toString());
        // Clearing first means each call rebuilds the whole list, so repeated results never
        // duplicate rows.
        sampleContainer.removeAllViews();
        int plotNumber = 1;


        for (final MobileTaskSamplePlot samplePlot : samplePlots)
        {
            // The tree count is the number of ';' parts, so "a;b;c" counts 3, and an empty string
            // still counts 1, because splitting it returns one empty part.
            String[] trees = samplePlot.getTreeData().split(";");
            RelativeLayout sampleItemLayout = (RelativeLayout) (getLayoutInflater().inflate(R.layout.sample_plot_item, sampleContainer, false));
            sampleItemLayout.setTag(samplePlot.getId());

            final TextView name = (TextView) sampleItemLayout.findViewById(R.id.sample_plot_name);
            TextView data = (TextView) sampleItemLayout.findViewById(R.id.sample_plot_data);
            TextView date = (TextView) sampleItemLayout.findViewById(R.id.sample_plot_date);

            // Each text view keeps the label from the layout and adds the value, so the second
            // row's name reads as its label followed by ": 2".
            name.setText(name.getText() + ": " + plotNumber);
            data.setText(data.getText() + ": " + trees.length);
            // Only the text before 'T' is kept, so YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD; a
            // timestamp without 'T' gives indexOf -1, and substring then throws.
            String dateString = samplePlot.getTimestamp().substring(0, samplePlot.getTimestamp().indexOf("T"));
            date.setText(date.getText() + ": " + dateString);

            ImageView ivDelete = (ImageView) sampleItemLayout.findViewById(R.id.delete_sample_plot);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon's direct parent is the row layout, whose tag holds the plot id; the
                    // handler depends on the icon staying a direct child of the row.
                    final View parent = (View) view.getParent();

                    AndroidUtils.setSelectedLanguage(TaskActivity.this);

                    CustomAlertBuilder builder = new CustomAlertBuilder(TaskActivity.this);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // The plot is fetched again by the id in the row's tag instead of
                            // using the loop variable, which this local variable hides.
                            MobileTaskSamplePlot samplePlot = samplePlotLogic.get((Long) parent.getTag());

                            ((ViewManager) parent.getParent()).removeView(parent);
                            samplePlotLogic.delete(samplePlot);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {

                        }
                    });
                    builder.setMessage(getText(R.string.remove) + "?");
                    builder.setIcon(R.drawable.ic_action_discard);
                    builder.setTitle(getText(R.string.info));
                    // A dialog that cannot be cancelled closes only through OK or Cancel, so an
                    // outside touch never decides whether the delete happens.
                    builder.setCancelable(false);
                    builder.create();

                    // show() returns the dialog it displays, so checkDialogStyles can work on the
                    // dialog after it is on screen.
                    android.app.AlertDialog dialog = builder.show();
                    AndroidUtils.checkDialogStyles(dialog);
                }
            });

            ImageView ivEdit = (ImageView) sampleItemLayout.findViewById(R.id.edit_sample_plot);
            ivEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final View parent = (View) view.getParent();

                    // The editor gets the "edit" mode and the plot id; its result comes back under
                    // REQUEST_SAMPLE_PLOT, which rebuilds every row.
                    Intent intent = new Intent(TaskActivity.this, SamplePlotActivity.class);
                    intent.putExtra("type", "edit");
                    intent.putExtra("samplePlotId", (Long) parent.getTag());
                    startActivityForResult(intent, REQUEST_SAMPLE_PLOT);
                }
            });

            sampleContainer.addView(sampleItemLayout);
            // The number only goes up after a row is added, so rows are numbered 1, 2, 3 in list
            // order.
            plotNumber++;
        }
    }
}
