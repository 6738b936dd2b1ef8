/*
 * Edits one sample plot: a list of tree-data rows plus GPS coordinates, opened through the intent
 * extra "type". When "type" is "add", a new plot is created from intent ids and a location fetch
 * starts at once; any other value loads the stored plot by "samplePlotId" and rebuilds its rows
 * from the saved tree-data string. Each row is a SamplePlotHolder with its own spinner adapter,
 * and mHolders and mSpinnerAdapterList are kept index-aligned because saving reads both by the
 * same index. Saving first checks the required fields and the coordinates, then cancels a running
 * location task, and only then starts SaveSamplePlots, which serializes the rows and inserts,
 * updates or deletes the plot. GetLocationTask writes lat/lon into the shared mSamplePlot, which
 * is what the coordinate check reads.
 */
package com.ixnora.ui.fragment;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixnora.location.GpsConnection;
import com.ixnora.logic.MobileTaskSamplePlotLogic;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.SamplePlotActivity;
import com.ixnora.ui.adapter.CustomSpinnerAdapter;
import com.ixnora.ui.dialog.AddSamplePlotDialogFragment;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.view.CustomAlertBuilder;
import com.ixnora.ui.view.CustomSpinner;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SamplePlotEditorFragment extends Fragment {

    private LinearLayout mSamplePlotLayout;
    private RelativeLayout mProgressLayout;

    private TextView mCoordinates;

    /**
     * Counts rows created so far and is used only for row labels; deleting a row does not
     * decrement it, so later rows keep numbering upward.
     */
    private int mPlotPosition = 0;
    /**
     * Parallel to mSpinnerAdapterList: both get one entry per row in addSamplePlotData and lose it
     * together on delete, so index i in each refers to the same row.
     */
    private ArrayList<SamplePlotHolder> mHolders = new ArrayList<>();
    /**
     * Filled from the "tree_types" file; spinner positions in every row equal indexes into this
     * list.
     */
    private ArrayList<Item> mTreeTypes = new ArrayList<>();
    private ArrayList<CustomSpinnerAdapter> mSpinnerAdapterList = new ArrayList<>();

    private MobileTaskSamplePlot mSamplePlot;

    /**
     * Holds only the most recently started location task, so only that one can be cancelled on
     * save or destroy.
     */
    private GetLocationTask mLocationTask;

    private static final String TAG = SamplePlotEditorFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Required for the fragment's onCreateOptionsMenu to be called, which adds the save item.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Must run before any row is built, because addSamplePlotData copies mTreeTypes into each
        // row's spinner and setEditedData matches stored codes against it.
        fillTreeTypes();

        View rootView = inflater.inflate(R.layout.sample_plot_fragment, container, false);

        mSamplePlotLayout = (LinearLayout) rootView.findViewById(R.id.sample_plot_layout);
        mProgressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        mCoordinates = (TextView) rootView.findViewById(R.id.txt_coordinates);

        String type = getActivity().getIntent().getExtras().getString("type");

        // Only the literal "add" means a new plot; the same check is repeated in SaveSamplePlots
        // to choose insert or update.
        if (type.equals("add")) {

            mSamplePlot = new MobileTaskSamplePlot();
            mSamplePlot.setMobileTaskId(getActivity().getIntent().getExtras().getInt("mobileTaskId"));
            mSamplePlot
                    .setMobileTaskDataId(getActivity().getIntent().getExtras().getLong("mobileTaskDataId"));

            mLocationTask = new GetLocationTask();
            mLocationTask.execute();
        }
        else {

            // The edit path starts no location fetch, so the progress layout is hidden directly.
            mProgressLayout.setVisibility(View.GONE);

            long samplePlotId = getActivity().getIntent().getExtras().getLong("samplePlotId");

            MobileTaskSamplePlotLogic mobileTaskSamplePlotLogic = new MobileTaskSamplePlotLogic();

            mSamplePlot = mobileTaskSamplePlotLogic.get(samplePlotId);

            // Coordinates are shown only when both are stored, and as stored strings, unlike the
            // 4-decimal display after a fresh fix.
            if (mSamplePlot.getLon() != null && mSamplePlot.getLat() != null) {
                mCoordinates.setText(getText(R.string.coordinates)
                        + ":\n"
                        + getText(R.string.lon)
                        + ": "
                        + mSamplePlot.getLon()
                        + "\n"
                        + getText(R.string.lat)
                        + ": "
                        + mSamplePlot.getLat());
            }

            // Rebuilds every saved row; mHolders is empty here, so the multi-entry branch of
            // setEditedData targets holders 0..n-1.
            setEditedData(mSamplePlot.getTreeData());
        }


        LinearLayout addTreeData = (LinearLayout) rootView.findViewById(R.id.add_tree_data);
        addTreeData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                AddSamplePlotDialogFragment addPlotDialogFragment = AddSamplePlotDialogFragment
                        .newInstance();
                addPlotDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                addPlotDialogFragment.show(fm, "addSamplePlotDialog");
            }
        });

        ImageView gpsCoordinates = (ImageView) rootView.findViewById(R.id.gps_coord);
        gpsCoordinates.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new task is created on each tap because an AsyncTask instance can be executed
                // only once; any earlier task is not cancelled here.
                mLocationTask = new GetLocationTask();
                mLocationTask.execute();
            }
        });

        // Starts with every row editor collapsed.
        hideEditors(null);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.save_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                onExit();
                return true;

            case R.id.menu_save:

                // The location task is cancelled only after validation passes, so a failed save
                // leaves a running fix in progress.
                if (checkRequiredFields() && checkCoordinates()) {
                    if (mLocationTask != null) {
                        if (mLocationTask.getStatus() == AsyncTask.Status.RUNNING) {
                            mLocationTask.cancel(true);
                        }
                    }

                    new SaveSamplePlots().execute();
                }
                else {
                    // Both checks run again to pick the toasts, so a missing field and missing GPS
                    // each show their own message.
                    if (!checkRequiredFields())
                        Toast.makeText(getActivity(),
                                       getString(R.string.fillRequiredFields),
                                       Toast.LENGTH_LONG).show();

                    if (!checkCoordinates())
                        Toast.makeText(getActivity(), getString(R.string.gpsRequired), Toast.LENGTH_LONG).show();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {

        // cancel(true) keeps onPostExecute from running, so the task does not touch views of a
        // destroyed fragment.
        if (mLocationTask != null) {
            if (mLocationTask.getStatus() == AsyncTask.Status.RUNNING) {
                mLocationTask.cancel(true);
            }
        }

        super.onDestroy();
    }

    /**
     * Parses ';'-separated entries of the form code,stemCount,diameter,height,age and adds one row
     * per entry. Trailing empty parts are dropped by split, so the saved form "a;b;" yields two
     * entries. With one entry, index stays the holder count taken before the row is added, which
     * is the new row's index: with 2 rows present, "X,10,20,30,40" fills holder 2. With several
     * entries, index = i assumes no rows existed beforehand.
     */
    public void setEditedData(String data) {

        String[] treeData = data.split(";");

        int index = mHolders.size();

        for (int i = 0; i < treeData.length; i++) {

            if (treeData.length > 1) {
                index = i;
            }

            // Add tree data
            View view = addSamplePlotData(mSamplePlotLayout);
            // Inserted at the top of the layout while the holder is appended to mHolders, so
            // on-screen order is the reverse of list and save order.
            mSamplePlotLayout.addView(view, 0);

            String[] samplePlotData = treeData[i].split(",");

            // Set selected position of the tree specie spinner and change plot label according to the
            // selection
            for (Item treeType : mTreeTypes) {
                // On a code match the spinner is set and the species name is appended to the
                // label; with no match the spinner stays at its first item and the label is
                // unchanged.
                if (samplePlotData[0].equals(treeType.getCode())) {
                    int position = mTreeTypes.indexOf(treeType);
                    mHolders.get(index).treeSpecie.setSelection(position);
                    mHolders.get(index).plotLabel.setText(mHolders.get(index).plotLabel.getText() + " ("
                            + mTreeTypes.get(position).getValue() + ")");
                    break;
                }
            }

            // Puts the stem count in the row header so it stays visible when the editor is
            // collapsed.
            mHolders.get(index).stemCountLabel.setText(getText(R.string.stemCount) + ": " + samplePlotData[1]);

            mHolders.get(index).stemCount.setText(samplePlotData[1]);
            mHolders.get(index).meanDiameter.setText(samplePlotData[2]);
            mHolders.get(index).meanHeight.setText(samplePlotData[3]);
            mHolders.get(index).treeAge.setText(samplePlotData[4]);
        }

        hideEditors(null);
    }

    /**
     * Inflates one row, binds its views into a holder, wires toggle and delete, and registers the
     * holder and its adapter in the two parallel lists before returning the unattached view.
     */
    private View addSamplePlotData(ViewGroup root) {

        RelativeLayout sampleLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.sample_plot_data_item, root, false);

        final SamplePlotHolder holder = new SamplePlotHolder();
        holder.position = mPlotPosition;

        holder.layout = sampleLayout;
        holder.editorLayout = (RelativeLayout) sampleLayout.findViewById(R.id.plot_editor_layout);
        holder.plotLabel = (TextView) sampleLayout.findViewById(R.id.plot_label);
        holder.stemCountLabel = (TextView) sampleLayout.findViewById(R.id.stem_count_label);
        holder.treeSpecie = (CustomSpinner) sampleLayout.findViewById(R.id.tree_specie);
        holder.stemCount = (EditText) sampleLayout.findViewById(R.id.stem_count);
        holder.meanDiameter = (EditText) sampleLayout.findViewById(R.id.mean_diameter);
        holder.meanHeight = (EditText) sampleLayout.findViewById(R.id.mean_height);
        holder.treeAge = (EditText) sampleLayout.findViewById(R.id.tree_age);
        holder.txtStemCount = (TextView) sampleLayout.findViewById(R.id.txt_stem_count);
        holder.txtMeanDiameter = (TextView) sampleLayout.findViewById(R.id.txt_mean_diameter);
        holder.txtMeanHeight = (TextView) sampleLayout.findViewById(R.id.txt_mean_height);
        holder.txtTreeAge = (TextView) sampleLayout.findViewById(R.id.txt_tree_age);
        holder.deleteTreeData = (ImageView) sampleLayout.findViewById(R.id.delete_tree_data);

        // Set plot label.
        holder.plotLabel.setText(holder.plotLabel.getText() + String.valueOf(holder.position + 1));

        // Tapping a row works as an accordion: opening its editor collapses all others, and
        // tapping an open editor closes it.
        sampleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (holder.editorLayout.getVisibility() == View.VISIBLE) {
                    holder.editorLayout.setVisibility(View.GONE);
                }
                else {
                    holder.editorLayout.setVisibility(View.VISIBLE);
                    hideEditors(holder);
                }
            }
        });


        // Tree specie spinner
        final CustomSpinnerAdapter adap = new CustomSpinnerAdapter(getActivity(),
                R.layout.form_menu_item_template);
        // Each row gets its own adapter filled with all tree types in list order, so a spinner
        // position maps straight back to an mTreeTypes index.
        adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (Item item : mTreeTypes) {
            adap.addItem(item);
        }

        holder.treeSpecie.setAdapter(adap);
        holder.treeSpecie.setPrompt(getString(R.string.selectTreeSpecie));

        mPlotPosition++;

        mSpinnerAdapterList.add(adap);

        // Delete tree data
        holder.deleteTreeData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Removes the view, the holder and its adapter together, keeping mHolders and
                // mSpinnerAdapterList aligned for saving.
                mSamplePlotLayout.removeView(holder.layout);
                mHolders.remove(holder);
                mSpinnerAdapterList.remove(adap);
            }
        });

        mHolders.add(holder);

        return sampleLayout;
    }

    /**
     * Reads the private "tree_types" file line by line, splitting each line at its first ';' into
     * code and display value, so "A;B;C" gives code "A" and value "B;C". Read errors are printed
     * and leave the list empty or partly filled.
     */
    private void fillTreeTypes() {

        FileInputStream inputStream;
        BufferedReader reader;

        try {
            inputStream = getActivity().openFileInput("tree_types");
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;

            while ((line = reader.readLine()) != null) {
                int i = line.indexOf(";");
                mTreeTypes.add(new Item(line.substring(0, i), line.substring(i + 1)));
            }

            reader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null argument collapses every row editor; a holder argument collapses all but that one.
     */
    private void hideEditors(SamplePlotHolder holder) {

        for (SamplePlotHolder item : mHolders) {
            if (holder != null) {
                if (item != holder) {
                    item.editorLayout.setVisibility(View.GONE);
                }
            }
            else {
                item.editorLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks every row instead of stopping at the first gap, so all empty fields turn their labels
     * red in one pass and filled ones are reset to black. Whitespace-only input counts as empty,
     * and with no rows the result is true.
     */
    private boolean checkRequiredFields() {

        Resources r = getResources();
        boolean check = true;

        for (SamplePlotHolder holder : mHolders) {
            if (holder.stemCount.getText().toString().trim().equals("")) {
                holder.txtStemCount.setTextColor(r.getColor(R.color.Red));
                check = false;
            }
            else {
                holder.txtStemCount.setTextColor(r.getColor(R.color.Black));
            }
            if (holder.meanDiameter.getText().toString().trim().equals("")) {
                holder.txtMeanDiameter.setTextColor(r.getColor(R.color.Red));
                check = false;
            }
            else {
                holder.txtMeanDiameter.setTextColor(r.getColor(R.color.Black));
            }
            if (holder.meanHeight.getText().toString().trim().equals("")) {
                holder.txtMeanHeight.setTextColor(r.getColor(R.color.Red));
                check = false;
            }
            else {
                holder.txtMeanHeight.setTextColor(r.getColor(R.color.Black));
            }
            if (holder.treeAge.getText().toString().trim().equals("")) {
                holder.txtTreeAge.setTextColor(r.getColor(R.color.Red));
                check = false;
            }
            else {
                holder.txtTreeAge.setTextColor(r.getColor(R.color.Black));
            }

        }

        return check;
    }

    /**
     * Both latitude and longitude must be set; either missing blocks saving.
     */
    private boolean checkCoordinates() {
        if (mSamplePlot.getLat() == null || mSamplePlot.getLon() == null) {
            Log.d(TAG, "Lat2: " + mSamplePlot.getLat() + "Lon2: " + mSamplePlot.getLon());
            return false;
        }
        Log.d(TAG, "Lat: " + mSamplePlot.getLat() + "Lon: " + mSamplePlot.getLon());
        return true;
    }

    /**
     * Runs on the home button: asks whether to save unsaved data. OK repeats the same validation
     * and save as the menu item, and Cancel finishes the activity without saving. The dialog
     * cannot be dismissed any other way.
     */
    public void onExit() {
        AndroidUtils.setSelectedLanguage(getActivity());

        CustomAlertBuilder saveBuilder = new CustomAlertBuilder(getActivity());
        saveBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (checkRequiredFields() && checkCoordinates()) {
                    if (mLocationTask != null) {
                        if (mLocationTask.getStatus() == AsyncTask.Status.RUNNING) {
                            mLocationTask.cancel(true);
                        }
                    }

                    new SaveSamplePlots().execute();
                }
                else {
                    if (!checkRequiredFields())
                        Toast.makeText(getActivity(),
                                getString(R.string.fillRequiredFields),
                                Toast.LENGTH_LONG).show();
                    if(!checkCoordinates())
                        Toast.makeText(getActivity(), getString(R.string.gpsRequired), Toast.LENGTH_LONG).show();
                }
            }
        });

        saveBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                getActivity().finish();
            }
        });

        saveBuilder.setMessage(getText(R.string.saveUnsavedData));
        saveBuilder.setIcon(R.drawable.content_save);
        saveBuilder.setTitle(getText(R.string.unsavedData));
        saveBuilder.setCancelable(false);
        saveBuilder.create();
        AndroidUtils.checkDialogStyles(saveBuilder.show());
    }

    /**
     * Views of one tree-data row; position is its creation order, used only for the label.
     */
    class SamplePlotHolder {
        protected int position;
        protected RelativeLayout layout;
        protected RelativeLayout editorLayout;
        protected TextView plotLabel;
        protected TextView stemCountLabel;
        protected CustomSpinner treeSpecie;
        protected EditText stemCount;
        protected EditText meanDiameter;
        protected EditText meanHeight;
        protected EditText treeAge;
        protected ImageView deleteTreeData;
        protected TextView txtStemCount;
        protected TextView txtMeanDiameter;
        protected TextView txtMeanHeight;
        protected TextView txtTreeAge;
    }

    /**
     * Reads all row views on the UI thread in onPreExecute, persists in the background, and
     * reports the outcome to SamplePlotActivity.
     */
    class SaveSamplePlots extends AsyncTask<Void, Void, LogicResponse> {

        StringBuilder sb;
        ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {

            dialog = ProgressDialogFragment.newInstance(null, getString(R.string.saving));
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "savingDialog");

            sb = new StringBuilder();

            // Builds one "code,stem,diameter,height,age;" entry per row in mHolders order. For
            // example, two rows give "c1,12,20,15,40;c2,8,18,14,35;" with a trailing ';', which
            // setEditedData reads back as two entries.
            for (int i = 0; i < mHolders.size(); i++) {
                sb.append(mSpinnerAdapterList.get(i).getItemByPosition(mHolders.get(i).treeSpecie.getSelectedItemPosition())
                        .getCode());
                sb.append(",");
                sb.append(mHolders.get(i).stemCount.getText());
                sb.append(",");
                sb.append(mHolders.get(i).meanDiameter.getText());
                sb.append(",");
                sb.append(mHolders.get(i).meanHeight.getText());
                sb.append(",");
                sb.append(mHolders.get(i).treeAge.getText());
                sb.append(";");
            }
        }

        @Override
        protected LogicResponse doInBackground(Void... params) {

            // The timestamp and tree string are set on the shared plot object, which is then
            // inserted or updated as a whole.
            mSamplePlot.setTimestamp(new DateFormat().getTimestamp());
            mSamplePlot.setTreeData(sb.toString());

            MobileTaskSamplePlotLogic mobileTaskSamplePlotLogic = new MobileTaskSamplePlotLogic();

            LogicResponse result = null;

            // With rows, "add" inserts and anything else updates. With no rows, an existing plot
            // is deleted and a new one is not stored, and in both cases result stays null.
            if (mHolders.size() > 0) {
                if (getActivity().getIntent().getExtras().getString("type").equals("add")) {
                    result = mobileTaskSamplePlotLogic.insert(mSamplePlot);
                }
                else {
                    result = mobileTaskSamplePlotLogic.update(mSamplePlot);
                }
            }
            else {
                if (!getActivity().getIntent().getExtras().getString("type").equals("add")) {
                    mobileTaskSamplePlotLogic.delete(mSamplePlot);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(LogicResponse result) {

            // The progress dialog is closed before the outcome is reported.
            if (dialog.getShowsDialog()) {
                dialog.dismiss();
            }

            try {
                if (result.isSucceeded()) {
                    Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
                    ((SamplePlotActivity) getActivity()).returnResult(true);
                }
                else {
                    Toast.makeText(getActivity(), R.string.saveFailed, Toast.LENGTH_SHORT).show();
                    ((SamplePlotActivity) getActivity()).returnResult(false);
                }
            } catch (NullPointerException e) {
                // Reached when result is null, i.e. when there were no rows, so the activity
                // receives false along with this toast.
                Toast.makeText(getActivity(), R.string.deleteSelected, Toast.LENGTH_SHORT).show();
                ((SamplePlotActivity) getActivity()).returnResult(false);
            }
        }
    }

    /**
     * Fetches one GPS fix in the background and stores it on mSamplePlot; without GPS it returns
     * null and a failure toast is shown.
     */
    private class GetLocationTask extends AsyncTask<Integer, Location, Location> {

        GpsConnection connection;

        @Override
        protected void onPreExecute() {

            // The connection is created on the UI thread, and the progress layout is shown only
            // when GPS is enabled.
            connection = new GpsConnection(getActivity());

            if (connection.isGpsEnabled()) {
                mProgressLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Location doInBackground(Integer... params) {

            if (connection.isGpsEnabled()) {
                // Blocks the background thread for up to the given limit of 30; a null return
                // means no fix.
                return connection.getLocationByTime(30);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Location result) {

            try {
                if (result != null) {
                    // Full-precision values are stored as strings, while the screen shows them
                    // rounded to four decimals.
                    mSamplePlot.setLon(String.valueOf(result.getLongitude()));
                    mSamplePlot.setLat(String.valueOf(result.getLatitude()));
                    mCoordinates.setText(getText(R.string.coordinates)
                            + ":\n"
                            + getText(R.string.lon)
                            + ": "
                            + String.format("%.4f", result.getLongitude())
                            + "\n"
                            + getText(R.string.lat)
                            + ": "
                            + String.format("%.4f", result.getLatitude()));
                }
                else {
                    Log.d(TAG, "Location is null");
                    Toast.makeText(getActivity(), R.string.gpsConnectionFailed, Toast.LENGTH_SHORT).show();
                }

                // Hidden whether or not a fix was found; a NullPointerException earlier in this
                // block skips this line and leaves it as it was.
                mProgressLayout.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }
}
