/*
 * Builds a form for creating a storage record and saves it through MobileStorageLogic.
 * onCreateView fills the dropdowns from string arrays, line files and the local project list, and
 * starts a GPS lookup whose result lands in the shared mStorage. A separate activity supplies the
 * moisture value, and another can add a project, after which the project list is refreshed. On
 * save, the tagged required fields in three layouts are checked, a confirmation is asked when no
 * coordinates exist, and InsertStorage copies the form into mStorage on the UI thread, inserts it
 * in the background and attaches any moisture measurement to the new storage.
 */
package com.ixnora.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.DateFormat;
import com.ixnora.common.Item;
import com.ixnora.common.LogicResponse;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.location.GpsConnection;
import com.ixnora.logic.MobileProjectLogic;
import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.logic.MoistureMeasurementLogic;
import com.ixnora.model.MobileProject;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.CreateProjectActivity;
import com.ixnora.ui.activity.MoistureMeasurementActivity;
import com.ixnora.ui.adapter.CustomSpinnerAdapter;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.view.CustomAlertBuilder;
import com.ixnora.ui.view.CustomSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateStorageFragment extends BaseFragment {

    private static final String TAG = "CreateStorageFragment";
    /**
     * Request codes that onActivityResult uses to tell the two started activities apart, so the
     * two values must differ.
     */
    private static final int MOISTURE_MEASUREMENT = 110;
    private static final int NEW_PROJECT_ACTIVITY = 111;
    /**
     * Root of the inflated form, read later by the tasks' UI-thread steps and by
     * getTextFromEditTextById.
     */
    private View mRootView;
    private CustomSpinner mProjectNameSpinner, mMaterialTypeSpinner,
            mPileLocationSpinner, mConditionCompetencySpinner, mStatusSpinner,
            mCoveredSpinner, mHarvestingMethodSpinner;
    private EditText mMoisture;
    /**
     * Stays null until the moisture activity returns RESULT_OK; when set, it is inserted after a
     * successful storage insert.
     */
    private MoistureMeasurement mMoistureMeasurement;
    /**
     * Joined with ";" into mStorage's attachments at save time; replaced wholesale by
     * setAttachmentFilenameList.
     */
    private ArrayList<String> attachmentFilenameList = new ArrayList<>();
    /**
     * Created anew in each onCreateView. GetLocationTask writes its coordinates, and InsertStorage
     * writes every other field just before inserting it. A null longitude at save time means no
     * fix was obtained.
     */
    private MobileStorage mStorage;
    /**
     * Holds the most recently started lookup so that saving and onDestroyView can cancel it if it
     * is still running.
     */
    private GetLocationTask mLocationTask;
    /**
     * The three groups scanned by setRequiredMark and checkRequired; only their direct children
     * are examined.
     */
    private LinearLayout mStorageCommonFieldsLayout,
            mStorageLocationFieldsLayout, mStorageSizeFieldsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu is not invoked, and the save and quick-menu items
        // would not appear.
        setHasOptionsMenu(true);
        mRootView = inflater.inflate(R.layout.create_storage_fragment, container, false);
        mStorage = new MobileStorage();
        mStorageCommonFieldsLayout = (LinearLayout) mRootView.findViewById(R.id.storage_common_fields_layout);
        mStorageLocationFieldsLayout = (LinearLayout) mRootView.findViewById(R.id.storage_location_fields_layout);
        mStorageSizeFieldsLayout = (LinearLayout) mRootView.findViewById(R.id.storage_size_fields_layout);


        // moisture need to edit by other activity
        mMoisture = (EditText) mRootView.findViewById(R.id.storage_moisture);

        RelativeLayout newProject = (RelativeLayout) mRootView.findViewById(R.id.storage_new_project_layout);

        // Each builder finds its spinner in mRootView and sets a new adapter. The project spinner
        // reads the projects already stored locally, so it is empty until some have been
        // downloaded.
        mProjectNameSpinner = getProjectNameSpinner(mRootView);
        mMaterialTypeSpinner = getMaterialTypeSpinner(mRootView);
        mPileLocationSpinner = getPileLocationSpinner(mRootView);
        mConditionCompetencySpinner = getConditionCompetencySpinner(mRootView);
        mStatusSpinner = getStatusSpinner(mRootView);
        mCoveredSpinner = getCoveredSpinner(mRootView);
        mHarvestingMethodSpinner = getHarvestingMethodSpinner(mRootView);


        // A project added here comes back through onActivityResult with NEW_PROJECT_ACTIVITY,
        // which then refreshes the project spinner.
        newProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newProject = new Intent(getActivity(),
                        CreateProjectActivity.class);
                startActivityForResult(newProject, NEW_PROJECT_ACTIVITY);
            }
        });

        ((TextView) mRootView.findViewById(R.id.storage_loose_label))
                .setText(SystemOfMeasurements.getLooseVolumeLabel(getActivity()));
        ((TextView) mRootView.findViewById(R.id.storage_weight_label))
                .setText(SystemOfMeasurements.getWeightLabel(getActivity()));

        Button moistureMeasurement = (Button) mRootView.findViewById(R.id.get_moisture);
        moistureMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMoistureMeasurementActivity();
            }
        });

        // Tapping the GPS icon starts a fresh lookup; a successful one overwrites the coordinates
        // in mStorage.
        ImageView reloadGps = (ImageView) mRootView.findViewById(R.id.gps_coord);
        reloadGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLocation();
            }
        });

        // Each call prepends "* " to the labels it matches, so it must run exactly once per
        // inflated view, or the labels would show "* * ".
        setRequiredMark(mStorageCommonFieldsLayout);
        setRequiredMark(mStorageLocationFieldsLayout);
        setRequiredMark(mStorageSizeFieldsLayout);

        // Started at once so that a fix may already exist by the time the user saves.
        getLocation();

        return mRootView;
    }

    private void startMoistureMeasurementActivity() {
        Intent moistureMeasurementActivityIntent = new Intent(getActivity(),
                MoistureMeasurementActivity.class);
        // Passes the "type" extra with the value "new"; the measurement itself comes back in the
        // result under the "measurement" key.
        moistureMeasurementActivityIntent.putExtra("type", "new");
        startActivityForResult(moistureMeasurementActivityIntent,
                MOISTURE_MEASUREMENT);
    }

    /**
     * A fresh task is created on every call, because an AsyncTask instance can be executed only
     * once.
     */
    private void getLocation() {
        mLocationTask = new GetLocationTask();
        mLocationTask.execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case MOISTURE_MEASUREMENT:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the measurement's moisture text is shown in the field. At save time,
                    // the field's current text is what goes into mStorage, so a later manual edit
                    // replaces the measured value there.
                    mMoistureMeasurement = (MoistureMeasurement) data.getSerializableExtra("measurement");
                    mMoisture.setText(mMoistureMeasurement.getMoisture());
                }
                break;
            // NEW PROJECT ACTIVITY
            case NEW_PROJECT_ACTIVITY:
                // A cancelled project creation leaves the spinner unchanged.
                if (resultCode == Activity.RESULT_OK)
                    // update form menu list
                    new UpdateProjectList().execute();
                break;
        }

    }

    /**
     * Downloads the project list off the UI thread, then rebuilds the spinner on the UI thread.
     * The rebuild gives the same spinner view a new adapter, so any earlier project selection is
     * not kept.
     */
    private class UpdateProjectList extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            MobileProjectLogic mobileProjectLogic = new MobileProjectLogic();
            mobileProjectLogic.downloadProjectList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // refresh projectSpinner
            mProjectNameSpinner = getProjectNameSpinner(mRootView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.create_storage_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Hands the quick menu the storage being edited. At this point it holds coordinates
            // and attachments but none of the form values, because those are copied only when
            // saving.
            case R.id.menu_quick_task_menu:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                TaskQuickMenuFragment taskQuickMenuFragment = TaskQuickMenuFragment.newInstance(mStorage);
                taskQuickMenuFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                taskQuickMenuFragment.show(fragmentManager, "quick_menu");
                return true;
            case R.id.menu_save:

                // The && chain stops at the first layout that fails, so empty required fields in
                // the later layouts are not turned red until the earlier layouts pass.
                if (checkRequired(mStorageCommonFieldsLayout) && checkRequired(mStorageLocationFieldsLayout) && checkRequired(mStorageSizeFieldsLayout)) {

                    // A null longitude means no GPS fix has arrived; the dialog lets the user save
                    // anyway or go back.
                    if (mStorage.getLon() == null)
                        makeCoordinateQuestionDialog();
                    else
                        new InsertStorage().execute();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.fillRequiredFields), Toast.LENGTH_LONG).show();
                }
                return true;
            // The Up button closes the activity without saving anything.
            case android.R.id.home:
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Splits saving into a UI-thread step that reads the views and fills mStorage, and a
     * background step that touches only mStorage and the measurement.
     */
    private class InsertStorage extends AsyncTask<Void, Void, LogicResponse> {

        ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            // A non-cancelable progress dialog keeps the user on this screen while the insert
            // runs.
            dialog = ProgressDialogFragment.newInstance(null, getString(R.string.saving));
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "savingDialog");

            // If location task is still running, cancel
            if (mLocationTask != null && mLocationTask.getStatus() == Status.RUNNING) {
                // A task cancelled this way gets onCancelled instead of onPostExecute, so no
                // coordinates are written into mStorage after it has been filled.
                mLocationTask.cancel(true);
            }

            // Has to run here rather than in doInBackground, because the spinners and fields can
            // only be read on the UI thread.
            makeStorageFormFields();
        }

        /**
         * Most spinner values are stored as "code:label"; for example, code "2" with the label
         * "Yes" becomes "2:Yes". The project name keeps only the code, which getProjectNameList
         * sets to the project id.
         */
        private void makeStorageFormFields() {
            // FormField construction
            mStorage.setProjectName(getSpinnerCode(mProjectNameSpinner));
            mStorage.setMaterialType(getSpinnerCode(mMaterialTypeSpinner) + ":" + mMaterialTypeSpinner.getSelectedItem().toString());
            mStorage.setState(getSpinnerCode(mStatusSpinner) + ":" + mStatusSpinner.getSelectedItem().toString());
            mStorage.setCovered(getSpinnerCode(mCoveredSpinner) + ":" + mCoveredSpinner.getSelectedItem().toString());
            mStorage.setMoisture(mMoisture.getText().toString());
            // An empty code, which getSpinnerCode returns when the selected view has no code tag,
            // leaves the harvesting method unset on mStorage.
            if (!getSpinnerCode(mHarvestingMethodSpinner).equals(""))
                mStorage.setHarvestingMethod(getSpinnerCode(mHarvestingMethodSpinner) + ":" + mHarvestingMethodSpinner.getSelectedItem().toString());
            else
                Log.d(TAG, "Harvesting is null");

            mStorage.setPileLocation(getSpinnerCode(mPileLocationSpinner) + ":" + mPileLocationSpinner.getSelectedItem().toString());
            mStorage.setRoadCondition(getSpinnerCode(mConditionCompetencySpinner) + ":" + mConditionCompetencySpinner.getSelectedItem().toString());

            // Stored as raw text, so an optional field that was left blank is saved as "".
            mStorage.setInitialPileCount(getTextFromEditTextById(R.id.storage_initial_pile_count));
            mStorage.setRemainingLm3(getTextFromEditTextById(R.id.storage_estimate_im3));
            mStorage.setRemainingKg(getTextFromEditTextById(R.id.storage_estimate_kg));

            mStorage.setNotice(getTextFromEditTextById(R.id.storage_notice));

            // Every name is followed by ";". For example, ["a.jpg", "b.jpg"] becomes
            // "a.jpg;b.jpg;", and an empty list gives "".
            StringBuilder attachmentFileNames = new StringBuilder();
            for (String filename : attachmentFilenameList) {
                attachmentFileNames.append(filename).append(";");
            }

            // Replaces whatever setAttachmentFilenameList put on mStorage with the string rebuilt
            // from the list.
            mStorage.setFileAttachments(attachmentFileNames.toString());

            DateFormat dateFormat = new DateFormat();
            // The timestamp is taken when the save starts, not when the form was opened.
            mStorage.setTimestamp(dateFormat.getTimestamp());

        }

        @Override
        protected LogicResponse doInBackground(Void... params) {

            LogicResponse logicResponse;
            MobileStorageLogic logic = new MobileStorageLogic();
            MoistureMeasurementLogic measurementLogic = new MoistureMeasurementLogic();
            List<MobileStorage> storages;

            // Only this insert's response decides success; the measurement insert below has no
            // effect on what the user is told.
            logicResponse = logic.insert(mStorage);

            if (mMoistureMeasurement != null) {

                if (logicResponse.isSucceeded()) {
                    // The new storage's id is found by listing with mStorage as the filter and
                    // taking the first match. If nothing matched, the measurement keeps whatever
                    // storage id it already had.
                    storages = logic.list(mStorage, null);

                    if (storages.size() > 0) {
                        // The first listed match supplies the id that links the measurement to the
                        // storage.
                        mMoistureMeasurement.setStorageId(storages.get(0).getId());
                    } else
                        Log.d(TAG, "Storages size is 0");

                    // Inserted only with the storage, so a failed save that the user retries
                    // leaves no measurement behind.
                    measurementLogic.insert(mMoistureMeasurement);
                }
            }

            // The result goes to onPostExecute on the UI thread.
            return logicResponse;
        }

        @Override
        protected void onPostExecute(LogicResponse logicResponse) {
            // The dialog is dismissed only while it is still showing.
            if (dialog.getShowsDialog()) {
                dialog.dismiss();
            }

            // On success the activity closes. On failure the form stays filled, and the next save
            // rebuilds every field of mStorage from the views again.
            if (logicResponse.isSucceeded()) {
                Toast.makeText(getActivity(), getText(R.string.saved), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else
                Toast.makeText(getActivity(), getText(R.string.saveFailed), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        // Cancelling here means the lookup's onPostExecute does not run and touch views that are
        // being torn down.
        if (mLocationTask != null && mLocationTask.getStatus() == AsyncTask.Status.RUNNING)
            mLocationTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Fetches one location in the background. The progress layout is shown only while GPS is
     * enabled, and the result, including coordinates, is written to mStorage on the UI thread.
     */
    private class GetLocationTask extends AsyncTask<Integer, Location, Location> {

        GpsConnection connection;
        RelativeLayout progressLayout;

        @Override
        protected void onPreExecute() {

            progressLayout = (RelativeLayout) mRootView.findViewById(R.id.progress_layout);
            // Created on the UI thread and then reused by doInBackground, which checks again
            // whether GPS is enabled.
            connection = new GpsConnection(getActivity());

            if (connection.isGpsEnabled())
                progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Location doInBackground(Integer... integers) {

            if (connection.isGpsEnabled())
                return connection.getLocationByTime(30);
            else
                return null;

        }

        @Override
        protected void onPostExecute(Location location) {
            try {
                if (location != null) {
                    // The full double value is stored as text, while the screen shows four
                    // decimals formatted in the default locale; for example, 24.938417 is
                    // displayed as "24.9384".
                    mStorage.setLon(String.valueOf(location.getLongitude()));
                    mStorage.setLat(String.valueOf(location.getLatitude()));

                    TextView txtCoordinates = (TextView) mRootView.findViewById(R.id.txt_coordinates);
                    // Sets coordinates
                    txtCoordinates.setText(getText(R.string.coordinates) + ":\n"
                            + getText(R.string.lon) + ": " + String.format("%.4f", location.getLongitude())
                            + "\n" + getText(R.string.lat) + ": " + String.format("%.4f", location.getLatitude()));
                } else {
                    Log.d(TAG, "Location is null");
                    Toast.makeText(getActivity(), R.string.gpsConnectionFailed, Toast.LENGTH_SHORT).show();
                }
                // The progress layout is hidden on both the success and the failure path.
                progressLayout.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                // A NullPointerException from these UI steps is only printed, so the lookup ends
                // without a fix and without stopping the screen.
                e.printStackTrace();
            }

        }
    }

    /**
     * Asks whether to save without coordinates. Save starts the same InsertStorage as a normal
     * save, and Cancel just closes the dialog, leaving the form as it was. Because the dialog is
     * not cancelable, one of the two buttons must be chosen.
     */
    private void makeCoordinateQuestionDialog() {
        final CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());
        builder.setPositiveButton(getActivity().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new InsertStorage().execute();
                    }
                });
        builder.setNegativeButton(getActivity().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setMessage(getActivity().getString(R.string.saveStorageWithoutCoordinates));
        builder.setIcon(R.drawable.alerts_and_states_warning);
        builder.setTitle(R.string.warning);
        builder.setCancelable(false);

        builder.create();
        // The shown dialog is passed to checkDialogStyles after show(), once it exists on screen.
        AndroidUtils.checkDialogStyles(builder.show());

    }

    /**
     * Reads the code kept in the R.id.code tag of the selected view. Expects that view to be a
     * TextView, and returns "" when no code is tagged or an empty spinner has no selected view.
     */
    private String getSpinnerCode(CustomSpinner spinner) {
        TextView spinnerTextView = (TextView) spinner.getSelectedView();
        if (spinnerTextView != null && spinnerTextView.getTag(R.id.code) != null)
            return spinnerTextView.getTag(R.id.code).toString();
        else
            return "";
    }

    // SETS * BEFORE REQUIRED TEXTVIEWS
    private void setRequiredMark(LinearLayout layout) {
        // Matches plain labels only, since EditText is itself a TextView. A label tagged with the
        // required string, such as "Moisture", becomes "* Moisture".
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && !(child instanceof EditText)) {
                if (child.getTag() != null && child.getTag().equals(getText(R.string.required))) {
                    TextView textView = (TextView) child;
                    textView.setText("* " + textView.getText());
                }
            }
        }
    }

    /**
     * Returns false if any empty EditText tagged with the required string is found. The loop goes
     * through every child, so all such fields in the layout get red labels in a single pass. The
     * label is assumed to be the child just before its field.
     */
    private boolean checkRequired(LinearLayout layout) {
        boolean requiredFilled = true;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof EditText) {
                if (child.getTag() != null) {
                    if ((((EditText) child).getText()).length() == 0) {
                        if (child.getTag().equals(getText(R.string.required))) {
                            ((TextView) layout.getChildAt(i - 1)).setTextColor(getResources().getColor(R.color.Red));
                            requiredFilled = false;
                        }
                    }
                }
            }
        }
        return requiredFilled;
    }

    private CustomSpinner getProjectNameSpinner(View view) {
        // Each item's code is a project id and its value the project name; the spinner later
        // reports the code for saving.
        CustomSpinner spinner = (CustomSpinner) view.findViewById(R.id.storage_project_name);
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout.form_menu_item_template);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayList<Item> list = getProjectNameList();
        for (int i = 0, size = list.size(); i < size; i++) {
            adapter.addItem(list.get(i));
        }

        spinner.setPrompt(getText(R.string.projectName));
        spinner.setAdapter(adapter);
        return spinner;
    }

    private ArrayList<Item> getProjectNameList() {
        ArrayList<Item> list = new ArrayList<>();
        MobileProjectLogic mobileProjectLogic = new MobileProjectLogic();
        // Called with no filter arguments, so the spinner offers the projects returned for that
        // query.
        List<MobileProject> mobileProjectList = mobileProjectLogic.list(null, null);

        for (int i = 0, size = mobileProjectList.size(); i < size; i++)
            list.add(new Item(Long.toString(mobileProjectList.get(i).getId()), mobileProjectList.get(i).getName()));

        return list;
    }

    /**
     * Each line of the named file is split on ";", with the first part used as the code and the
     * second as the label. For example, "4;Whole trees" gives code "4" and value "Whole trees",
     * and any further parts are ignored.
     */
    private ArrayList<Item> getItemsListFromFile(String filename) {
        ArrayList<Item> list = new ArrayList<>();

        for (String line : AndroidUtils.readLinesFromFile(filename, getActivity())) {
            Item item = new Item();
            String[] temp = line.split(";");
            item.setCode(temp[0]);
            item.setValue(temp[1]);
            list.add(item);
        }

        return list;
    }

    /**
     * Builds an adapter from two parallel string arrays, so each code resource must match its
     * value resource entry for entry.
     */
    private CustomSpinnerAdapter getSpinnerAdapter(int codeResource,
                                                   int valueResource) {
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout.form_menu_item_template);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Resources res = getActivity().getResources();
        String[] codes = res.getStringArray(codeResource);
        String[] values = res.getStringArray(valueResource);
        ArrayList<Item> list = getItemListFromXmlArray(codes, values);
        for (Item item : list) {
            adapter.addItem(item);
        }
        return adapter;
    }

    /**
     * Pairs the two arrays by index, taking the count from codes, so values must be at least as
     * long. For example, {"1","2"} with {"Yes","No"} gives the items (1, Yes) and (2, No).
     */
    private ArrayList<Item> getItemListFromXmlArray(String[] codes,
                                                    String[] values) {
        ArrayList<Item> list = new ArrayList<Item>();
        for (int i = 0; i < codes.length; i++) {
            Item item = new Item();
            item.setCode(codes[i]);
            item.setValue(values[i]);
            list.add(item);
        }
        return list;
    }

    // CUSTOM SPINNER INFLATE DATA
    private CustomSpinner getMaterialTypeSpinner(View view) {
        CustomSpinner spinner = (CustomSpinner) view
                .findViewById(R.id.storage_material_type);

        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout.form_menu_item_template);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Material types come from a line file rather than from resource arrays, using the same
        // code;label format.
        ArrayList<Item> list = getItemsListFromFile("material_type_list");
        for (Item item : list) {
            adapter.addItem(item);
        }
        spinner.setPrompt(getText(R.string.materialType));
        spinner.setAdapter(adapter);
        return spinner;
    }

    private CustomSpinner getPileLocationSpinner(View view) {
        CustomSpinner spinner = (CustomSpinner) view
                .findViewById(R.id.storage_pile_location);
        spinner.setPrompt(getText(R.string.pileLocationRoad));
        spinner.setAdapter(getSpinnerAdapter(
                R.array.pileLocationCodes,
                R.array.pileLocationList));
        return spinner;
    }

    private CustomSpinner getConditionCompetencySpinner(View view) {
        CustomSpinner spinner = (CustomSpinner) view
                .findViewById(R.id.storage_condition_competency);
        spinner.setPrompt(getText(R.string.conditionCompetency));
        spinner.setAdapter(getSpinnerAdapter(
                R.array.conditionCompetencyCodes,
                R.array.conditionCompetencyList));
        return spinner;
    }

    private CustomSpinner getCoveredSpinner(View view) {
        CustomSpinner spinner = (CustomSpinner) view
                .findViewById(R.id.storage_covered);
        spinner.setPrompt(getText(R.string.covered));
        spinner.setAdapter(getSpinnerAdapter(
                R.array.coveredCodes,
                R.array.coveredList));
        return spinner;
    }

    private CustomSpinner getHarvestingMethodSpinner(View view) {
        CustomSpinner spinner = (CustomSpinner) view.findViewById(R.id.storage_harvesting_method);

        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout.form_menu_item_template);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A first item with a null code and a "no selection" text makes leaving the harvesting
        // method empty possible, and it is selected by default.
        adapter.addItem(new Item(null, getActivity().getText(R.string.noSelectedItem).toString()));
        ArrayList<Item> list = getItemsListFromFile("harvesting_method_list");

        for (Item item : list) {
            adapter.addItem(item);
        }

        spinner.setPrompt(getText(R.string.harvestingMethod));
        spinner.setAdapter(adapter);

        return spinner;
    }

    private CustomSpinner getStatusSpinner(View view) {
        CustomSpinner spinner = (CustomSpinner) view.findViewById(R.id.storage_state);
        spinner.setPrompt(getText(R.string.status));
        spinner.setAdapter(getSpinnerAdapter(
                R.array.statusCodes,
                R.array.statusList));
        return spinner;
    }

    private String getTextFromEditTextById(int resourceId) {
        // Looks only inside mRootView, and the id must belong to an EditText, or the cast fails.
        return ((EditText) mRootView.findViewById(resourceId)).getText()
                .toString();
    }

    /**
     * Uses mStorage, which is first created in onCreateView, so it must be called after the view
     * exists. A value of "a.jpg;b.jpg" yields the list [a.jpg, b.jpg], because split drops
     * trailing empty parts, and it is saved again as "a.jpg;b.jpg;".
     */
    public void setAttachmentFilenameList(String filenames) {
        mStorage.setFileAttachments(filenames);
        this.attachmentFilenameList = new ArrayList<>(Arrays.asList(filenames.split(";")));
    }

}
