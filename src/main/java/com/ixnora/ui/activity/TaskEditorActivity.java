/*
 * Edits one mobile task's data record. A background task loads the task by the "id" extra, builds
 * its form through the view creator and restores the first unfinished data record. On save the
 * form is validated and a finished record is written. Location tasks, started on create, on resume
 * and from the GPS button, fill the shared mLocation that the save step formats. Accelerometer and
 * magnetometer readings give one compass heading after each camera result. The menu, back dialog
 * and save do nothing while the parse task is still running, since each checks its status.
 */
package com.ixnora.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.ui.MessageHandler;
import com.ixnora.ui.MobileTaskViewCreator;
import com.ixnora.ui.R;
import com.ixnora.ui.fragment.TaskQuickMenuFragment;
import com.ixnora.ui.view.BaseView;
import com.ixnora.ui.view.CustomAlertBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskEditorActivity extends BaseView implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		SensorEventListener {

	private static final String TAG = TaskEditorActivity.class.getSimpleName();
	/**
	 * Request code for the sample plot editor; any result for it rebuilds the sample plot list.
	 */
	private static final int REQUEST_SAMPLE_PLOT = 99;
	private Activity mContext;
	private MobileTaskViewCreator mCreator = null;
	private MobileTask mMobileTask = null;
	private MobileTaskData mMobileTaskData = null;
	private GpsConnection mGpsConnection;
	/**
	 * Attachment names from the unfinished record, kept across recreation in the saved instance
	 * state and joined back with ";" on save.
	 */
	private ArrayList<String> attachmentFilenameList = new ArrayList<String>();
	/**
	 * GPS area measurements parsed from the unfinished record; shown as area lines and serialised
	 * back into the record on save.
	 */
	private ArrayList<GpsMeasurement> gpsMeasurementList = new ArrayList<GpsMeasurement>();
	private String mAttachmentFileName = null;
	private RelativeLayout mProgressLayout;
	private ImageView mGetGpsCoord;
	private LocationProvider locationProvider;
	/**
	 * Last fix from either location task or setCoordFromPhoto. While null, validation fails for
	 * task ids 3 and 4 and the saved record gets no coordinates.
	 */
	private Location mLocation = null;
	/**
	 * Each flag is set once the first reading from its sensor arrives; a heading needs both.
	 */
	private boolean hasMagValues = false;
	private boolean hasAccValues = false;
	/**
	 * Latest three-axis vectors, copied out of the sensor event.
	 */
	private float[] gravity = new float[3];
	private float[] geomagnetic = new float[3];
	private SensorManager mSensorManager;
	/**
	 * Armed by a camera result and cleared in onSensorChanged once a heading is taken.
	 */
	private boolean mDirectionNecessary = false;
	/**
	 * Heading in whole degrees, saved as the record's direction; it stays 0 until a heading is
	 * taken.
	 */
	private int mDirectionDegree = 0;
	/**
	 * Set when a location task delivers a fix; while true, obtainLocation starts no fix of its
	 * own.
	 */
	private boolean mStartCoordinatesTaken = false;
	private TextView mTxtCoordinates;
	private TextView mTxtArea;
	private SharedPreferences mPreferences;
	private RelativeLayout mAdditionalInfoLayout;
	/**
	 * Rebuilt by each checkRequired call from the form fields and read by the save task.
	 */
	private StringBuilder mLogWorkFields;
	private GetLocationTask mGetLocationTask;
	private ParseViewStructure mParseStructureAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.setSelectedLanguage(TaskEditorActivity.this);
		setContentView(R.layout.mobile_task_editor);
		initToolbar();
		mGpsConnection = new GpsConnection(TaskEditorActivity.this);
		mContext = TaskEditorActivity.this;
		mCreator = new MobileTaskViewCreator(mContext);
		// The parse task is created only when an "id" extra is present.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("id")) {
				mParseStructureAsyncTask = new ParseViewStructure();
				mParseStructureAsyncTask.execute(extras.getLong("id"));
			}
		}

		mAdditionalInfoLayout = (RelativeLayout) findViewById(R.id.additional_info);
		mTxtCoordinates = (TextView) findViewById(R.id.txt_coordinates);
		mTxtArea = (TextView) findViewById(R.id.txt_area);
		mGetGpsCoord = (ImageView) findViewById(R.id.gps_coord);
		mProgressLayout = (RelativeLayout) findViewById(R.id.task_editor_progress_layout);
		// Registering here makes setting toggles update the info panels at once through
		// onSharedPreferenceChanged.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		setAdditionalInfoElements();
		mProgressLayout.setVisibility(View.GONE);
		mGetGpsCoord.setVisibility(View.GONE);
		// On create the flag is still false, so a fix starts whenever GPS is on; otherwise the
		// user gets the enable GPS prompt.
		if (!mStartCoordinatesTaken && mGpsConnection.isGpsEnabled()) {
			try {
				locationProvider = new LocationProvider();
				locationProvider.execute();
			} catch (Exception ex) {
				Log.d("GPS exception", ex.getMessage());
			}
		} else {
			buildGpsNotEnabledAlert();
		}
		// An AsyncTask instance runs only once, so each tap builds a new LocationProvider.
		mGetGpsCoord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("mGetGpsCoord", "get coordinates!");
				if (mGpsConnection.isGpsEnabled()) {
					locationProvider = null;
					locationProvider = new LocationProvider();
					locationProvider.execute();
				} else {
					buildGpsNotEnabledAlert();
				}

			}
		});
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	public void onStart() {
		AndroidUtils.setSelectedLanguage(TaskEditorActivity.this);
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so neither task updates
		// the screen after the activity stops.
		if (mGetLocationTask != null
				&& mGetLocationTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLocationTask.cancel(true);
		}
		if (locationProvider != null
				&& locationProvider.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d("location provider", "is running, canceling...");
			locationProvider.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume started");
		// Each resume discards the previous fix and coordinate text and starts a new
		// LocationProvider in place of the old reference.
		if (mGpsConnection.isGpsEnabled()) {
			mLocation = null;
			String coordinates = getText(R.string.coordinates) + "";
			mTxtCoordinates.setText(coordinates);
			locationProvider = null;
			locationProvider = new LocationProvider();
			locationProvider.execute();
		} else {
			buildGpsNotEnabledAlert();
		}
		// Sensors are registered at UI rate here and removed in onPause, so readings arrive only
		// while the screen is in the foreground.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);

	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the attachment names survive recreation this way; the fix, heading and measurement
		// list are not put in the bundle.
		savedInstanceState.putStringArrayList("attachmentFilenameList",
				attachmentFilenameList);
		savedInstanceState.putString("attachmentFileName", mAttachmentFileName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AndroidUtils.setSelectedLanguage(TaskEditorActivity.this);
		// Replaces the current attachment list with the saved one.
		attachmentFilenameList = savedInstanceState
				.getStringArrayList("attachmentFilenameList");
		mAttachmentFileName = savedInstanceState
				.getString("attachmentFileName");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		setAdditionalInfoElements();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events are ignored unless a heading was requested, so one heading is taken per request.
		if (mDirectionNecessary) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				for (int i = 0; i < 3; i++) {
					gravity[i] = event.values[i];
				}
				hasAccValues = true;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				for (int i = 0; i < 3; i++) {
					geomagnetic[i] = event.values[i];
				}
				hasMagValues = true;
			}
			if (hasMagValues && hasAccValues) {
				float R[] = new float[9];
				float I[] = new float[9];
				// getRotationMatrix returns false for unusable readings such as free fall; the
				// request then stays armed for the next event.
				boolean success = SensorManager.getRotationMatrix(R, I,
						gravity, geomagnetic);

				if (success) {
					float orientation[] = new float[3];
					SensorManager.getOrientation(R, orientation);

					// orientation[0] is azimuth in radians from -pi to pi. For -pi/2 the degrees
					// are -90, and adding 360 gives 270. Rounding 269.6 gives 270.
					float azimut = (float) Math.toDegrees(orientation[0]);
					if (azimut < 0.0f) {
						azimut += 360.0f;
					}
					mDirectionDegree = Math.round(azimut);
					// Only one heading is taken per request. Readings stay off until a result for
					// the camera request arms them again.
					mDirectionNecessary = false;

				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.task_editor_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.mobile_task_view_container);
		switch (item.getItemId()) {
		case R.id.menu_save:
			// Save is ignored while the task structure is still loading.
			if (mParseStructureAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
				if (locationProvider != null
						&& locationProvider.getStatus() == AsyncTask.Status.RUNNING) {
					locationProvider.cancel(true);
					Log.d("location provider", "is running, canceling...");
					// A cancelled fix never reaches onPostExecute, so the manual GPS button
					// replaces its progress here.
					mProgressLayout.setVisibility(View.GONE);
					mGetGpsCoord.setVisibility(View.VISIBLE);
				}
				// checkRequired also rebuilds mLogWorkFields, which the insert task reads, so it
				// must run first.
				if (checkRequired(layout)) {
					if (mMobileTask != null) {
						new InsertMobileTaskData().execute();
					}
				} else {
					MessageHandler
							.showErrorDialog(TaskEditorActivity.this, R.string.saveFailed, R.string.requiredFieldsEmpty);
				}
			}
			return true;
		// Stops any running fix and clears the start flag before opening the quick menu, leaving
		// the GPS button visible for a manual fix.
		case R.id.menu_quick_task_menu:
			if (locationProvider != null
					&& locationProvider.getStatus() == AsyncTask.Status.RUNNING) {
				Log.d("location provider", "is running, canceling...");
				locationProvider.cancel(true);
			}
			mProgressLayout.setVisibility(View.GONE);
			mGetGpsCoord.setVisibility(View.VISIBLE);
			mStartCoordinatesTaken = false;
			startMenuDialog();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// The quick menu is shown under the tag "quick_menu", so its camera result is passed on to
		// it here; the heading request is armed whether or not the fragment exists.
		case AndroidUtils.REQUEST_CAMERA_IMAGE_CAPTURE:
			FragmentManager fm = getSupportFragmentManager();
			Fragment quickMenu = fm.findFragmentByTag("quick_menu");
			if (quickMenu != null) {
				quickMenu.onActivityResult(requestCode, resultCode, data);
			}
			mDirectionNecessary = true;
			break;
		case REQUEST_SAMPLE_PLOT:
			// The list is rebuilt whatever the result code is.
			addSamplePlotLayout();
			break;
		case 0:
			// A child started with request code 0 that returns RESULT_OK closes this editor with
			// the same result.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware menu key opens the same quick menu as the toolbar item.
		case KeyEvent.KEYCODE_MENU:
			startMenuDialog();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void startMenuDialog() {
		// The dialog is only shown once the task structure has loaded, since it is built from
		// mMobileTask.
		if (mParseStructureAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
			FragmentManager fm = getSupportFragmentManager();
			TaskQuickMenuFragment dialogFragment = TaskQuickMenuFragment.newInstance(mMobileTask);
			Bundle args = new Bundle();
			args.putBoolean("started_from_editor", true);
			dialogFragment.setArguments(args);
			dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			dialogFragment.show(fm, "quick_menu");
		}
	}

	/**
	 * Not cancelable, so the user must choose: OK opens the GPS settings, Cancel only closes the
	 * prompt.
	 */
	private void buildGpsNotEnabledAlert() {

		CustomAlertBuilder builder = new CustomAlertBuilder(mContext);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mGpsConnection.startGpsSettingsActivity();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
		builder.setMessage(getText(R.string.enableGps) + "?");
		builder.setIcon(R.drawable.action_about);
		builder.setTitle(getText(R.string.info));
		builder.setCancelable(false);
		builder.create();
		AndroidUtils.checkDialogStyles(builder.show());
	}

	/**
	 * Replaces the fix with the given location and shows it; the location must be non-null because
	 * the text reads its coordinates.
	 */
	public void setCoordFromPhoto(Location location) {
		mLocation = location;
		setupCoordinateTextFromLocation();

	}

	private void setupCoordinateTextFromLocation() {
		// Four decimals for display, so a longitude of 24.93841 shows as 24.9384. String.format
		// uses the default locale, so the separator may be a comma.
		String str = getText(R.string.coordinates) + ":\n"
				+ getText(R.string.lon) +
				": " + String.format("%.4f", mLocation.getLongitude()) + "\n"
				+ getText(R.string.lat) +
				": " + String.format("%.4f", mLocation.getLatitude());
		mTxtCoordinates.setText(str);
		// Black undoes the red that checkRequired sets when a required fix is missing.
		mTxtCoordinates.setTextColor(getResources().getColor(R.color.Black));
	}

	/**
	 * Fix task started by obtainLocation; it shows the progress layout only while GPS is on and
	 * does not touch the GPS button.
	 */
	private class GetLocationTask extends
			AsyncTask<Void, Location, Location> {
		RelativeLayout progressLayout;

		@Override
		protected void onPreExecute() {
			progressLayout = (RelativeLayout) findViewById(R.id.task_editor_progress_layout);
			if (mGpsConnection.isGpsEnabled()) {
				progressLayout.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected Location doInBackground(Void... params) {
			return mGpsConnection.getLocationByTime(30);
		}

		@Override
		protected void onPostExecute(Location result) {
			if (result != null) {
				// A fix marks the start coordinates as taken and is shown; a null result only
				// shows a failure toast.
				mLocation = result;
				Toast.makeText(mContext, R.string.locationAdded,
						Toast.LENGTH_SHORT).show();
				mStartCoordinatesTaken = true;
				setupCoordinateTextFromLocation();
			} else {
				Toast.makeText(mContext, R.string.gpsConnectionFailed,
						Toast.LENGTH_SHORT).show();
			}
			progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fix task used on create, on resume and by the GPS button, with its own GpsConnection.
	 */
	private class LocationProvider extends
			AsyncTask<Void, Location, Location> {
		GpsConnection gpsConnection = new GpsConnection(mContext);
		Location location = null;

		@Override
		protected void onPreExecute() {
			// Shows progress, hides the button and clears the flag until this run delivers a fix.
			mProgressLayout.setVisibility(View.VISIBLE);
			mGetGpsCoord.setVisibility(View.GONE);
			mStartCoordinatesTaken = false;
		}

		@Override
		protected Location doInBackground(Void... params) {
			// An exception from the GPS read is logged and leaves location null, so the task
			// returns null.
			if (gpsConnection.isGpsEnabled()) {
				try {
					location = gpsConnection.getLocationByTime(30);

				} catch (Exception ex) {
					Log.d("GPS error", ex.getMessage());
				}
			} else {
				Log.d("GPS error", "is not enabled");
			}
			if (location != null) {
				return location;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Location result) {
			// Both branches hide progress and bring the GPS button back; only a non-null fix is
			// stored and marks coordinates as taken.
			if (result != null) {
				mProgressLayout.setVisibility(View.GONE);
				mGetGpsCoord.setVisibility(View.VISIBLE);
				Log.d("location", result.toString());
				Toast.makeText(mContext, R.string.locationAdded,
						Toast.LENGTH_SHORT).show();
				mLocation = result;
				mStartCoordinatesTaken = true;
				// If building the coordinate text throws IllegalStateException, the error is
				// logged and the fix stays stored.
				try {
					setupCoordinateTextFromLocation();
				} catch (IllegalStateException ise) {
					Log.d(TAG, ise.getMessage());
				}
			} else {
				mProgressLayout.setVisibility(View.GONE);
				mGetGpsCoord.setVisibility(View.VISIBLE);
				Log.d("location", "is null");

				Toast.makeText(mContext, R.string.gpsConnectionFailed,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private void setAdditionalInfoElements() {
		// "show_additional_info" hides the whole panel; the coordinate and area keys toggle each
		// line inside it. All three default to true when unset.
		if (mPreferences.getBoolean("show_additional_info", true)) {
			mAdditionalInfoLayout.setVisibility(View.VISIBLE);
			if (mPreferences.getBoolean("show_coordinates", true)) {
				mTxtCoordinates.setVisibility(View.VISIBLE);
			} else {
				mTxtCoordinates.setVisibility(View.GONE);
			}

			if (mPreferences.getBoolean("show_area", true)) {
				mTxtArea.setVisibility(View.VISIBLE);
			} else {
				mTxtArea.setVisibility(View.GONE);
			}
		} else {
			mAdditionalInfoLayout.setVisibility(View.GONE);
		}
	}

	public void setAreaText(String area) {
		mTxtArea.setText(area);

	}

	/**
	 * Finds the first unfinished data record of this task and makes it mMobileTaskData, so a later
	 * save updates it rather than inserting a new one.
	 */
	private void restorePreviousData() {
		MobileTaskDataLogic logic = new MobileTaskDataLogic();
		MobileTaskData filter = new MobileTaskData();
		filter.setMobileTaskId(mMobileTask.getMobileTaskId().intValue());
		List<MobileTaskData> data = new ArrayList<MobileTaskData>(logic.list(
				filter, null));
		if (data.size() > 0) {
			// Restore from the first unfinished data record
			for (MobileTaskData mtd : data) {
				if (!mtd.getFinished()) {
					if (mtd.getFileAttachments() != null) {
						// String.split drops trailing empty parts, so the saved "a.jpg;b.jpg;"
						// gives the two names a.jpg and b.jpg.
						attachmentFilenameList = new ArrayList(
								Arrays.asList(mtd.getFileAttachments()
										.split(";")));
					}
					if (mtd.getGpsMeasurements() != null) {

						gpsMeasurementList.clear();
						// Each entry: type,result,coordinates...,endTimestamp
						List<String> measurementList = new ArrayList<String>(
								Arrays.asList(mtd.getGpsMeasurements()
										.split(";")));
						for (String measurement : measurementList) {
							// For "t,12.5,1.0,2.0,3.0,4.0,99" the array has 7 parts. Parts 2 to 5
							// rejoin as "1.0,2.0,3.0,4.0", 12.5 is the result and 99 the end
							// timestamp.
							String[] m = measurement.split(",");

							StringBuilder coordinate = new StringBuilder();
							for (int i = 2; i < m.length - 1; i++) {
								coordinate.append(m[i]);
								if (i != m.length - 2) {
									coordinate.append(",");
								}

							}
							GpsMeasurement gpsMeasurement = new GpsMeasurement(
									m[0], Double.parseDouble(m[1]),
									coordinate.toString(),
									Long.parseLong(m[m.length - 1]));
							gpsMeasurementList.add(gpsMeasurement);

						}
						// One area line per measurement: its result followed by the unit label of
						// the chosen measurement system.
						if (!gpsMeasurementList.isEmpty()) {
							StringBuilder areaString = new StringBuilder();
							areaString.append(getText(R.string.area));
							areaString.append(":\n");
							for (GpsMeasurement gpsMeasurement : gpsMeasurementList) {
								areaString.append(gpsMeasurement.getResult());
								areaString.append(SystemOfMeasurements.getAreaLabel(mContext));

								areaString.append("\n");
							}
							mTxtArea.setText(areaString.toString());
						}
					}

					// Sample plots belong to a data record, so they can only be drawn once it is
					// set. The break keeps the first unfinished record.
					mMobileTaskData = mtd;
					addSamplePlotLayout();
					break;
				}
			}
		}
	}

	/**
	 * Clears and rebuilds the sample plot list for mMobileTaskData, which must be set. Items are
	 * numbered from 1 in list order.
	 */
	public void addSamplePlotLayout() {
		final MobileTaskSamplePlotLogic samplePlotLogic = new MobileTaskSamplePlotLogic();
		MobileTaskSamplePlot filter = new MobileTaskSamplePlot();
		filter.setMobileTaskDataId(mMobileTaskData.getId());
		List<MobileTaskSamplePlot> samplePlotList = samplePlotLogic.list(
				filter, null);

		final LinearLayout samplePlotLayout = (LinearLayout) findViewById(R.id.show_sample_plot_layout);
		samplePlotLayout.removeAllViews();

		int counter = 1;
		for (MobileTaskSamplePlot m : samplePlotList) {
			// The item's data count is the number of ";"-separated tree entries; "a;b;c" counts 3.
			String[] treeData = m.getTreeData().split(";");
			final RelativeLayout samplePlotItem = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.sample_plot_item, samplePlotLayout,
							false);
			// The plot id is tagged on the item view. The delete and edit buttons read it back
			// through their parent view.
			samplePlotItem.setTag(m.getId());
			TextView samplePlotName = (TextView) samplePlotItem
					.findViewById(R.id.sample_plot_name);
			TextView samplePlotData = (TextView) samplePlotItem
					.findViewById(R.id.sample_plot_data);
			TextView samplePlotDate = (TextView) samplePlotItem
					.findViewById(R.id.sample_plot_date);
			// Appends to the label from the layout, so a label text L becomes "L: 1" for the first
			// plot.
			samplePlotName.setText(samplePlotName.getText() + ": "
					+ String.valueOf(counter));
			samplePlotData.setText(samplePlotData.getText() + ": " + String.valueOf(treeData.length));
			// Shows only the part of the timestamp before its first "T".
			String date = m.getTimestamp().substring(0, m.getTimestamp().indexOf("T"));
			samplePlotDate.setText(samplePlotDate.getText() + ": " + date);

			((ImageView) samplePlotItem.findViewById(R.id.delete_sample_plot))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							final View parent = (View) v.getParent();
							AndroidUtils.setSelectedLanguage(TaskEditorActivity.this);
							CustomAlertBuilder builder = new CustomAlertBuilder(
									TaskEditorActivity.this);
							builder.setPositiveButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// After confirmation the plot is fetched by the tagged
											// id, its row is removed from the list, and the plot
											// is deleted. The other rows keep their numbers until
											// the next rebuild.
											MobileTaskSamplePlot samplePlot = samplePlotLogic
													.get((Long) parent.getTag());
											((ViewManager) parent.getParent())
													.removeView(parent);
											samplePlotLogic.delete(samplePlot);
										}

									});
							builder.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
										}

									});
							builder.setMessage(getText(R.string.remove) + "?");
							builder.setIcon(R.drawable.ic_action_discard);
							builder.setTitle(getText(R.string.info));
							builder.setCancelable(false);
							builder.create();
							AndroidUtils.checkDialogStyles(builder.show());
						}
					});
			((ImageView) samplePlotItem.findViewById(R.id.edit_sample_plot))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Opens the plot editor in edit mode; REQUEST_SAMPLE_PLOT makes its
							// result rebuild this list.
							View v = (View) view.getParent();
							Intent intent = new Intent(TaskEditorActivity.this,
									SamplePlotActivity.class);
							intent.putExtra("type", "edit");
							intent.putExtra("samplePlotId", (Long) v.getTag());
							startActivityForResult(intent, REQUEST_SAMPLE_PLOT);
						}
					});

			samplePlotLayout.addView(samplePlotItem);
			counter++;
		}
	}

	/**
	 * Returns false if any required input is missing. It still visits every field, so all failing
	 * labels turn red in one pass.
	 */
	private boolean checkRequired(LinearLayout layout) {
		int viewCount = 0;
		mLogWorkFields = new StringBuilder();
		viewCount = layout.getChildCount();
		boolean pass = true;
		// Task ids 3 and 4 also need a fix: the coordinate text turns red without one and black
		// with one.
		if (mMobileTask != null && (mMobileTask.getMobileTaskId() == 3
				|| mMobileTask.getMobileTaskId() == 4)) {
			if (mLocation == null) {
				mTxtCoordinates.setTextColor(getResources()
						.getColor(R.color.Red));
				pass = false;
			} else {
				mTxtCoordinates.setTextColor(getResources().getColor(
						R.color.Black));
			}
		}
		for (int i = 0; i < viewCount; i++) {
			View field = layout.getChildAt(i);
			// Only children tagged with a code are form fields. Each field's label is expected in
			// the LinearLayout just before it.
			String target = (String) field.getTag(R.id.code);
			if (target == null) {
				continue;
			}

			if (field instanceof Spinner) {
				TextView selected = ((TextView) ((Spinner) field)
						.getSelectedView());
				// A selected entry with no code tag counts as no choice; it fails only when the
				// field's required tag is the string "true".
				String tag = (String) selected.getTag(R.id.code);
				if (tag == null && field.getTag(R.id.required).equals("true")) {
					((TextView) ((LinearLayout) layout.getChildAt(i - 1))
							.findViewById(R.id.label))
							.setTextColor(mContext.getResources().getColor(
									R.color.Red));
					pass = false;
				} else {
					// Spinner entries are written as "target,code,text;". Text entries below are
					// written as "target,text;". A required field that fails adds nothing.
					mLogWorkFields.append(field.getTag(R.id.target));
					mLogWorkFields.append(",");
					mLogWorkFields.append(tag == null ? "" : tag);
					mLogWorkFields.append(",");
					mLogWorkFields.append(selected.getText());
					mLogWorkFields.append(";");
				}

			} else if (field instanceof EditText) {
				// An empty text fails only when required; otherwise its text is logged even if
				// empty.
				EditText textField = (EditText) field;
				if (textField.getText().length() == 0
						&& field.getTag(R.id.required).equals("true")) {
					((TextView) ((LinearLayout) layout.getChildAt(i - 1))
							.findViewById(R.id.label))
							.setTextColor(mContext.getResources().getColor(
									R.color.Red));
					pass = false;
				} else {
					mLogWorkFields.append(field.getTag(R.id.target));
					mLogWorkFields.append(",");
					mLogWorkFields.append(textField.getText().toString());
					mLogWorkFields.append(";");
				}
			}
		}

		return pass;
	}

	/**
	 * Runs once the task is loaded. Only tasks other than ids 3 and 4 start a fix here, and only
	 * when no fix has been taken yet.
	 */
	private void obtainLocation() {
		if (!mStartCoordinatesTaken) {
			if (mGpsConnection.isGpsEnabled()) {
				if (mMobileTask.getMobileTaskId() != 3
						&& mMobileTask.getMobileTaskId() != 4) {
					mGetLocationTask = new GetLocationTask();
					mGetLocationTask.execute();
				}
			} else {
				// Same enable GPS prompt as buildGpsNotEnabledAlert.
				CustomAlertBuilder builder = new CustomAlertBuilder(mContext);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mGpsConnection.startGpsSettingsActivity();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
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

	@Override
	public void onBackPressed() {
		// super is not called, so the screen closes only through this dialog: OK validates and
		// saves (the save task finishes on success), Cancel finishes without saving.
		if (mParseStructureAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
			AndroidUtils.setSelectedLanguage(TaskEditorActivity.this);
			CustomAlertBuilder builder = new CustomAlertBuilder(
					TaskEditorActivity.this);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							LinearLayout layout = (LinearLayout) findViewById(R.id.mobile_task_view_container);
							if (checkRequired(layout)) {
								if (mMobileTask != null) {
									new InsertMobileTaskData().execute();
								}
							} else {
								Toast.makeText(TaskEditorActivity.this, R.string.saveFailed,
										Toast.LENGTH_SHORT).show();
							}
						}

					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}

					});
			builder.setMessage(getText(R.string.saveUnsavedData));
			builder.setIcon(R.drawable.content_save);
			builder.setTitle(getText(R.string.unsavedData));
			builder.setCancelable(false);
			builder.create();
			AndroidUtils.checkDialogStyles(builder.show());
		}
	}

	private class ParseViewStructure extends
			AsyncTask<Long, Void, MobileTask> {
		MobileTaskLogic mobileTaskLogic = new MobileTaskLogic();

		@Override
		protected MobileTask doInBackground(Long... params) {
			// A null or 0 id returns null, so no form is built. mMobileTask is set on the worker
			// thread before onPostExecute reads it.
			if (params[0] != null) {
				if (params[0] != 0) {
					mMobileTask = mobileTaskLogic.get(params[0]);
					return mMobileTask;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(MobileTask result) {
			if (result != null) {
				// The task must be set before restorePreviousData, which reads its id.
				obtainLocation();
				mCreator.createMobileTaskView(result);
				restorePreviousData();
			}
		}

	}

	private class InsertMobileTaskData extends
			AsyncTask<Void, Void, LogicResponse> {
		String noticeText;

		@Override
		protected void onPreExecute() {
			// Reloads the unfinished record right before saving, so mMobileTaskData and the
			// attachment and measurement lists reflect the stored record.
			restorePreviousData();
			LinearLayout footer = (LinearLayout) findViewById(R.id.mobile_task_footer);
			EditText txtNotice = (EditText) footer.findViewById(R.id.notice);
			// The notice is read here because views must be touched on the UI thread, not in
			// doInBackground.
			noticeText = txtNotice.getText().toString();
		}

		@Override
		protected LogicResponse doInBackground(Void... params) {
			LogicResponse result;
			MobileTaskDataLogic logic = new MobileTaskDataLogic();
			boolean update = false;
			// A record found by restorePreviousData is updated; otherwise a new one is inserted.
			if (mMobileTaskData != null) {
				update = true;
			} else {
				mMobileTaskData = new MobileTaskData();
			}

			mMobileTaskData.setMobileTaskId(mMobileTask.getMobileTaskId().intValue());

			if (mLocation != null) {
				// Six decimals in the default locale. Where that gives "60,123456", commas are
				// replaced so both values use a dot; the check looks only at latitude.
				String latitude = String.format("%.6f",
						mLocation.getLatitude());
				String longitude = String.format("%.6f",
						mLocation.getLongitude());
				if (latitude.contains(",")) {
					latitude = latitude.replaceAll(",", ".");
					longitude = longitude.replaceAll(",", ".");
				}

				mMobileTaskData.setLat(latitude);
				mMobileTaskData.setLon(longitude);

				// Altitude and accuracy use one decimal in the default locale, with no separator
				// replacement.
				mMobileTaskData.setAlt(String.format("%.1f",
						mLocation.getAltitude()));
				mMobileTaskData.setAccuracy(String.format("%.1f",
						mLocation.getAccuracy()));

			}
			// Saved even when no heading was taken, in which case it is 0.
			mMobileTaskData.setDirection(String.valueOf(mDirectionDegree));
			mMobileTaskData.setEndTimestamp(new DateFormat().getTimestamp());
			mMobileTaskData.setNotice(noticeText);
			mMobileTaskData.setLogWorkFields(mLogWorkFields.toString());
			StringBuilder measurementString = new StringBuilder();
			// Written as "type,result,coordinates,endTimestamp;", the layout restorePreviousData
			// parses.
			for (GpsMeasurement gpsMeasurement : gpsMeasurementList) {
				measurementString.append(gpsMeasurement.getType());
				measurementString.append(",");
				measurementString.append(gpsMeasurement.getResult());
				measurementString.append(",");
				measurementString.append(gpsMeasurement.getCoordinates());
				measurementString.append(",");
				measurementString.append(gpsMeasurement.getEndTimestamp());
				measurementString.append(";");
			}
			mMobileTaskData
					.setGpsMeasurements(measurementString.toString());
			StringBuilder fileAttachments = new StringBuilder();

			for (String filename : attachmentFilenameList) {
				fileAttachments.append(filename);
				fileAttachments.append(";");
			}
			mMobileTaskData.setFileAttachments(fileAttachments.toString());

			// A finished record is skipped by restorePreviousData, so the next session starts a
			// fresh record.
			mMobileTaskData.setFinished(true);
			MobileTaskLogic taskLogic = new MobileTaskLogic();
			// The task's started flag is cleared and stored before the data record is written.
			mMobileTask.setStarted(false);
			taskLogic.update(mMobileTask);

			if (update) {
				result = logic.update(mMobileTaskData);
			} else {
				result = logic.insert(mMobileTaskData);
			}

			return result;
		}

		@Override
		protected void onPostExecute(LogicResponse result) {

			// Success closes the editor; a failure only shows a toast and keeps the form open.
			if (result.isSucceeded()) {
				Toast.makeText(mContext, R.string.saved, Toast.LENGTH_SHORT)
						.show();
				TaskEditorActivity.this.finish();
			} else {
				Toast.makeText(mContext, R.string.saveFailed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
