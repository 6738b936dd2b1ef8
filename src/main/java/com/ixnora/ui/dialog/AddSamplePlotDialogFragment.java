package com.ixnora.ui.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnora.common.Item;
import com.ixnora.ui.R;
import com.ixnora.ui.adapter.CustomSpinnerAdapter;
import com.ixnora.ui.view.CustomSpinner;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 *
 * Dialog that shows Sample plot info fields: {@link com.ixnora.ui.view.CustomSpinner},
 * {@link android.widget.EditText}'s
 *
 */

public class AddSamplePlotDialogFragment
        extends DialogFragment {

    View mView;
    ArrayList<Item> mTreeTypes;
    OnCloseAddSamplePlotDialogListener mCallback;

    public static AddSamplePlotDialogFragment newInstance() {
        return new AddSamplePlotDialogFragment();
    }

    public AddSamplePlotDialogFragment() {
        mTreeTypes = new ArrayList<>();
    }

    /**
     * Call back - when save button is clicked from main form.
     * It is used in main form.
     *
     */
    public interface OnCloseAddSamplePlotDialogListener {
        void onCloseAddSamplePlotDialog(String sampleData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. checkRequired casts this root to RelativeLayout, so the
        // layout's root must stay a RelativeLayout.
        mView = inflater.inflate(R.layout.sample_plot_add_data, null);

        // Tree types must be read before the spinner adapter is filled below.
        fillTreeTypes();

        final EditText stemCount = (EditText) mView.findViewById(R.id.add_stem_count);
        final EditText meanDiameter = (EditText) mView.findViewById(R.id.add_mean_diameter);
        final EditText meanHeight = (EditText) mView.findViewById(R.id.add_mean_height);
        final EditText treeAge = (EditText) mView.findViewById(R.id.add_tree_age);
        final CustomSpinner treeSpecie = (CustomSpinner) mView.findViewById(R.id.add_tree_specie);
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout.form_menu_item_template);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (Item treeType : mTreeTypes) {
            adapter.addItem(treeType);
        }

        treeSpecie.setAdapter(adapter);
        treeSpecie.setPrompt(getString(R.string.selectTreeSpecie));

        Button okButton = (Button) mView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a species to choose (no tree types read) the record is not made.
                if (checkRequired() && treeSpecie.getSelectedView() != null) {
                    StringBuilder sampleData = new StringBuilder();
                    // One record is "code,stemCount,meanDiameter,meanHeight,treeAge;". For
                    // example, code 2 with fields 120, 18, 16 and 45 gives "2,120,18,16,45;". The
                    // code comes from the selected row's R.id.code tag.
                    sampleData.append(((TextView) treeSpecie.getSelectedView()).getTag(R.id.code))
                            .append(",")
                            .append(stemCount.getText())
                            .append(",")
                            .append(meanDiameter.getText())
                            .append(",")
                            .append(meanHeight.getText())
                            .append(",")
                            .append(treeAge.getText())
                            .append(";");
                    mCallback.onCloseAddSamplePlotDialog(sampleData.toString());
                    // The listener gets the record before the dialog closes.
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.fillRequiredFields),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity implements the interface for getting info from the dialog.
        try {
            // The host activity must implement the listener. Otherwise attaching fails with a
            // ClassCastException that names the activity.
            mCallback = (OnCloseAddSamplePlotDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCloseAddSamplePlotDialogListener");
        }
    }

    /**
     * Check if required fields are filled and permutate labels color depending on
     * empty/no empty text in their corresponding text fields.
     * @return - true if is filled and false otherwise
     */
    private boolean checkRequired() {
        boolean success = true;
        Resources resources = getResources();
        RelativeLayout layout = (RelativeLayout) mView;

        // Layout rule: each EditText is a direct child of the root, and the child just before it
        // is its label TextView, which is recolored.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) {
                // Whitespace-only input counts as empty. Its label turns red; a filled field's
                // label turns black.
                if (((EditText) layout.getChildAt(i)).getText().toString().trim().equals("")) {
                    ((TextView) layout.getChildAt(i-1)).setTextColor(resources.getColor(R.color.Red));
                    success = false;
                } else
                    ((TextView) layout.getChildAt(i-1)).setTextColor(resources.getColor(R.color.Black));
            }
        }
        return success;
    }

    /**
     * Open file and fill the {@link #mTreeTypes} each line of the file is parsed.
     * Text before ';' (semi colon) is stored as a tag for tree type name that comes
     * after. Then a new {@link com.ixnora.common.Item} object is made with the
     * instances of tag and name, and added to the list.
     */
    private void fillTreeTypes() {
        try {
            FileInputStream fis = getActivity().openFileInput("tree_types");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;

            // Each line is split at its first ';'. For example, "a;b;c" gives tag "a" and name
            // "b;c".
            while((line = reader.readLine()) != null) {
                int index = line.indexOf(";");
                mTreeTypes.add(new Item(line.substring(0, index), line.substring(index + 1)));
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
}
