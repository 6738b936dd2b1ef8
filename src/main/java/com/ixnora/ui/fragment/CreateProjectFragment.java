/*
 * Form for a new project with name and code fields, where required fields get a star in their
 * hint. Saving runs in the background. The project is uploaded when a network is available and the
 * returned id is stored on it, then it is inserted locally either way. Success finishes the
 * activity with RESULT_OK, and failure shows a retry toast.
 */
package com.ixnora.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixnora.common.LogicResponse;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.logic.MobileProjectLogic;
import com.ixnora.model.MobileProject;
import com.ixnora.ui.R;
import com.ixnora.ui.dialog.ProgressDialogFragment;

public class CreateProjectFragment extends BaseFragment{

    EditText mProjectName;
    EditText mProjectCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // Needed so that onCreateOptionsMenu is called and the save action appears.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_create_project, viewGroup, false);
        LinearLayout fragmentLayout = (LinearLayout) v.findViewById(R.id.new_project_layout);

        initViews(v);
        setRequiredMarks(fragmentLayout);

        return v;
    }

    private void initViews(View v){
        mProjectName = (EditText)v.findViewById(R.id.new_project_name);
        mProjectCode = (EditText)v.findViewById(R.id.new_project_code);
    }

    /** Set required field marks to form components */
    private void setRequiredMarks(ViewGroup vg){

        // Only direct children are checked, so a TextInputLayout nested inside another group is
        // not marked.
        for(int i = 0; i < vg.getChildCount(); i++){
            View component = vg.getChildAt(i);
            if(component instanceof TextInputLayout){
                setTextInputMark((TextInputLayout) component);
            }
        }
    }

    private void setTextInputMark(TextInputLayout textInputLayout){
        CharSequence hint = textInputLayout.getHint();

        if(hint != null){
            // For example, the hint "Name" becomes "* Name". Fields without a hint are left
            // unchanged.
            String newHint = "*" + " " + hint.toString();
            textInputLayout.setHint(newHint);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_save:
                // Each tap creates and runs a new task, so every press starts another save.
                new SendAndSaveProject().execute();
                return true;

            case android.R.id.home:
                // Home closes the activity without saving or setting a result.
                getActivity().finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The progress dialog is shown on the UI thread before, and dismissed after, the upload and
     * insert that run in doInBackground.
     */
    class SendAndSaveProject extends AsyncTask<Void, Void, LogicResponse> {

        ProgressDialogFragment dialog;
        MobileProjectLogic projectLogic = new MobileProjectLogic();

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogFragment.newInstance(null, getString(R.string.saving));
            // Not cancelable, so the user cannot leave the form in the middle of a save.
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "savingDialog");
        }

        @Override
        protected LogicResponse doInBackground(Void... params) {

            MobileProject project = getProjectFromFields();
            // Offline the id is "", so the project is still inserted locally with an empty id.
            project.setProjectId(uploadProject(project));
            // The upload comes first so that the id it returns is part of the locally inserted
            // record.
            return projectLogic.insert(project);
        }

        private MobileProject getProjectFromFields(){
            MobileProject project = new MobileProject();
            project.setName(mProjectName.getText().toString());
            project.setCode(mProjectCode.getText().toString());
            return project;
        }

        private String uploadProject(MobileProject project){
            if(ConnectionUtils.haveNetworkConnection(getActivity())){
                return projectLogic.upload(project);
            }
            return "";
        }

        @Override
        protected void onPostExecute(LogicResponse logicResponse) {
            if(dialog.getShowsDialog()){
                dialog.dismiss();
            }
            if(logicResponse.isSucceeded()){
                String message = getString(R.string.saved);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the calling screen that a project was added.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            else{
                String message = getString(R.string.error) + ". " + getString(R.string.pleaseTryAgain);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

        }
    }
}
