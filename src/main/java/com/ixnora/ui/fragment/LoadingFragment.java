/*
 * Shows a form for one storage loading (destination, loose volume, weight, distance, moisture and
 * an empty-storage flag) and saves it locally, and remotely when a network is available. The
 * launching intent's "type" extra picks the mode: "load" builds a new record after asking whether
 * the operation is chipping or transportation, while any other value loads an existing record by
 * id, and "unload" also shows a button that completes it. Saving and completing both copy the form
 * into the shared mLoading field on the UI thread, then run storage and upload calls in background
 * tasks and report back through LoadingActivity.returnResult. After a successful save, a follow-up
 * task sends a start-chipping or start-transportation request, or stores it through the logic
 * class when it cannot be sent.
 */
package com.ixnora.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.Item;
import com.ixnora.common.LogicResponse;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.logic.MoistureMeasurementLogic;
import com.ixnora.logic.StorageLoadingLogic;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.IncompleteLoadingActivity;
import com.ixnora.ui.activity.LoadingActivity;
import com.ixnora.ui.activity.MoistureMeasurementActivity;
import com.ixnora.ui.adapter.CustomSpinnerAdapter;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.view.CustomAlertBuilder;
import com.ixnora.ui.view.CustomSpinner;

import java.util.ArrayList;

public class LoadingFragment extends Fragment {
    private static final String TAG = LoadingFragment.class.getSimpleName();
    private CustomSpinner mDestinationSpinner;
    private EditText mLooseEditText;
    private EditText mKgEditText;
    private EditText mKmEditText;
    private EditText mMoisture;
    private LinearLayout mLayout;
    /**
     * Request code passed to startActivityForResult for the moisture measurement screen and
     * checked again in onActivityResult.
     */
    private static final int MOISTURE_MEASUREMENT = 110;
    /**
     * Values for mOperationType, which only the operation dialog sets; when editing an existing
     * loading the dialog is never shown, so the field keeps its default 0, which matches neither
     * constant.
     */
    private static final int OPERATION_CHIPPING = 111;
    private static final int OPERATION_TRANSPORTATION = 112;
    private int mOperationType;
    /**
     * Null until the measurement screen returns RESULT_OK; both tasks pass it to the logic calls,
     * and the save task stores it only when it is non-null.
     */
    private MoistureMeasurement mMoistureMeasurement;
    /**
     * In "load" mode this fresh instance becomes the new record; in edit mode it is replaced by
     * the stored record.
     */
    private StorageLoading mLoading = new StorageLoading();

    public static LoadingFragment newInstance() {
        return new LoadingFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        AndroidUtils.setSelectedLanguage(getActivity());
        // Without this call, onCreateOptionsMenu is not invoked and the save menu never appears.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        View rootView = inflater.inflate(R.layout.loading_fragment, container, false);
        mLayout = (LinearLayout) rootView.findViewById(R.id.loading_layout);
        final Button unloading = (Button) rootView.findViewById(R.id.loading_unload);
        unloading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CompleteLoading().execute();
            }
        });

        // The "type" extra must be present, because equals is called on it directly. In "load"
        // mode the storage id comes from the "storageId" extra (default 0), and the spinner starts
        // on its first item.
        if(getActivity().getIntent().getStringExtra("type").equals("load")){
             actionBar.setTitle(getText(R.string.newLoading));
            mDestinationSpinner = setDestinationSpinner(rootView, null);
            mLoading.setMobileStorageId(getActivity().getIntent().getIntExtra("storageId", 0));
            // The dialog does not block, so initChipping runs only after a button press, by which
            // time the edit-text fields assigned further down are set.
            startOperationDialog();
        }else{
            // Edit mode reads the record by the "loadingId" extra (default 0) and fills the form
            // from it; mDestinationSpinner is assigned inside setEditedData.
            mLoading = new StorageLoadingLogic().get(getActivity().getIntent().getLongExtra("loadingId", 0));
            actionBar.setTitle(getActivity().getIntent().getStringExtra("loadingName"));
            setEditedData();
            if(getActivity().getIntent().getStringExtra("type").equals("unload"))
                unloading.setVisibility(View.VISIBLE);
        }
        mMoisture = (EditText) rootView.findViewById(R.id.loading_moisture);

        ((TextView)rootView.findViewById(R.id.lbl_loading_loose_volume)).setText(SystemOfMeasurements.getLooseVolumeLabel(getActivity()));
        ((TextView)rootView.findViewById(R.id.lbl_loading_weight)).setText(SystemOfMeasurements.getWeightLabel(getActivity()));
        ((TextView)rootView.findViewById(R.id.lbl_loading_distance)).setText(SystemOfMeasurements.getDistanceLabel(getActivity()));

        Button moistureMeasurement = (Button) rootView.findViewById(R.id.get_loading_moisture);
        moistureMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMoistureMeasurementActivity();
            }
        });

        mLooseEditText = (EditText) rootView.findViewById(R.id.loading_loose_volume);
        mKgEditText = (EditText) rootView.findViewById(R.id.loading_weight);
        mKmEditText = (EditText) rootView.findViewById(R.id.loading_distance);

        // Runs once per view creation, so each required label gets a single "* " prefix.
        setRequiredMark(mLayout);

        return rootView;
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the two operations. Chipping
     * zeroes the form and saves at once, while transportation only records the choice and waits
     * for the save menu.
     */
    private void startOperationDialog(){
        CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());
        builder.setPositiveButton(R.string.chipping, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                initChipping();
                mOperationType = OPERATION_CHIPPING;
            }
        });
        builder.setNegativeButton(R.string.transportation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mOperationType = OPERATION_TRANSPORTATION;
            }
        });
        builder.setMessage(getText(R.string.loadingOperation));
        builder.setCancelable(false);
        builder.create();
        AndroidUtils.checkDialogStyles(builder.show());
    }

    /**
     * Zeroes every numeric field so the immediate save has values without user input; this path
     * starts the save directly and skips checkRequired.
     */
    private void initChipping(){
        mLooseEditText.setText("0");
        mKgEditText.setText("0");
        mKmEditText.setText("0");
        mMoisture.setText("0");

        // The chipping path stores next action STOP_CHIPPING. The transportation path sets
        // DELIVERED later, inside InsertUploadLoading.doInBackground.
        mLoading.setNextAction(StorageLoading.STOP_CHIPPING);
        new LoadingFragment.InsertUploadLoading().execute();
    }

    /**
     * Launches the measurement screen with "type" set to "new" and request code
     * MOISTURE_MEASUREMENT, so its result comes back to onActivityResult below.
     */
    private void startMoistureMeasurementActivity(){
        Intent moistureMeasurementActivity = new Intent(getActivity(), MoistureMeasurementActivity.class);
        moistureMeasurementActivity.putExtra("type", "new");
        startActivityForResult(moistureMeasurementActivity, MOISTURE_MEASUREMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and other request codes are ignored, which leaves any earlier
        // measurement in place. An accepted measurement is tied to this loading's storage id so
        // that the save task can store it together with the loading.
        if(requestCode == MOISTURE_MEASUREMENT && resultCode == Activity.RESULT_OK){
            mMoistureMeasurement = (MoistureMeasurement) data.getSerializableExtra("measurement");
            mMoisture.setText(mMoistureMeasurement.getMoisture());
            mMoistureMeasurement.setStorageId((long) mLoading.getMobileStorageId().intValue());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up navigation leaves without saving and reports false to the activity.
            case android.R.id.home:
                ((LoadingActivity)getActivity()).returnResult(false);
                return true;
            case R.id.menu_save:
                // Only this menu path runs checkRequired; if a required field is empty, its label
                // turns red and a toast is shown instead of saving.
                if (checkRequired(mLayout)) {
                    new LoadingFragment.InsertUploadLoading().execute();
                } else {
                    Toast.makeText(getActivity(),getString(R.string.fillRequiredFields),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Must run after mLoading is loaded; it finds views through mLayout, which is assigned before
     * this call in onCreateView.
     */
    private void setEditedData() {

        mDestinationSpinner = setDestinationSpinner(mLayout, mLoading.getDestinationId());

        setLoadingFieldToEditText(R.id.loading_loose_volume, mLoading.getLooseM3());
        setLoadingFieldToEditText(R.id.loading_weight, mLoading.getKg());
        setLoadingFieldToEditText(R.id.loading_distance, mLoading.getKm());
        setLoadingFieldToEditText(R.id.loading_moisture, mLoading.getMoisture());
        ((CheckBox)mLayout.findViewById(R.id.storage_empty)).setChecked(mLoading.isStorageEmpty());
    }

    private void setLoadingFieldToEditText(int viewId, String value){
        EditText field = (EditText) mLayout.findViewById(viewId);
        field.setText(value);
    }

    /**
     * Fills the destination spinner from the "destination_list" file. The selected position is the
     * index whose code equals selectedItem, or 0 if none matches. With codes A, B, C and
     * selectedItem "C", the loop leaves position 2; if codes repeat, the last match wins.
     */
    private CustomSpinner setDestinationSpinner(View view, String selectedItem){
        CustomSpinner spinner = (CustomSpinner) view.findViewById(R.id.loading_destination);

        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout.form_menu_item_template);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayList<Item> items = getItemsListFromFile("destination_list");
        int i, selectedItemPosition = 0;
        for (i = 0; i < items.size(); i++){
            adapter.addItem(items.get(i));
            if(selectedItem != null && items.get(i).getCode().equals(selectedItem) )
                selectedItemPosition = i;
        }
        spinner.setPrompt(getText(R.string.destination));
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedItemPosition);

        return spinner;
    }

    // Each line of the file is "code;value"
    private ArrayList<Item> getItemsListFromFile(String filename){
        ArrayList<Item> result = new ArrayList<>();
        for(String s : AndroidUtils.readLinesFromFile(filename , getActivity())) {
            Item item = new Item();
            String[] array = s.split(";");
            item.setCode(array[0]);
            item.setValue(array[1]);
            result.add(item);
        }
        return result;
    }

    /**
     * getSelectedItem gives the display text, but the stored code is read from the tag under
     * R.id.code on the spinner's currently shown view; if that tag is missing, toString throws.
     */
    private String getSpinnerCode(CustomSpinner spinner){
        TextView textView = ((TextView) spinner.getSelectedView());
        return  textView.getTag(R.id.code).toString();
    }

    /**
     * Only direct children are checked, so labels nested in inner layouts are not marked. EditText
     * is a TextView subclass, hence the exclusion; a plain TextView tagged with the required
     * string, such as "Weight", becomes "* Weight".
     */
    private void setRequiredMark(LinearLayout parentLayout){
        for(int i = 0; i <parentLayout.getChildCount(); i++) {
            View child = parentLayout.getChildAt(i);
            if (child instanceof TextView && !(child instanceof EditText)) {
                if(child.getTag() != null && child.getTag().equals(getText(R.string.required)) ) {
                    TextView textView = (TextView) child;
                    String parsedStr = "* " + textView.getText();
                    textView.setText(parsedStr);
                }
            }
        }
    }

    // Marks the label preceding each empty required field in red
    private boolean checkRequired(LinearLayout parentLayout){
        boolean result = true;
        for(int i = 0; i <parentLayout.getChildCount(); i++) {
            View child = parentLayout.getChildAt(i);
            if (child instanceof EditText) {
                if(child.getTag() != null && ((EditText)child).getText().length() == 0 && child.getTag().equals(getText(R.string.required))){
                    TextView textView = (TextView) parentLayout.getChildAt(i - 1);
                    textView.setTextColor(getResources().getColor(R.color.Red));
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Saves the form: onPreExecute copies the views into mLoading, doInBackground uploads the
     * record and writes it locally, and onPostExecute reports the outcome and starts the follow-up
     * request.
     */
    private class InsertUploadLoading extends AsyncTask<Void, Void, LogicResponse> {
        ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute(){
            String message = (mOperationType == OPERATION_CHIPPING) ? getString(R.string.startingChipping) + "..." : getString(R.string.saving);
            dialog = ProgressDialogFragment.newInstance(null, message);

            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "savingDialog");

            // The form is read here, on the UI thread, before doInBackground runs. Completed is
            // forced to false because saving never finishes a loading; only CompleteLoading sets
            // it to true.
            String destinationString = mDestinationSpinner.getSelectedItem().toString();
            mLoading.setDestinationId(getSpinnerCode(mDestinationSpinner));
            mLoading.setDestination(destinationString);
            mLoading.setLooseM3(mLooseEditText.getText().toString());
            mLoading.setKg(mKgEditText.getText().toString());
            mLoading.setKm(mKmEditText.getText().toString());
            mLoading.setMoisture(mMoisture.getText().toString());
            CheckBox empty = (CheckBox) mLayout.findViewById(R.id.storage_empty);
            mLoading.setStorageEmpty(empty.isChecked());
            mLoading.setCompleted(false);
        }

        @Override
        protected LogicResponse doInBackground(Void... params) {
            LogicResponse response;
            StorageLoadingLogic logic = new StorageLoadingLogic();
            MoistureMeasurementLogic measurementLogic = new MoistureMeasurementLogic();

            // A null message id means the loading was not uploaded; the branches below write the
            // measurement locally only in that case.
            if(ConnectionUtils.haveNetworkConnection(getActivity())){
                mLoading.setLoadingMessageId(logic.upload(mLoading, mMoistureMeasurement));
            }else {
                mLoading.setLoadingMessageId(null);
            }

            // In edit mode mOperationType is still 0, so the next action stays as stored.
            if(mOperationType == OPERATION_TRANSPORTATION)
                mLoading.setNextAction(StorageLoading.DELIVERED);

            // insert returns -1 on failure, which yields a failed response and skips the
            // measurement write.
            if(getActivity().getIntent().getStringExtra("type").equals("load")) {
                long insertedId = logic.insert(mLoading);
                if (insertedId != -1) {
                    mLoading.setId(insertedId);
                    // When the upload gave no id, the measurement is stored locally and linked to
                    // the first incomplete loading listed for the same storage; if none is
                    // incomplete, it is inserted without a loading id being set here.
                    if(mLoading.getLoadingMessageId() == null && mMoistureMeasurement != null) {
                        StorageLoading param = new StorageLoading();
                        param.setMobileStorageId(mLoading.getMobileStorageId());
                        for (StorageLoading loading : logic.list(param, null)) {
                            if (!loading.isCompleted()) {
                                mMoistureMeasurement.setLoadingId(loading.getId());
                                mMoistureMeasurement.setRecordType("new");
                                break;
                            }
                        }
                        measurementLogic.insert(mMoistureMeasurement);
                    }
                    response = new LogicResponse(true, "", StorageLoading.class, Long.valueOf(insertedId));
                } else {
                    response = new LogicResponse(false, "Loading was not saved", StorageLoading.class);
                }

            }else{
                // In edit mode the measurement is written only when no message id exists; it is
                // marked "exist" and linked to this loading's id, and then the loading record is
                // updated.
                if(mLoading.getLoadingMessageId() == null && mMoistureMeasurement != null) {
                    mMoistureMeasurement.setDeliveryNoteId(mLoading.getLoadingMessageId());
                    mMoistureMeasurement.setLoadingId(mLoading.getId());
                    mMoistureMeasurement.setRecordType("exist");
                    measurementLogic.insert(mMoistureMeasurement);
                }
                response = logic.update(mLoading);
            }
            return response;
        }

        @Override
        protected void onPostExecute(LogicResponse response) {
            // Dismisses the progress dialog only if it is showing as a dialog, before any toast or
            // result.
            if(dialog.getShowsDialog())
                dialog.dismiss();

            if(response.isSucceeded()) {
                Toast.makeText(getActivity(), getText(R.string.saved), Toast.LENGTH_SHORT).show();
                // In edit mode mOperationType is 0, so the transportation branch runs. The
                // chipping branch also opens the incomplete-loading list before reporting success.
                if(mOperationType == OPERATION_CHIPPING){
                    new LoadingFragment.SendStartChippingRequest().execute();
                    startLoadingListActivity();
                } else {
                    new LoadingFragment.SendStartTransportationRequest().execute();
                }
                ((LoadingActivity)getActivity()).returnResult(true);
            } else {
                Toast.makeText(getActivity(), getText(R.string.saveFailed),Toast.LENGTH_SHORT).show();
            }
        }


        private void startLoadingListActivity(){
            Intent chippingActivity = new Intent(getActivity(), IncompleteLoadingActivity.class);
            // onActivityResult in this fragment handles only MOISTURE_MEASUREMENT, so the result
            // for this request is not acted on here.
            startActivityForResult(chippingActivity, StoragesFragment.INCOMPLETE_LOADING_REQUEST);
        }

    }

    /**
     * Completes an unloading. It copies the form just as InsertUploadLoading does, then either
     * uploads the completed loading and deletes the local copy, or keeps the loading locally
     * marked completed.
     */
    private class CompleteLoading extends AsyncTask<Void, Void, LogicResponse> {
        ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute(){
            dialog = ProgressDialogFragment.newInstance(null, getString(R.string.sendingData) + "...");

            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "savingDialog");

            String destinationString = mDestinationSpinner.getSelectedItem().toString();
            mLoading.setDestinationId(getSpinnerCode(mDestinationSpinner));
            mLoading.setDestination(destinationString);
            mLoading.setLooseM3(mLooseEditText.getText().toString());
            mLoading.setKg(mKgEditText.getText().toString());
            mLoading.setKm(mKmEditText.getText().toString());
            mLoading.setMoisture(mMoisture.getText().toString());
            CheckBox empty = (CheckBox) mLayout.findViewById(R.id.storage_empty);
            mLoading.setStorageEmpty(empty.isChecked());
            mLoading.setCompleted(false);
        }

        @Override
        protected LogicResponse doInBackground(Void... params) {
            LogicResponse response;
            StorageLoadingLogic logic = new StorageLoadingLogic();
            MoistureMeasurementLogic measurementLogic = new MoistureMeasurementLogic();
            if(ConnectionUtils.haveNetworkConnection(getActivity())){
                // A loading saved offline has no message id yet, so it is uploaded first and the
                // returned id is stored on it.
                if(mLoading.getLoadingMessageId() == null)
                    mLoading.setLoadingMessageId(logic.upload(mLoading));
                response = logic.uploadCompletedLoading(mLoading, mMoistureMeasurement);
                // The local record is deleted only after a successful completed upload. On
                // failure, and also when offline, the measurement is updated and the loading is
                // kept with completed set to true.
                if(response.isSucceeded())
                    response = logic.delete(mLoading);
                else{
                    measurementLogic.update(mMoistureMeasurement);
                    mLoading.setCompleted(true);
                    response = logic.update(mLoading);
                }
            }else {
                measurementLogic.update(mMoistureMeasurement);
                mLoading.setCompleted(true);
                response = logic.update(mLoading);
            }
            return response;
        }

        @Override
        protected void onPostExecute(LogicResponse response) {
            if(dialog.getShowsDialog())
                dialog.dismiss();

            // The activity receives whether the delete or update call succeeded.
            if(response.isSucceeded()) {
                ((LoadingActivity)getActivity()).returnResult(true);
            } else {
                ((LoadingActivity)getActivity()).returnResult(false);
            }
        }


    }

    /**
     * Runs after a non-chipping save. If there is no network, or the send response is not
     * succeeded, the request is stored through saveStartTransportRequest instead; nothing is
     * reported to the UI.
     */
    private class SendStartTransportationRequest extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            StorageLoadingLogic logic = new StorageLoadingLogic();
            if(ConnectionUtils.haveNetworkConnection(getActivity())){
                LogicResponse response = logic.sendStartTransportRequest(mLoading);
                if(!response.isSucceeded())
                    logic.saveStartTransportRequest(mLoading);
            }else {
                logic.saveStartTransportRequest(mLoading);
            }
            return null;
        }
    }

    /**
     * Runs after a chipping save, with the same fallback: if there is no network, or the send
     * fails, the request is stored through saveChippingStartedRequest.
     */
    private class SendStartChippingRequest extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            StorageLoadingLogic logic = new StorageLoadingLogic();
            if(ConnectionUtils.haveNetworkConnection(getActivity())){
                LogicResponse response = logic.sendChippingStartedRequest(mLoading);
                if(!response.isSucceeded())
                    logic.saveChippingStartedRequest(mLoading);
            }else {
                logic.saveChippingStartedRequest(mLoading);
            }
            return null;
        }
    }

}
