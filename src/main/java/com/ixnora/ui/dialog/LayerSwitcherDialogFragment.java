/*
 * Lets the user pick one map layer from a single-choice list and toggle an estate bounds checkbox,
 * then reports both to a map fragment. newInstance stores the starting layer and checkbox state in
 * the arguments. onAttach finds the callback fragment, onCreate builds the view and its listeners
 * from those arguments, and onCreateDialog wraps that view in an AlertDialog. Because onAttach and
 * onCreate run before onCreateDialog, the callback and root view are ready when the dialog is
 * built.
 */
package com.ixnora.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixnora.ui.R;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.MapActivity;
import com.ixnora.ui.fragment.MapFragment;

/**
 * Fragment that displays dialog with a list of map layers.
 * The map fragment of the calling activity implements the callback, which changes
 * the map layer and displays estate bounds if it is checked or not.
 * {@link LayerSwitcherCallback#onLayerChanged(int, boolean)}.
 *
 */

public class LayerSwitcherDialogFragment
        extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    public static final String CURRENT_MAP_POSITION = "currentMapPosition";
    public static final String ESTATE_BOUNDS_STATE = "estateBoundsState";

    View mRootView;
    ListView mMapList;
    CheckBox estateBounds;
    Intent mIntent;
    LayerSwitcherCallback mCallback;

    /**
     * position is an index into the mapLayersList string array and selects the checked row.
     */
    public static LayerSwitcherDialogFragment newInstance(int position, boolean isChecked) {
        LayerSwitcherDialogFragment dialog = new LayerSwitcherDialogFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENT_MAP_POSITION, position);
        args.putBoolean(ESTATE_BOUNDS_STATE, isChecked);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Inflate view add listeners to it
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // arguments could be null if the dialog was not created through newInstance
        boolean isChecked = false;
        int position = 0;

        if (getArguments() != null) {
            position = getArguments().getInt(CURRENT_MAP_POSITION);
            isChecked = getArguments().getBoolean(ESTATE_BOUNDS_STATE);
        }

        // The view is built here instead of in onCreateView so that onCreateDialog can set it as
        // the AlertDialog's content.
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.layer_switcher_dialog, null);
        mIntent = getActivity().getIntent();
        mMapList = (ListView) mRootView.findViewById(R.id.map_list);
        mMapList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        estateBounds = (CheckBox) mRootView.findViewById(R.id.estate_bounds);
        estateBounds.setChecked(isChecked);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.mapLayersList));
        mMapList.setAdapter(adapter);
        mMapList.setItemChecked(position, true);

        // The checkbox is hidden while the first layer, index 0, is checked, both at start and on
        // every later click.
        if (mMapList.getCheckedItemPosition() == 0)
            estateBounds.setVisibility(View.INVISIBLE);

        mMapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    estateBounds.setVisibility(View.INVISIBLE);
                else
                    estateBounds.setVisibility(View.VISIBLE);
            }
        });

        Button okButton = (Button) mRootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox value is passed even when the checkbox is hidden because layer 0 is
                // selected.
                dismiss();
                mCallback.onLayerChanged(mMapList.getCheckedItemPosition(),
                        estateBounds.isChecked());
            }
        });
    }

    /**
     * To intercept current Fragment or Activity that calls current Dialog.
     *
     * @param activity    - current context of the fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must be an AppCompatActivity. In a MapActivity the callback is the fragment
        // with id map_fragment, otherwise the one tagged MainActivity.CURRENT_FRAGMENT_TAG. Either
        // must be a MapFragment or the cast throws ClassCastException, and a missing fragment
        // leaves the callback null.
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        if (activity instanceof MapActivity)
            mCallback = (MapFragment) fm.findFragmentById(R.id.map_fragment);
        else
            mCallback = (MapFragment) fm.findFragmentByTag(MainActivity.CURRENT_FRAGMENT_TAG);
    }

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the alert_dialog style with the view made in onCreate. No title or buttons are set
        // here, since the OK button is part of the inflated layout.
        AlertDialog.Builder alertDialogCompat = new AlertDialog
                .Builder(getActivity(), R.style.alert_dialog);
        alertDialogCompat.setView(mRootView);
        return alertDialogCompat.create();
    }

    /**
     * Call back - when dialog is closed from 'Ok button'.
     *
     */
    public interface LayerSwitcherCallback {
        /**
         * layerId is the checked list position, and showEstateBound is the checkbox state.
         */
        void onLayerChanged(int layerId, boolean showEstateBound);
    }
}
