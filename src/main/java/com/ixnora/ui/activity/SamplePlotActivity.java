/*
 * Hosts the sample plot editor fragment from its layout and passes text returned by the
 * add-sample-plot dialog to that fragment. The back key is handed to the fragment's onExit, and
 * returnResult sets RESULT_OK or RESULT_CANCELED before finishing.
 */
package com.ixnora.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixnora.ui.R;
import com.ixnora.ui.dialog.AddSamplePlotDialogFragment;
import com.ixnora.ui.fragment.SamplePlotEditorFragment;
import com.ixnora.ui.view.BaseView;

public class SamplePlotActivity extends BaseView implements
		AddSamplePlotDialogFragment.OnCloseAddSamplePlotDialogListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sample_plot_activity);
		initToolbar();
	}

	public void returnResult(boolean success)
	{
		Intent returnIntent = new Intent();
		if (success)
		{
			setResult(RESULT_OK, returnIntent);
		}
		else
		{
			setResult(RESULT_CANCELED, returnIntent);
		}
		finish();
	}

	@Override
	public void onCloseAddSamplePlotDialog(String data)
	{
		// If the fragment is not found, the dialog's data is dropped.
		SamplePlotEditorFragment frag = (SamplePlotEditorFragment) getSupportFragmentManager()
				.findFragmentById(R.id.sample_plot_fragment);
		if (frag != null)
		{
			frag.setEditedData(data);
		}
	}
	/**
	 * super is not called, so the back key closes the activity only through what onExit does.
	 */
	@Override
	public void onBackPressed()
	{
		SamplePlotEditorFragment spef = (SamplePlotEditorFragment) getSupportFragmentManager()
				.findFragmentById(R.id.sample_plot_fragment);
		if (spef != null)
		{
			spef.onExit();
		}
	}
}
