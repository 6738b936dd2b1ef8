/*
 * Drives a screen for filling in and saving one mobile task's work fields. On creation it reads
 * the task and work sort ids from the activity's intent, builds the field views for the task's
 * work sort, restores any unfinished saved data, and starts a background GPS lookup. The result is
 * kept in shared fields that the save step reads later. Saving, from the menu or after the
 * back-button prompt, first validates the field views with checkRequired, which also builds the
 * work-field log. Then InsertMobileTaskData writes the location, log, GPS measurements and
 * attachments as a finished data record. Shared preferences decide which extra info lines are
 * shown, and they are re-applied whenever a preference changes.
 */
package com.ixnora.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.location.Location;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.DateFormat;
import com.ixnora.common.LogicResponse;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.location.GpsConnection;
import com.ixnora.location.GpsMeasurement;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskSamplePlotLogic;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.MessageHandler;
import com.ixnora.ui.MobileTaskViewCreator;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.SamplePlotActivity;
import com.ixnora.ui.activity.WorkFieldActivity;
import com.ixnora.ui.view.CustomAlertBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkFieldFragment extends BaseFragment implements OnSharedPreferenceChangeListener {

	private static final String TAG = WorkFieldFragment.class.getSimpleName();

	private MobileTaskViewCreator mCreator = null;

	private MobileTask mMobileTask = null;

	private MobileTaskWorkSort mWorkSort = null;
	private MobileTaskData mMobileTaskData = null;
	private android.location.Location mLocation = null;
	private Long mTaskId;
	private Long mWorkSortId;
	private GpsConnection mGpsConnection;
	private static final int REQUEST_SAMPLE_PLOT = 99;

	/**
	 * Set once a location result is stored; while true, neither start-up nor the GPS button starts
	 * another lookup.
	 */
	private boolean mStartCoordinatesTaken = false;

	/**
	 * Saved as the direction text, so with the value shown here the record gets "0".
	 */
	private int mDirectionDegree = 0;
	/**
	 * Task id read from the "taskId" int extra, or taken from the loaded task when a work sort id
	 * is given; it is separate from the long row id in mTaskId.
	 */
	private int mMobileTaskId;

	private RelativeLayout mAdditionalInfoLayout;
	private RelativeLayout mProgressLayout;
	private SharedPreferences mPreferences;
	private TextView mTxtCoordinates;
	private TextView mTxtArea;
	private TextView mWorkSortTitle;

	private ImageView mGetGpsCoord;

	private GetLocationTask mGetLocationTask;
	private String mTaskType;

	private WorkFieldActivity mActivity = new WorkFieldActivity();
	private LocationProvider locationProvider;

	private WorkSortFragment mWorkSortFragment = new WorkSortFragment();

	private Activity mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, getActivity().getClass().getSimpleName());
		// Keeping the instance across configuration changes keeps the location and
		// mStartCoordinatesTaken, so a recreated view does not ask for GPS again once coordinates
		// were taken.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_work_field, container, false);

		mContext = this.getActivity();

		mCreator = new MobileTaskViewCreator(getActivity(), rootView);

		mParseStructureAsyncTask = new ParseViewStructure();

		mGpsConnection = new GpsConnection(getActivity());

		// Must run before parseWorkFields, which needs mTaskId and mWorkSortId.
		getExtras();

		mAdditionalInfoLayout = (RelativeLayout) rootView.findViewById(R.id.additional_info);
		mProgressLayout = (RelativeLayout) rootView.findViewById(R.id.task_editor_progress_layout);
		mTxtCoordinates = (TextView) rootView.findViewById(R.id.txt_coordinates);
		mTxtArea = (TextView) rootView.findViewById(R.id.txt_area);
		mWorkSortTitle = (TextView) rootView.findViewById(R.id.task_work_sort_title);
		mGetGpsCoord = (ImageView) rootView.findViewById(R.id.gps_coord);

		// Runs on the calling thread rather than through execute, and needs mWorkSortTitle and
		// mCreator, which are set above.
		mParseStructureAsyncTask.parseWorkFields();
		
		// The preferences must be set before setAdditionalInfoElements reads them, and the
		// listener keeps the info lines in step with later changes.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferences.registerOnSharedPreferenceChangeListener(this);

		setAdditionalInfoElements();
		mProgressLayout.setVisibility(View.GONE);
		// The retry button stays hidden until a lookup fails or is cancelled, and LocationProvider
		// then shows it again.
		mGetGpsCoord.setVisibility(View.GONE);

		// On a fresh screen with GPS on, a lookup starts right away; with GPS off, the user is
		// asked to open the settings instead.
		if (!mStartCoordinatesTaken && mGpsConnection.isGpsEnabled()) {
			try {
				locationProvider = new LocationProvider();
				locationProvider.execute();

			} catch (Exception e) {
				Log.d("GPS exception", e.getMessage());
			} 
		} else if (!mStartCoordinatesTaken) {
			buildGpsNotEnabledAlert();
		}

		mGetGpsCoord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("mGetGpsCoord", "get coordinates!");
				if (!mStartCoordinatesTaken) {
					if (mGpsConnection.isGpsEnabled()) {
						// A finished AsyncTask cannot be executed twice, so every retry creates a
						// new LocationProvider.
						locationProvider = null;
						locationProvider = new LocationProvider();
						locationProvider.execute();
					} else {
						buildGpsNotEnabledAlert();
					}

				}
			}
		});
		
		ImageView mSelectWorkSortButton = (ImageView) rootView.findViewById(R.id.select_work_sort_button);
		// Only work orders whose work flow is not active offer the button that swaps this screen
		// for the work sort picker.
		if (mMobileTask != null && mMobileTask.getType().equals("work_order")) {
			if (!mMobileTask.isWorkFlowActive()) {
				mSelectWorkSortButton.setVisibility(View.VISIBLE);
				mSelectWorkSortButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.disallowAddToBackStack();
						transaction.replace(R.id.task_content, new WorkSortFragment()).commit();
					}
				});
			} else {
				Log.d("WORK FLOW ", "IS ACTIVE");
				mSelectWorkSortButton.setVisibility(View.GONE);
			}
		}

		return rootView;
	}
	
	/**
	 * The OK button opens the system GPS settings, and Cancel only closes the dialog; the dialog
	 * cannot be dismissed any other way.
	 */
	private void buildGpsNotEnabledAlert() {
		CustomAlertBuilder builder = new CustomAlertBuilder(mContext);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mGpsConnection.startGpsSettingsActivity();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		builder.setMessage(getText(R.string.enableGps) + "?");

		builder.setIcon(R.drawable.action_about);

		builder.setTitle(getText(R.string.info));

		builder.setCancelable(false);

		builder.create();

		AndroidUtils.checkDialogStyles(builder.show());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_save:
				// Saving is ignored while the structure task runs; a running location lookup is
				// cancelled so that it cannot change mLocation during the save.
				if (mParseStructureAsyncTask.getStatus() != Status.RUNNING) {
					if (locationProvider != null) {
						if (locationProvider.getStatus() == Status.RUNNING) {
							locationProvider.cancel(true);
							Log.d("location provider", "is running, canceling...");
						}
					}
					// Reloads the task from storage before validation, because checkRequired reads
					// the task's mobile task id.
					getMobileTask(mTaskId);
					// checkRequired must run first, because it builds mLogWorkFields, which
					// InsertMobileTaskData appends to and saves.
					if (checkRequired((LinearLayout) getView().findViewById(R.id.mobile_task_view_container))) {
						if (mMobileTask != null) {
							new InsertMobileTaskData().execute();
						}
					} else {
						MessageHandler.showErrorDialog(getActivity(), R.string.saveFailed, R.string.requiredFieldsEmpty);
					}
				}
				return false;
			case android.R.id.home:
				// Closes the activity, then falls through to the superclass handling.
				getActivity().finish();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the quick menu as a dialog without a title, flagged with started_from_editor so it
	 * knows it came from the editor.
	 */
	private void startMenuDialog() {
		Log.d(TAG, "start menu dialog");
		if (mParseStructureAsyncTask.getStatus() != Status.RUNNING) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			TaskQuickMenuFragment menu = TaskQuickMenuFragment.newInstance(mMobileTask);
			
			Bundle args = new Bundle();
			// setup
			args.putBoolean("started_from_editor", true);
			menu.setArguments(args);
			// show
			menu.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			menu.show(fm, "quick_menu");
		}
	}
	public void setAreaText(String result) {
		mTxtArea.setText(result);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mGetLocationTask != null) {
			if (mGetLocationTask.getStatus() == Status.RUNNING) {
				mGetLocationTask.cancel(true);
			}
		}
		// Cancelling here makes LocationProvider's onCancelled reset the progress view and the
		// retry button.
		if (locationProvider != null) {
			if (locationProvider.getStatus() == Status.RUNNING) {
				Log.d("location provider", "is running, canceling...");
				locationProvider.cancel(true);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setAdditionalInfoElements();
	}

	private ParseViewStructure mParseStructureAsyncTask = null;
	private ArrayList<View> viewList;
	private StringBuilder mLogWorkFields;
	private ArrayList<String> attachmentFilenameList = new ArrayList<String>();
	private String mAttachmentFileName = null;
	private ArrayList<GpsMeasurement> mGpsMeasurementList = new ArrayList<GpsMeasurement>();

	/**
	 * Collects only the direct children of the field container, replacing viewList on each call;
	 * with no container the list is empty.
	 */
	private ArrayList<View> getAllChildViews() {
		View view = getView().findViewById(R.id.mobile_task_view_container);
		viewList = new ArrayList<>();
		if (view != null) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				viewList.add(((ViewGroup) view).getChildAt(i));
			}
		}
		return viewList;
	}

	/**
	 * The workSortId extra is read only when an "id" extra is also present; with only "id",
	 * mWorkSortId stays null and parseWorkFields falls back to the task's main work sort.
	 */
	private void getExtras() {
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null && extras.containsKey("taskId")) {
			mMobileTaskId = extras.getInt("taskId");
			Log.d("mobile task id", mMobileTaskId + "");
		} else {
			Log.d("mobile task id", "null");
		}
		if (extras != null && extras.containsKey("id") && extras.containsKey("workSortId")) {
			mTaskId = extras.getLong("id");
			mWorkSortId = extras.getLong("workSortId");
			Log.d("task id", mTaskId + "");
		}else if(extras != null && extras.containsKey("id")) {
			mTaskId = extras.getLong("id");
			Log.d("task id", mTaskId + "");
		}
	}

	/**
	 * Replaces mMobileTask with whatever the logic returns for taskId, so the new object made
	 * first is discarded.
	 */
	private void getMobileTask(Long taskId) {
		MobileTaskLogic logic = new MobileTaskLogic();
		mMobileTask = new MobileTask();
		mMobileTask = logic.get(taskId);
	}
	
	public void restoreCoordinates() {
		if(mLocation != null) {
			setupCoordinateTextFromLocation();
		}
	}
	
	/**
	 * Every preference defaults to true; the coordinate and area settings only matter while
	 * show_additional_info is on.
	 */
	private void setAdditionalInfoElements() {
		if(mPreferences.getBoolean("show_additional_info", true)) {
			mAdditionalInfoLayout.setVisibility(View.VISIBLE);
			
			if(mPreferences.getBoolean("show_coordinates", true)) {
				mTxtCoordinates.setVisibility(View.VISIBLE);
			} else {
				mTxtCoordinates.setVisibility(View.GONE);
			}
			
			if(mPreferences.getBoolean("show_area", true)) {
				mTxtArea.setVisibility(View.VISIBLE);
			} else {
				mTxtArea.setVisibility(View.GONE);
			}
		} else {
			mAdditionalInfoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same flow as the start-up lookup, but it uses GetLocationTask, which waits longer and leaves
	 * the progress view as it is when it starts.
	 */
	public void obtainLocation() {
		if (!mStartCoordinatesTaken) {
			if (mGpsConnection.isGpsEnabled()) {
				mGetLocationTask = new GetLocationTask();
				mGetLocationTask.execute();
			} else {
				CustomAlertBuilder builder = new CustomAlertBuilder(mContext);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mGpsConnection.startGpsSettingsActivity();
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

				builder.setMessage(getText(R.string.enableGps) + "?");

				builder.setIcon(R.drawable.action_about);

				builder.setTitle(getText(R.string.info));

				builder.setCancelable(false);

				builder.create();

				AndroidUtils.checkDialogStyles(builder.show());
			}
		}
	}

	/**
	 * Shows longitude then latitude with four decimals, so a longitude of 24.935421 appears as
	 * 24.9354 (the decimal separator follows the default locale). Resetting the color to black
	 * undoes the red that checkRequired sets when the location is missing.
	 */
	private void setupCoordinateTextFromLocation() {
		String mTxtCoordinatesString = getText(R.string.coordinates) + ":\n" + getText(R.string.lon) + ": "
				+ String.format("%.4f", mLocation.getLongitude()) + "\n" + getText(R.string.lat) + ": "
				+ String.format("%.4f", mLocation.getLatitude());
		mTxtCoordinates.setText(mTxtCoordinatesString);
		mTxtCoordinates.setTextColor(getResources().getColor(R.color.Black));
	}

	private class GetLocationTask extends AsyncTask<Void, Location, Location> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Location doInBackground(Void... params) {
			// Blocks the background thread for up to the given time limit and returns null when no
			// location arrives.
			return mGpsConnection.getLocationByTime(15);
		}

		@Override
		protected void onPostExecute(Location result) {
			if (result != null) {
				mLocation = result;
				Toast.makeText(mContext, R.string.locationAdded, Toast.LENGTH_SHORT).show();
				// Marks coordinates as taken, so later GPS button presses do nothing.
				mStartCoordinatesTaken = true;

				if (mProgressLayout != null) {
					mProgressLayout.setVisibility(View.GONE);
				}
				// set coordinate field
				setupCoordinateTextFromLocation();
			} else {
				Toast.makeText(mContext, R.string.gpsConnectionFailed, Toast.LENGTH_SHORT).show();
				mProgressLayout.setVisibility(View.GONE);
				mGetGpsCoord.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Loads a task by id off the main thread and builds its view; parseWorkFields is a separate,
	 * synchronous path that builds the view for a chosen or main work sort.
	 */
	private class ParseViewStructure extends AsyncTask<Long, Void, MobileTask> {

		MobileTaskLogic mobileTaskLogic = new MobileTaskLogic();

		@Override
		protected MobileTask doInBackground(Long... params) {
			// A null or zero id yields null, and onPostExecute then builds nothing.
			if (params[0] != null) {
				if (params[0] != 0) {
					Long id = params[0];
					mMobileTask = mobileTaskLogic.get(id);
					return mMobileTask;
				} else {
					return null;
				}
			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(MobileTask mobileTask) {
			if (mobileTask != null) {
				mCreator.createMobileTaskView(mobileTask);
				restorePreviousData();
			}
		}
		
		private void getWorkSort(Long workSortId) {
			MobileTaskWorkSortLogic logic = new MobileTaskWorkSortLogic();
			mWorkSort = new MobileTaskWorkSort();
			mWorkSort = logic.get(workSortId);
		}

		/**
		 * Queries work fields by example, using only the work sort's code as the filter.
		 */
		private ArrayList<MobileTaskWorkField> getWorkLogList(MobileTaskWorkSort workFieldSort) {
			MobileTaskWorkFieldLogic logic = new MobileTaskWorkFieldLogic();

			MobileTaskWorkField workField = new MobileTaskWorkField();
			workField.setWorkSortCode(workFieldSort.getCode());
			return (ArrayList<MobileTaskWorkField>) logic.list(workField, null);
		}
		
		public void parseWorkFields() {
			if(mWorkSortId != null) {
				getMobileTask(mTaskId);
				mMobileTaskId = mMobileTask.getMobileTaskId();
				getWorkSort(mWorkSortId);
				
				mWorkSortTitle.setText(mWorkSort.getName());
				
				// A non-null work field list picks the two-argument view builder; otherwise the
				// builder is called with the extra true flag.
				if(getWorkLogList(mWorkSort) != null) {
					mCreator.createMobileTaskView(mMobileTask, mWorkSort);
				} else {
					mCreator.createMobileTaskView(mMobileTask, mWorkSort, true);
				}
				
			} else { // no work sort given, use the task's main work sort
				getMobileTask(mTaskId);
				MobileTaskWorkSortLogic mobileTaskWorkSortLogic = new MobileTaskWorkSortLogic();
				// Lists every work sort and keeps those that belong to this task and are marked
				// main. If several match, each one builds a view and the title ends with the last
				// one's name.
				List<MobileTaskWorkSort> workSortsArray = mobileTaskWorkSortLogic.list(null, null);
				// get all work sorts
				for (MobileTaskWorkSort item : workSortsArray) {
					if(item.getMobileTaskId() != null && mMobileTask.getMobileTaskId().equals(item.getMobileTaskId())) {
						if(item.isMainWorkSort() != null && item.isMainWorkSort()) {
							mWorkSortTitle.setText(item.getName());
							mCreator.createMobileTaskView(mMobileTask, item, true);
						}
					}
				}
			}
			
		}
	}

	private class InsertMobileTaskData extends AsyncTask<Void, Void, LogicResponse> {

		boolean updateData = false;

		LinearLayout mFooter;
		private String noticeText;

		/**
		 * Runs on the main thread before the save, so restorePreviousData can set mMobileTaskData
		 * to the first unfinished record. The save then updates that record instead of inserting a
		 * new one.
		 */
		@Override
		protected void onPreExecute() {
			restorePreviousData();

			mFooter = (LinearLayout) getActivity().findViewById(R.id.mobile_task_footer);

			EditText mNotice = (EditText) mFooter.findViewById(R.id.notice);

			// The footer note is read here because views may only be touched on the main thread,
			// not in doInBackground.
			noticeText = mNotice.getText().toString();
		}

		@Override
		protected LogicResponse doInBackground(Void... params) {

			MobileTaskDataLogic logic = new MobileTaskDataLogic();

			if (mMobileTaskData != null) {
				updateData = true;
			} else {
				mMobileTaskData = new MobileTaskData();
			}

			mMobileTaskData.setMobileTaskId(mMobileTask.getMobileTaskId());

			if (mLocation != null) {
				// The %.6f format follows the default locale, so a locale with a decimal comma
				// gives "60,123456". That is rewritten to "60.123456" for both coordinates, while
				// altitude and accuracy keep the locale format.
				String lat = String.format("%.6f", mLocation.getLatitude());
				String lon = String.format("%.6f", mLocation.getLongitude());
				if (lat.contains(",")) {
					lat = lat.replaceAll(",", ".");
					lon = lon.replaceAll(",", ".");
				}
				mMobileTaskData.setLat(lat);
				mMobileTaskData.setLon(lon);
				mMobileTaskData.setAlt(String.format("%.1f", mLocation.getAltitude()));
				mMobileTaskData.setAccuracy(String.format("%.1f", mLocation.getAccuracy()));
			}
			mMobileTaskData.setDirection("" + mDirectionDegree);

			mMobileTaskData.setEndTimestamp(new DateFormat().getTimestamp());

			mMobileTaskData.setNotice(noticeText);

			String workSortTag = getString(R.string.workSort);

			if (mWorkSort != null) {
				// Adds a log entry "9999,CODE:label;" for the work sort, where CODE is the sort's
				// code and label is the localized work sort text, after the field entries from
				// checkRequired.
				mLogWorkFields.append("9999," + mWorkSort.getCode().concat(":" + workSortTag) + ";"); 
			} else {
				// log the task's main work sorts
				MobileTaskWorkSortLogic mobileTaskWorkSortLogic = new MobileTaskWorkSortLogic();
				MobileTaskWorkSort workSort = new MobileTaskWorkSort();
				workSort.setMobileTaskId(mMobileTask.getMobileTaskId());
				// Without a chosen work sort, every main work sort of the task is logged in the
				// same format.
				List<MobileTaskWorkSort> workSortsArray = mobileTaskWorkSortLogic.list(workSort, null);
				for (MobileTaskWorkSort item : workSortsArray) {
					if(item.isMainWorkSort() != null) {
						if(item.isMainWorkSort()) {
							mLogWorkFields.append("9999," + item.getCode().concat(":" + workSortTag) + ";");
						}
					}
				}
			}

			Log.d("Log work field data", mLogWorkFields.toString());

			mMobileTaskData.setLogWorkFields(mLogWorkFields.toString());

			StringBuilder gpsMeasurements = new StringBuilder();
			for (GpsMeasurement measurement : mGpsMeasurementList) {
				// Each measurement becomes "type,result,coordinates,endTimestamp;", the layout
				// that restorePreviousData parses back.
				gpsMeasurements.append(measurement.getType()).append(",").append(measurement.getResult()).append(",").append(measurement.getCoordinates()).append(",").append(measurement.getEndTimestamp()).append(";");
			}

			mMobileTaskData.setGpsMeasurements(gpsMeasurements.toString());

			StringBuilder fileAttachments = new StringBuilder();
			for (String fileName : attachmentFilenameList) {
				fileAttachments.append(fileName).append(";");
			}
			mMobileTaskData.setFileAttachments(fileAttachments.toString());

			mMobileTaskData.setFinished(true);

			MobileTaskLogic mobileTaskLogic = new MobileTaskLogic();
			// The task row is marked as not started and saved before the data record, so this
			// update happens even if the data write fails.
			mMobileTask.setStarted(false);
			mobileTaskLogic.update(mMobileTask);


			if (updateData) {
				return logic.update(mMobileTaskData);
			} else {
				return logic.insert(mMobileTaskData);
			}
		}

		@Override
		protected void onPostExecute(LogicResponse response) {
			// Only a successful write closes the activity; on failure the user stays on the screen
			// with the entered values.
			if (response.isSucceeded()) {
				Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
				Log.i("SAVING", "TASK DATA");
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), R.string.saveFailed, Toast.LENGTH_SHORT).show();
			}
		}

	}

	private void restorePreviousData() {
		MobileTaskDataLogic mobileTaskDataLogic;
		 try {
		 mobileTaskDataLogic = new MobileTaskDataLogic();
		 MobileTaskData mMobileTaskDataTemp = new MobileTaskData();
		 mMobileTaskDataTemp.setMobileTaskId(mMobileTask.getMobileTaskId());
		 ArrayList<MobileTaskData> mobileDataList = new
		 ArrayList<MobileTaskData>(mobileTaskDataLogic.list(mMobileTaskDataTemp, null));
		 // Any exception while reading or parsing is printed and ends the restore, and values
		 // already restored stay in place.
		 if (!mobileDataList.isEmpty()) {
		 // restore only the first unfinished data entry
		 for (MobileTaskData item : mobileDataList) {
		 if (!item.getFinished()) {
		 if (item.getFileAttachments() != null) {
         attachmentFilenameList = new ArrayList<String>(Arrays.asList(item.getFileAttachments().split(";")));
         }

		 if (item.getGpsMeasurements() != null) {
		 ArrayList<String> gpsMeasurements;
		 gpsMeasurements = new ArrayList<String>(Arrays.asList(item.getGpsMeasurements().split(";")));
		 mGpsMeasurementList.clear();

         for (String measurement : gpsMeasurements) {
         // A stored entry has the form "type,result,coords...,timestamp", and the coordinates may
         // contain commas themselves. For "area,1.5,60.1,24.9,1700" the loop joins parts 2 and 3
         // into "60.1,24.9", and the last part is the timestamp.
         String[] tempArray = measurement.split(",");
         
         StringBuilder coords = new StringBuilder();
         
         for (int i = 2; i < tempArray.length - 1; i++) {
         coords.append(tempArray[i]);
         if (i != tempArray.length - 2) {
         coords.append(",");
         }
         }
         
         GpsMeasurement measurementObject = new GpsMeasurement(tempArray[0], Double.parseDouble(tempArray[1]), coords.toString(), Long.parseLong(tempArray[tempArray.length - 1]));

         mGpsMeasurementList.add(measurementObject);
         }

         // Lists each restored result, followed by the area unit label, under the area heading.
         if (!mGpsMeasurementList.isEmpty()) {
         StringBuilder sb = new StringBuilder();
         sb.append(getText(R.string.area));
         sb.append(":\n");
         for (GpsMeasurement gpsMeasurement : mGpsMeasurementList) {
         sb.append(gpsMeasurement.getResult()).append(SystemOfMeasurements.getAreaLabel(getContext())).append("\n");
         }
         mTxtArea.setText(sb.toString());
         }

		 }

		 // Keeping the unfinished record makes the next save update it instead of inserting a new
		 // one.
		 mMobileTaskData = item;
		 return;

		 }

         }
         } else {
         Log.i(TAG, "mobiledata is empty");
         }

		 } catch (Exception e) {
         e.printStackTrace();
         }
		
	}


	/**
	 * Needs mMobileTaskData to be set, because its id selects the sample plots. The layout is
	 * rebuilt from scratch, and plots are numbered from 1 in list order.
	 */
	public void addSamplePlotLayout() {
		final MobileTaskSamplePlotLogic samplePlotLogic = new MobileTaskSamplePlotLogic();
		MobileTaskSamplePlot query = new MobileTaskSamplePlot();
		query.setMobileTaskDataId(mMobileTaskData.getId());
		List<MobileTaskSamplePlot> samplePlots = samplePlotLogic.list(query, null);

		final LinearLayout showSamplePlotLayout = (LinearLayout) getActivity().findViewById(R.id.show_sample_plot_layout);
			showSamplePlotLayout.removeAllViews();
		int samplePlotNumber = 1;

		for (MobileTaskSamplePlot samplePlot : samplePlots) {
			// The tree count shown is the number of ";"-separated parts, so a value "a;b;c" counts
			// as 3.
			String treeData[] = samplePlot.getTreeData().split(";");
			final RelativeLayout showSamplePlot = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.sample_plot_item, showSamplePlotLayout, false);
			// The plot id is stored as the row's tag; the delete and edit buttons read it back
			// through their parent view.
			showSamplePlot.setTag(samplePlot.getId());
			TextView samplePlotName = (TextView) showSamplePlot.findViewById(R.id.sample_plot_name);
			TextView samplePlotData = (TextView) showSamplePlot.findViewById(R.id.sample_plot_data);
			TextView samplePlotDate = (TextView) showSamplePlot.findViewById(R.id.sample_plot_date);

			String mName = samplePlotName.getText() + ": " + String.valueOf(samplePlotNumber);
			samplePlotName.setText(mName);

			String mCount = samplePlotData.getText() + ": " + String.valueOf(treeData.length);
			samplePlotData.setText(mCount);

			// Shows only the timestamp text before the first "T", so a timestamp without a "T"
			// makes substring throw.
			String tmpDate = samplePlot.getTimestamp().substring(0, samplePlot.getTimestamp().indexOf("T"));

			String mDate = samplePlotDate.getText() + ": " + tmpDate;
			samplePlotDate.setText(mDate);

			final ImageView deleteSamplePlot = (ImageView) showSamplePlot.findViewById(R.id.delete_sample_plot);
			deleteSamplePlot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final View parent = (View) v.getParent();

					AndroidUtils.setSelectedLanguage(getActivity());

					CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The plot is looked up by the row's tag, then the row is removed from
							// the layout and the record deleted.
							MobileTaskSamplePlot samplePlot = samplePlotLogic.get((Long) parent.getTag());
							// remove removed plot from layout
							ViewManager parentLayout = (ViewManager) parent.getParent();
								parentLayout.removeView(parent);
								samplePlotLogic.delete(samplePlot);

						}
					});

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});

					String message = getText(R.string.remove) + "?";
					builder.setMessage(message);

					builder.setIcon(R.drawable.ic_action_discard);

					builder.setTitle(getText(R.string.info));

					builder.setCancelable(false);

					builder.create();

					AndroidUtils.checkDialogStyles(builder.show());

				}
			});

			final ImageView editSamplePlot = (ImageView) showSamplePlot.findViewById(R.id.edit_sample_plot);
			editSamplePlot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final View parent = (View) v.getParent();
					Intent intent = new Intent(getContext(), SamplePlotActivity.class);
					intent.putExtra("type", "edit");
					intent.putExtra("samplePlotId", (Long) parent.getTag());
					// Opens the plot editor in edit mode; the request code identifies its result
					// when it returns.
					startActivityForResult(intent, REQUEST_SAMPLE_PLOT);
				}
			});

			showSamplePlotLayout.addView(showSamplePlot);
			samplePlotNumber++;
		}

	}
	
	
	/**
	 * Checks every tagged field in the layout and, as a side effect, rebuilds mLogWorkFields from
	 * scratch. A required field that is left empty turns its label red; the label is taken from
	 * the child just before the field, so each field must follow its label layout. It returns
	 * false if anything required is missing.
	 */
	private boolean checkRequired(LinearLayout layout) {

		mLogWorkFields = new StringBuilder();
		int childCount = layout.getChildCount();
		boolean requiredOk = true;

		// these task types need coordinates
		if (mMobileTask.getMobileTaskId() == 3 || mMobileTask.getMobileTaskId() == 4) {
			if (mLocation == null) {
				mTxtCoordinates.setTextColor(getResources().getColor(R.color.Red));
				requiredOk = false;

			} else {
				mTxtCoordinates.setTextColor(getResources().getColor(R.color.Black));
			}
		}

		for (int i = 0; i < childCount; i++) {
			View view = layout.getChildAt(i);
			if ((String) view.getTag(R.id.code) != null) {
				if (view instanceof Spinner) {
					Spinner s = (Spinner) view;
					TextView mCodedValue = (TextView) s.getSelectedView();
					String selectedCodedValue = (String) mCodedValue.getTag(R.id.code);
					// A spinner whose selected item has no code tag counts as empty. Non-required
					// fields are still logged, with an empty code.
					if (selectedCodedValue == null && view.getTag(R.id.required).equals("true")) {
						LinearLayout currentLayout = (LinearLayout) layout.getChildAt(i - 1);
						TextView label = (TextView) currentLayout.findViewById(R.id.label);
						label.setTextColor(getActivity().getResources().getColor(R.color.Red));
						requiredOk = false;
					} else {
						// Logs "target,code,text;", for example "5,A1,Pine;".
						mLogWorkFields.append(view.getTag(R.id.target)).append(",").append(selectedCodedValue == null ? "" : selectedCodedValue).append(",").append(mCodedValue.getText()).append(";");
					}
				} else if (view instanceof EditText) {
					EditText mEditText = (EditText) view;
					String valueText = mEditText.getText().toString();
					if (mEditText.getText().length() == 0 && view.getTag(R.id.required).equals("true")) {
						LinearLayout currentLayout = (LinearLayout) layout.getChildAt(i - 1);
						TextView label = (TextView) currentLayout.findViewById(R.id.label);
						label.setTextColor(getActivity().getResources().getColor(R.color.Red));
						requiredOk = false;
					} else {
						// Logs "target,value;", so an empty optional field gives "target,;".
						mLogWorkFields.append(view.getTag(R.id.target)).append(",").append(valueText).append(";");
					}
				}
			}
		}
		return requiredOk;
	}

	/**
	 * Asks about unsaved data only while the structure task is not running. OK validates and
	 * saves, and Cancel closes the activity without saving. A running or queued location lookup is
	 * cancelled in either case.
	 */
	public void onBackPressed() {
		if (mParseStructureAsyncTask.getStatus() != Status.RUNNING) {
			AndroidUtils.setSelectedLanguage(getActivity());

			CustomAlertBuilder builder = new CustomAlertBuilder(mContext);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					if (checkRequired((LinearLayout) getView().findViewById(R.id.mobile_task_view_container))) {
						if (mMobileTask != null) {
							new InsertMobileTaskData().execute();
						}
					} else {
						Toast.makeText(getActivity(), R.string.saveFailed, Toast.LENGTH_SHORT).show();
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getActivity().finish();
				}
			});

			builder.setMessage(getText(R.string.saveUnsavedData));

			builder.setIcon(R.drawable.content_save);

			builder.setTitle(getText(R.string.unsavedData));

			builder.setCancelable(false);

			builder.create();

			AndroidUtils.checkDialogStyles(builder.show());
		}

		if (locationProvider != null) {
			if (locationProvider.getStatus() == Status.RUNNING || locationProvider.getStatus() == Status.PENDING) {
				Log.d("location provider", "is running, canceling...");
				locationProvider.cancel(true);
			}
		}
	}

	private class LocationProvider extends AsyncTask<Void, Location, Location> {
		/**
		 * Uses its own GpsConnection built from the current activity, separate from
		 * mGpsConnection.
		 */
		GpsConnection gpsConnection = new GpsConnection(getActivity());

		Location l = null;

		@Override
		protected void onPreExecute() {
			mProgressLayout.setVisibility(View.VISIBLE);
			mGetGpsCoord.setVisibility(View.GONE);
			// Cleared during the lookup and set again only when a location arrives, so the GPS
			// button works again after a failure.
			mStartCoordinatesTaken = false;
		}

		@Override
		protected Location doInBackground(Void... params) {
			if (gpsConnection.isGpsEnabled()) {
				try {
					l = gpsConnection.getLocationByTime(10);
				} catch (Exception e) {
					Log.d("GPS error", e.getMessage());
				}
			} else {
				Log.d("GPS error", "is not enabled");
			}

			// A disabled GPS or a thrown error leaves l null, so onPostExecute takes the failure
			// path.
			if (l != null) {
				return l;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Location result) {
			if (result != null) {
				mProgressLayout.setVisibility(View.GONE);
				mGetGpsCoord.setVisibility(View.GONE);
				Log.d("location", result.toString());
				Toast.makeText(mContext, R.string.locationAdded, Toast.LENGTH_SHORT).show();
				mLocation = result;
				mStartCoordinatesTaken = true;
				// getText and getResources throw IllegalStateException if the fragment is no
				// longer attached, for example when the result arrives after the screen is gone.
				try {
					setupCoordinateTextFromLocation();
				} catch (IllegalStateException e) {
					Log.d(TAG, e.getMessage());
				}
			} else {
				mProgressLayout.setVisibility(View.GONE);
				mGetGpsCoord.setVisibility(View.VISIBLE);
				Log.d("location", "is null");
				Toast.makeText(mContext, R.string.gpsConnectionFailed, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// A fix cancelled by stop, save or back leaves the retry button, as a failed one does.
			mProgressLayout.setVisibility(View.GONE);
			mGetGpsCoord.setVisibility(View.VISIBLE);
		}
	}
}
