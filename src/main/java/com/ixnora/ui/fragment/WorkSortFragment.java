/*
 * Lists the work sorts available for the task whose id comes from the host activity intent's
 * "taskId" extra, showing them in a RecyclerView. Sorts stored for that task come first, followed
 * by sorts with no task id. A tap opens TaskActivity with the host intent's id, name and type, the
 * task id, and the chosen sort's id and name. It does this only when the host intent carried id,
 * name and type and the id is non-zero. restorePreviousData finds the first unfinished
 * MobileTaskData row for mMobileTask. It reloads that row's attachment names and GPS measurements
 * and writes the measurement results into mTxtArea.
 */
package com.ixnora.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.location.GpsMeasurement;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.TaskActivity;
import com.ixnora.ui.adapter.WorkSortRecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkSortFragment extends BaseFragment {

    public static final String TAG = "WorkSortFragment";

    /**
     * Used as the context for the area unit label in restorePreviousData.
     */
    private Activity mContext;

    private TextView mTxtArea;

    private final MobileTaskWorkSortLogic mWorkSortLogic = new MobileTaskWorkSortLogic();
    private final MobileTaskWorkFieldLogic mWorkFieldLogic = new MobileTaskWorkFieldLogic();

    /**
     * Set by getMobileTaskId from the intent; it is 0 when the extra is absent.
     */
    private int mTaskId;
    private List<MobileTaskWorkSort> workSortList;
    private List<MobileTaskWorkField> workFieldList;
    private List<MobileTaskWorkSort> organizationWorkSortList = new ArrayList<>();


    private MobileTaskWorkField workField;

    private MobileTask mMobileTask;

    //***************************************************************//

    private ArrayList<String> attachmentFilenameList = new ArrayList<>();
    private ArrayList<GpsMeasurement> gpsMeasurementList = new ArrayList<>();

    /**
     * The unfinished row found by restorePreviousData; it stays null until then or when no
     * unfinished row exists.
     */
    private MobileTaskData mMobileTaskData = null;

    //***************************************************************//

    public WorkSortFragment(){

    }

    /**
     * Kept as a field so the click listener can look up the tapped item.
     */
    WorkSortRecyclerAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed for onOptionsItemSelected to receive the home button.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_work_sort, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.work_sort_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.workSortList = new ArrayList<>();
        this.workFieldList = new ArrayList<>();

        // getWorkSortList reads the database synchronously, here on the UI thread during view
        // creation.
        adapter = new WorkSortRecyclerAdapter(getWorkSortList());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        adapter.setOnItemClickListener(new WorkSortRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Extras are read from the host activity's intent at click time, not when the view
                // is created.
                Bundle extras = getActivity().getIntent().getExtras();
                Long id = (long) 0;
                String name = "";
                String type = "";

                Long workSortId = adapter.getItem(position).getId();
                String workSortName = adapter.getItem(position).getName();

                // INFRASTRUCTURE
                if(extras != null && extras.containsKey("id")
                        && extras.containsKey("name") && extras.containsKey("type")) {
                    // These values are read only when all three keys exist; otherwise id stays 0,
                    // and the tap launches nothing.
                    id = extras.getLong("id");
                    name = extras.getString("name");
                    type = extras.getString("type");
                }

                //TASK
                int taskId = 0;

                if (extras != null && extras.containsKey("taskId")){
                    // getInt returns 0 if the extra was stored under a different type.
                    taskId = extras.getInt("taskId");
                }

                Intent mInfrastructureIntent = new Intent(getActivity(), TaskActivity.class);
                // An id of 0 means no infrastructure was passed, so the tap is ignored.
                if(id != 0) {
                    // INFRASTRUCTURE
                    mInfrastructureIntent.putExtra("id", id);
                    // TASK
                    mInfrastructureIntent.putExtra("taskId", taskId);
                    mInfrastructureIntent.putExtra("name", name);
                    mInfrastructureIntent.putExtra("workSortId", workSortId);
                    mInfrastructureIntent.putExtra("workSortName", workSortName);
                    mInfrastructureIntent.putExtra("type", type);
                    startActivity(mInfrastructureIntent);
                }
            }
        });

        return rootView;
    }

    /**
     * Returns mobile task attached work sorts
     * @return List of work sorts
     */
    private List<MobileTaskWorkSort> getWorkSortList(){
        // get mobileTask task id
        getMobileTaskId();

        Log.d("MOBILE TASK ID", mTaskId + "");

        // get all fetched work sorts in database
        List<MobileTaskWorkSort> dbWorkSortList = mWorkSortLogic.list(null, null);
        List<MobileTaskWorkSort> availableSortList = new ArrayList<>();
        List<MobileTaskWorkSort> sharedSortList = new ArrayList<>();

        // Sorts whose task id equals mTaskId are kept, sorts with a null task id are shared, and
        // the rest are dropped; with mTaskId 7, rows with ids 7, null and 3 give the 7 row and the
        // null row.
        for(MobileTaskWorkSort dbWorkSort : dbWorkSortList){
            if(dbWorkSort.getMobileTaskId() != null){
                if(dbWorkSort.getMobileTaskId().equals(mTaskId)){
                    availableSortList.add(dbWorkSort);
                }
            }
            if(dbWorkSort.getMobileTaskId() == null){
                sharedSortList.add(dbWorkSort);
            }
        }

        // Shared sorts are appended after the task-specific ones, so the task's own sorts are
        // listed first.
        for(MobileTaskWorkSort workSort : sharedSortList){
            availableSortList.add(workSort);
        }

        // Only the temporary lists are cleared; the returned list is a separate object.
        dbWorkSortList.clear();
        sharedSortList.clear();

        return availableSortList;

    }

    private void getWorkSortListFromDb(){
        MobileTaskWorkSort condition = new MobileTaskWorkSort();
        getMobileTaskId();
        condition.setMobileTaskId(mTaskId);

        try {
            workSortList = mWorkSortLogic.list(condition, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Exception: ", e.getMessage());
        }
    }

    private void getWorkFieldListFromDb(){
        MobileTaskWorkField condition = new MobileTaskWorkField();
        getMobileTaskId();
        condition.setMobileTaskId(mTaskId);

        try {
            workFieldList = mWorkFieldLogic.list(condition, null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getMobileTaskId(){
        final Bundle extras = getActivity().getIntent().getExtras();
        // Reset first so that a missing extra gives 0 instead of a value left from an earlier
        // call.
        mTaskId = 0;

        if (extras != null && extras.containsKey("taskId")){
            mTaskId = extras.getInt("taskId");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break or return, so after finishing the activity the base class
                // result is still returned.
                getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires mMobileTask to be set; only the first unfinished row for the task is used, because
     * the loop breaks after it.
     */
    public void restorePreviousData(){
        MobileTaskDataLogic dataLogic = new MobileTaskDataLogic();
        MobileTaskData condition = new MobileTaskData();
        condition.setMobileTaskId(mMobileTask.getMobileTaskId().intValue());
        // A copy of the listed rows.
        List<MobileTaskData> taskDataList = new ArrayList<>(dataLogic.list(condition, null));

        if(taskDataList.size() > 0){

            for(MobileTaskData data : taskDataList){
                if(!data.getFinished()){

                    // attachments
                    if(data.getFileAttachments() != null){
                        // The attachment names are stored separated by ";" and replace the current
                        // list.
                        attachmentFilenameList = new ArrayList<>(Arrays.asList(data.getFileAttachments().split(";")));
                    }

                    // gps measurements
                    if(data.getGpsMeasurements() != null){
                        List<String> gpsMeasurements = new ArrayList<>(Arrays.asList(data.getGpsMeasurements().split(";")));

                        for(String entry : gpsMeasurements){
                            // Each ";"-separated entry has the layout text, double, coordinates,
                            // long. For example, "a,2.5,x1,y1,x2,y2,100" splits into 7 parts, the
                            // loop joins parts 2 to 5 into "x1,y1,x2,y2", and the measurement gets
                            // "a", 2.5, that string and 100.
                            String[] measurements = entry.split(",");
                            StringBuilder coordinates = new StringBuilder();
                            for(int i = 2; i < measurements.length - 1; i++){
                                coordinates.append(measurements[i]);
                                // A comma is added after each coordinate part except the last one,
                                // at index length-2.
                                if(i != measurements.length - 2){
                                    coordinates.append(",");
                                }
                            }

                            GpsMeasurement measurement = new GpsMeasurement(
                                    measurements[0], Double.parseDouble(measurements[1]),
                                    coordinates.toString(), Long.parseLong(measurements[measurements.length - 1]));
                            gpsMeasurementList.add(measurement);
                        }

                        // The text is an area heading followed by one line per measurement, each
                        // with its result and the area unit label.
                        if(!gpsMeasurementList.isEmpty()){
                            StringBuilder result = new StringBuilder();
                            result.append(getText(R.string.area))
                                    .append(":").append("\n");

                            for(GpsMeasurement measurement : gpsMeasurementList){
                                result.append(measurement.getResult())
                                        .append(SystemOfMeasurements.getAreaLabel(mContext))
                                        .append("\n");
                            }

                            mTxtArea.setText(result.toString());
                        }
                    }

                    // The restored row is kept for later use.
                    mMobileTaskData = data;
                    break;
                }
            }
        }
    }

}
