/*
 * Shows a dialog menu of icon buttons for either a mobile task or a mobile storage, and picks the
 * layout by which of the two a newInstance overload set. For a task, onCreateView restores the
 * first unfinished stored task data entry (attachments and GPS area measurements), and
 * onDestroyView writes it back in the background when something changed. For a storage with an
 * identifier, the menu offers loading or unloading, chosen by whether an incomplete loading
 * exists, plus moisture measurement. For a storage without an identifier, it collects camera
 * attachments and hands them to CreateStorageActivity as a ';'-joined string. Camera, attachment
 * viewer, sample plot and loading screens return through onActivityResult, which updates the
 * shared attachment list and refreshes button states with disableMenuItems.
 */
package com.ixnora.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.LogicResponse;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.location.AreaMeasurementService;
import com.ixnora.location.GpsConnection;
import com.ixnora.location.GpsMeasurement;
import com.ixnora.location.GpsMeasurementLogic;
import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.StorageLoadingLogic;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.MessageHandler;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.AttachmentsViewActivity;
import com.ixnora.ui.activity.CreateStorageActivity;
import com.ixnora.ui.activity.LoadingActivity;
import com.ixnora.ui.activity.MapActivity;
import com.ixnora.ui.activity.MoistureMeasurementActivity;
import com.ixnora.ui.activity.SamplePlotActivity;
import com.ixnora.ui.activity.TaskActivity;
import com.ixnora.ui.activity.TaskEditorActivity;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.dialog.WorkInstructionsDialog;
import com.ixnora.ui.view.CustomAlertBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ServiceConnection so the fragment itself is passed to bindService and unbindService
 * in AreaMeasurementTask, and onServiceConnected keeps the bound AreaMeasurementService for the
 * Done button.
 */
public class TaskQuickMenuFragment extends DialogFragment implements ServiceConnection,
		ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = "TaskQuickMenuFragment";
	/**
	 * Storage shown by the menu; set by a newInstance overload, or created empty in onCreateView
	 * when neither a task nor a storage was given.
	 */
	private MobileStorage mMobileStorage;
	private MobileTask mMobileTask;
	/**
	 * First unfinished data entry of the task, found by restorePreviousData; when it stays null,
	 * InsertMobileTaskData creates and inserts a new entry instead of updating.
	 */
	private MobileTaskData mMobileTaskData;
	private ImageView mPopupLoading, mPopupMoistureMeasurement;
	/**
	 * Each layout contains only some of these buttons, so a view field stays null when its layout
	 * lacks that button; mPopupSamplePlot being non-null marks the sample plot layout.
	 */
	private ImageView mPopupSamplePlot, mPopupTaskDescription, mPopupTaskMap, mPopupTaskCamera, mPopupTaskAttachments,
			mPopupTaskAreaMeasurements;
	/**
	 * Request code for AttachmentsViewActivity, whose result lists the paths the user removed
	 * under "removed".
	 */
	protected static final int REQUEST_VIEW_ATTACHMENTS = 10145;
	private static final int REQUEST_SAMPLE_PLOT = 50;
	private static final int REQUEST_LOADING = 51;
	/**
	 * Photo path returned by AndroidUtils.startCamera; it joins mAttachmentsList only when the
	 * camera returns RESULT_OK.
	 */
	private String mAttachmentFileName;
	/**
	 * Attachment paths shared by every mode: disableMenuItems turns the camera off at 3 or more
	 * and the attachments button off when empty, and saving joins them with ';'.
	 */
	private ArrayList<String> mAttachmentsList = new ArrayList<>();
	/**
	 * Area measurements of the task; InsertMobileTaskData stores each as a ';'-terminated entry
	 * and restorePreviousData parses them back.
	 */
	private ArrayList<GpsMeasurement> mGpsMeasurementList = new ArrayList<>();
	private List<StorageLoading> mLoadingList = new ArrayList<>();
	/**
	 * First loading of the storage that is not completed; when set, the loading button opens an
	 * unload of it instead of a new load, and changeLoadingIcon shows the unloading icon.
	 */
	private StorageLoading mIncompleteLoading = null;
	private AreaMeasurementService mAreaMeasurementService;
	/**
	 * Set by a camera result, an attachment removal or existing GPS measurements;
	 * InsertMobileTaskData writes to storage only when it is true.
	 */
	private boolean mDataChanged = false;
	/**
	 * Read from the "started_from_editor" argument; it shows the started layout and makes sample
	 * plot results call back into TaskActivity.
	 */
	private boolean mStartedFromEditor = false;

	/**
	 * Task mode; mobileTaskSetup reads getArguments() without a null check, so the caller must
	 * also supply an arguments Bundle.
	 */
	public static TaskQuickMenuFragment newInstance(MobileTask mobileTask) {
		TaskQuickMenuFragment fragment = new TaskQuickMenuFragment();
		fragment.setMobileTask(mobileTask);
		return fragment;
	}

	/**
	 * Looks the storage up by id through MobileStorageLogic on the calling thread; a null result
	 * leads onCreateView to the new-storage branch with an empty storage.
	 */
	public static TaskQuickMenuFragment newInstance(long storageId) {
		TaskQuickMenuFragment fragment = new TaskQuickMenuFragment();
		MobileStorageLogic logic = new MobileStorageLogic();
		MobileStorage mobileStorage = logic.get(storageId);
		fragment.setMobileStorage(mobileStorage);
		return fragment;
	}

	public static TaskQuickMenuFragment newInstance(MobileStorage mobileStorage) {
		TaskQuickMenuFragment fragment = new TaskQuickMenuFragment();
		fragment.setMobileStorage(mobileStorage);
		return fragment;
	}

	/**
	 * Chooses one of three menus: task, existing storage (the storage has an identifier) or new
	 * storage (no identifier, or no storage at all). onConfigurationChanged also calls it to
	 * rebuild the view, passing the attachment list in savedInstanceState.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained instance keeps the task, storage and lists across activity recreation;
		// onDestroyView clears the dismiss message for this case.
		setRetainInstance(true);
		View v;
		if (mMobileTask != null) {
			v = mobileTaskSetup(inflater, container);
			disableMenuItems();
		} else {
			if (mMobileStorage != null) {
				if (mMobileStorage.getStorageIdentifier() != null) {
					StorageLoadingLogic logic = new StorageLoadingLogic();
					// The incomplete loading must be found before mobileStorageSetup, because
					// changeLoadingIcon there reads mIncompleteLoading.
					mLoadingList = logic.getByStorageId(mMobileStorage.getMobileStorageId());
					for (StorageLoading loading : mLoadingList) {
						if (!loading.isCompleted()) {
							mIncompleteLoading = loading;
							break;
						}
					}
					v = mobileStorageSetup(inflater, container);
				} else {
					v = newMobileStorageSetup(inflater, container);
					// disableMenuItems runs after the setup method, which has found the button
					// views and loaded any stored attachments.
					disableMenuItems();
				}
			} else {
				// The empty storage has no identifier, so onDestroyView and later checks treat the
				// menu as a new storage.
				mMobileStorage = new MobileStorage();
				v = newMobileStorageSetup(inflater, container);
				disableMenuItems();
			}
		}

		// A saved non-empty list replaces whatever the setup method loaded; for example, two
		// photos taken before rotation are kept even though restorePreviousData reread the stored
		// entry. An empty saved list leaves the loaded one in place.
		if (savedInstanceState != null) {
			ArrayList<String> attachmentList = savedInstanceState.getStringArrayList("attachments");
			if (attachmentList != null && attachmentList.size() > 0) {
				mAttachmentsList.clear();
				mAttachmentsList.addAll(attachmentList);
				disableMenuItems();
			}
		}

		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup container = (ViewGroup) getView();
		if (container != null) {
			container.removeAllViewsInLayout();
		}

		// A copy of the attachment list goes through a Bundle because the setup methods reset
		// mAttachmentsList to a new or stored list, or keep the same list that is then cleared.
		Bundle savedInstanceState = new Bundle();
		savedInstanceState.putStringArrayList("attachments", new ArrayList<>(mAttachmentsList));

		if (container != null) {
			View v = onCreateView(inflater, container, savedInstanceState);
			container.addView(v);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Activity activity = getActivity();

		AndroidUtils.setSelectedLanguage(activity);

		switch (requestCode) {
		// result of the camera started by AndroidUtils.startCamera
		case AndroidUtils.REQUEST_CAMERA_IMAGE_CAPTURE:
			mDataChanged = true;
			if (resultCode == Activity.RESULT_OK) {
				// A NullPointerException from any of these steps is shown to the user as a picture
				// creation error toast.
				try {
					mAttachmentsList.add(mAttachmentFileName);
					setupGpsCoordsForResidueSurveyDC();
					AndroidUtils.resizeAndSavePhoto(activity, mAttachmentFileName);
					disableMenuItems();
				} catch (NullPointerException e) {
					Toast.makeText(activity, R.string.pictureCreatingError, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case REQUEST_VIEW_ATTACHMENTS:
			// Without a result intent nothing changes; otherwise, for each path under "removed",
			// the first matching entry is removed from the list.
			if (data != null) {
				mDataChanged = true;
				ArrayList<String> removeList = data.getStringArrayListExtra("removed");
				for (String path : removeList) {
					mAttachmentsList.remove(path);
				}
				disableMenuItems();
			}
			break;

		case REQUEST_SAMPLE_PLOT:
			// The host is cast to TaskActivity to add the sample plot layout only when the menu
			// was opened from the editor.
			if (mStartedFromEditor) {
				((TaskActivity) activity).addSamplePlotLayout();
			}
			break;

		case REQUEST_LOADING:
			// A finished load or unload changes which loading is incomplete, so the list is reread
			// in the background and the icon updated.
			if (resultCode == Activity.RESULT_OK) {
				new GetLoadingList().execute();
			}
			break;
		}
	}

	/**
	 * Only for tasks whose mobile task id is 3 or 4, a location fix is taken after a photo and
	 * handed to the TaskEditorActivity host.
	 */
	private void setupGpsCoordsForResidueSurveyDC() {
		if (mMobileTask != null) {
			if (mMobileTask.getMobileTaskId() == 3 || mMobileTask.getMobileTaskId() == 4) {
				new GetLocationTask().execute();
			}
		}
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			// Clearing the dismiss message stops the retained dialog from posting its dismissal
			// when only the view is destroyed.
			getDialog().setDismissMessage(null);
		}

		if (mMobileTask != null) {
			// The save runs asynchronously and reads the fragment's fields when the task runs,
			// after the view is gone.
			new InsertMobileTaskData().execute();
		}

		if (mMobileStorage != null) {
			if (mMobileStorage.getStorageIdentifier() == null) {
				if (getActivity() instanceof CreateStorageActivity) {
					// Each path is followed by ';', so [a.jpg, b.jpg] becomes "a.jpg;b.jpg;", the
					// form newMobileStorageSetup splits again; the split drops the trailing empty
					// piece.
					StringBuilder sb = new StringBuilder();
					Iterator<String> iterator = mAttachmentsList.iterator();
					while (iterator.hasNext()) {
						String fileName = iterator.next();
						sb.append(fileName);
						sb.append(";");
					}

					((CreateStorageActivity) getActivity()).setFileAttachments(sb.toString());
				}
			}
		}

		super.onDestroyView();
	}

	public void setMobileTask(MobileTask mobileTask) {
		this.mMobileTask = mobileTask;
	}

	public void setMobileStorage(MobileStorage mobileStorage) {
		this.mMobileStorage = mobileStorage;
	}

	/**
	 * Uses the sample plot layout when the "show_sample_plots" preference is on (default true),
	 * otherwise the plain task layout; a "common" task then replaces either with the data
	 * collection layout.
	 */
	private View mobileTaskSetup(LayoutInflater inflater, ViewGroup container) {
		Bundle arguments = getArguments();

		// A missing flag defaults to false.
		mStartedFromEditor = arguments.getBoolean("started_from_editor", false);

		View v;

		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_sample_plots", true)) {
			v = inflater.inflate(R.layout.task_quick_menu_sample_plot_fragment, container, false);

			mPopupSamplePlot = (ImageView) v.findViewById(R.id.popup_sample_plot);
		} else {
			v = inflater.inflate(R.layout.task_quick_menu_fragment, container, false);
		}

		if (mMobileTask.getType().equals("common")) {
			v = inflater.inflate(R.layout.task_quick_menu_data_col_fragment, container, false);
		}

		mPopupTaskDescription = (ImageView) v.findViewById(R.id.popup_description);
		mPopupTaskMap = (ImageView) v.findViewById(R.id.popup_map);
		mPopupTaskCamera = (ImageView) v.findViewById(R.id.popup_camera);
		mPopupTaskAttachments = (ImageView) v.findViewById(R.id.popup_attachments);
		mPopupTaskAreaMeasurements = (ImageView) v.findViewById(R.id.popup_area_measurement);
		RelativeLayout startedLayout = (RelativeLayout) v.findViewById(R.id.task_started_layout);

		// The list starts empty so that only the stored unfinished entry's attachments, loaded by
		// restorePreviousData, appear.
		mAttachmentsList = new ArrayList<>();

		// The started layout is visible when the task is started or the menu was opened from the
		// editor, and hidden otherwise.
		if (mMobileTask.isStarted()) {
			startedLayout.setVisibility(View.VISIBLE);
		} else if (mStartedFromEditor) {
			startedLayout.setVisibility(View.VISIBLE);
		} else {
			startedLayout.setVisibility(View.GONE);
		}

		setTaskButtonListeners();

		// Map, sample plot and area measurement buttons get listeners only for "work_order" tasks.
		if (mMobileTask.getType().equals("work_order")) {
			setWorkOrderButtonListeners();
		}

		// Loads mMobileTaskData, whose id the sample plot click sends to SamplePlotActivity.
		restorePreviousData();

		return v;
	}

	/**
	 * Existing storage menu; mIncompleteLoading must already be set, because changeLoadingIcon
	 * reads it here.
	 */
	private View mobileStorageSetup(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.storage_quick_menu_fragment, container, false);

		mPopupTaskDescription = (ImageView) v.findViewById(R.id.popup_description);
		mPopupTaskMap = (ImageView) v.findViewById(R.id.popup_map);
		mPopupLoading = (ImageView) v.findViewById(R.id.popup_loading);
		mPopupMoistureMeasurement = (ImageView) v.findViewById(R.id.popup_moisture_measurement);

		changeLoadingIcon();
		setStorageButtonListeners();

		return v;
	}

	/**
	 * New storage menu with only camera and attachments; stored attachments such as "a.jpg;b.jpg;"
	 * are split into a fresh two-item list.
	 */
	private View newMobileStorageSetup(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.new_storage_quick_menu_fragment, container, false);

		mPopupTaskCamera = (ImageView) v.findViewById(R.id.popup_camera);
		mPopupTaskAttachments = (ImageView) v.findViewById(R.id.popup_attachments);

		setCameraAttachmentsListeners();

		if (mMobileStorage.getFileAttachments() != null) {
			List<String> attachments = Arrays.asList(mMobileStorage.getFileAttachments().split(";"));
			mAttachmentsList = new ArrayList<>(attachments);
		}

		return v;
	}

	private void setTaskButtonListeners() {
		mPopupTaskDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new WorkInstructionsDialog(getActivity(), mMobileTask);
			}
		});

		setCameraAttachmentsListeners();
	}

	/**
	 * Shared by the task and new-storage menus. The camera needs permission to write external
	 * storage; without it, request code 1 asks for it, and onRequestPermissionsResult starts the
	 * camera once it is granted.
	 */
	private void setCameraAttachmentsListeners() {
		mPopupTaskAttachments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AttachmentsViewActivity.class);
				// The viewer receives the current list and reports removals back, which
				// onActivityResult applies.
				intent.putExtra("filenameList", mAttachmentsList);
				startActivityForResult(intent, REQUEST_VIEW_ATTACHMENTS);
			}
		});

		mPopupTaskCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AndroidUtils.hasStorageWritePermission(getActivity())) {
					mAttachmentFileName = AndroidUtils.startCamera(getActivity());
				} else {
					requestPermissions(
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mAttachmentFileName = AndroidUtils.startCamera(getActivity());
		}
	}

	private void setWorkOrderButtonListeners() {
		mPopupTaskMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MapActivity.class);
				intent.putExtra("mapType", "singleTask");
				intent.putExtra("mobileType", "task");
				intent.putExtra("mobileId", mMobileTask.getId());
				intent.putExtra("taskName", mMobileTask.getName());
				startActivity(intent);
			}
		});

		// Set only when the sample plot layout was inflated in mobileTaskSetup.
		if (mPopupSamplePlot != null) {
			mPopupSamplePlot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SamplePlotActivity.class);
					intent.putExtra("type", "add");
					intent.putExtra("mobileTaskId", mMobileTask.getMobileTaskId());
					intent.putExtra("mobileTaskDataId", mMobileTaskData.getId());
					startActivityForResult(intent, REQUEST_SAMPLE_PLOT);
				}
			});
		}

		// Asks for confirmation first; OK starts AreaMeasurementTask, Cancel does nothing, and the
		// dialog can't be dismissed any other way.
		mPopupTaskAreaMeasurements.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new AreaMeasurementTask().execute();
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				builder.setMessage(getText(R.string.startMeasuringAreaQuestion));
				builder.setIcon(R.drawable.action_about);
				builder.setTitle(getText(R.string.info));
				builder.setCancelable(false);

				builder.create();
				AndroidUtils.checkDialogStyles(builder.show());
			}
		});
	}

	private void setStorageButtonListeners() {
		mPopupTaskDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new WorkInstructionsDialog(getActivity(), mMobileStorage);
			}
		});

		mPopupTaskMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MapActivity.class);
				intent.putExtra("mapType", "singleTask");
				intent.putExtra("mobileType", "storage");
				intent.putExtra("storageId", mMobileStorage.getId());
				startActivity(intent);
			}
		});

		mPopupLoading.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Context context = TaskQuickMenuFragment.this.getActivity();
				Intent intent = new Intent(context, LoadingActivity.class);
				// An incomplete loading opens LoadingActivity to unload it, labelled "project -
				// identifier"; otherwise it starts a new load for this storage. Both are started
				// for REQUEST_LOADING so the list is refreshed afterwards.
				if (mIncompleteLoading != null) {
					intent.putExtra("type", "unload");
					intent.putExtra("loadingId", mIncompleteLoading.getId());
					intent.putExtra("loadingName", mMobileStorage.getProjectName() + " - " + mMobileStorage.getStorageIdentifier());
				} else {
					intent.putExtra("type", "load");
					intent.putExtra("storageId", mMobileStorage.getMobileStorageId());
				}
				startActivityForResult(intent, REQUEST_LOADING);
			}
		});

		mPopupMoistureMeasurement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = TaskQuickMenuFragment.this.getActivity();
				Intent intent = new Intent(context, MoistureMeasurementActivity.class);
				intent.putExtra("type", "exist");
				intent.putExtra("storageId", mMobileStorage.getMobileStorageId());
				startActivity(intent);
			}
		});
	}

	private void changeLoadingIcon() {
		if (mIncompleteLoading != null) {
			mPopupLoading.setImageResource(R.drawable.ic_quick_menu_unloading);
		} else {
			mPopupLoading.setImageResource(R.drawable.ic_quick_menu_loading);
		}
	}

	/**
	 * Matches button states to the data. Example: with 3 attachments, the camera is disabled
	 * (small icon in the sample plot layout or for a new storage), and the attachments button is
	 * enabled. For work orders, the map is enabled only when the task has a KML.
	 */
	private void disableMenuItems() {
		if (mMobileTask != null) {
			if (mAttachmentsList.size() >= 3) {
				if (mPopupSamplePlot == null) {
					mPopupTaskCamera.setEnabled(false);
					mPopupTaskCamera.setImageResource(R.drawable.ic_quick_menu_camera_disabled);
				} else {
					mPopupTaskCamera.setEnabled(false);
					mPopupTaskCamera.setImageResource(R.drawable.ic_quick_menu_camera_disabled_small);
				}
			} else {
				if (mPopupSamplePlot == null) {
					mPopupTaskCamera.setEnabled(true);
					mPopupTaskCamera.setImageResource(R.drawable.ic_quick_menu_camera);
				} else {
					mPopupTaskCamera.setEnabled(true);
					mPopupTaskCamera.setImageResource(R.drawable.ic_quick_menu_camera_small);
				}
			}
		} else if (mMobileStorage != null) {
			if (mMobileStorage.getStorageIdentifier() == null) {
				if (mAttachmentsList.size() >= 3) {
					mPopupTaskCamera.setEnabled(false);
					mPopupTaskCamera.setImageResource(R.drawable.ic_quick_menu_camera_disabled_small);
				} else {
					mPopupTaskCamera.setEnabled(true);
					mPopupTaskCamera.setImageResource(R.drawable.ic_quick_menu_camera_small);
				}
			}
		}

		if (mAttachmentsList.isEmpty()) {
			mPopupTaskAttachments.setEnabled(false);
			mPopupTaskAttachments.setImageResource(R.drawable.ic_quick_menu_attachment_disabled);
		} else {
			mPopupTaskAttachments.setEnabled(true);
			mPopupTaskAttachments.setImageResource(R.drawable.ic_quick_menu_attachment);
		}

		if (mMobileTask != null) {
			if (mMobileTask.getType().equals("work_order")) {
				if (mMobileTask.getKml() != null) {
					mPopupTaskMap.setEnabled(true);
					mPopupTaskMap.setImageResource(R.drawable.ic_quick_menu_map);
				} else {
					mPopupTaskMap.setEnabled(false);
					mPopupTaskMap.setImageResource(R.drawable.ic_quick_menu_map_disabled);
				}
			}
		}
	}

	/**
	 * Lists the task data entries that have this task's mobile task id and takes the first one not
	 * finished: its attachments replace mAttachmentsList, and its GPS string fills
	 * mGpsMeasurementList.
	 */
	private void restorePreviousData() {
		MobileTaskDataLogic dataLogic = new MobileTaskDataLogic();
		MobileTaskData dataTemplate = new MobileTaskData();
		dataTemplate.setMobileTaskId(mMobileTask.getMobileTaskId());
		ArrayList<MobileTaskData> data = new ArrayList<>(dataLogic.list(dataTemplate, null));
		if (data.size() > 0) {
			// only the first unfinished data entry is restored
			for (MobileTaskData mobileTaskData : data) {
				if (!mobileTaskData.getFinished()) {
					if (mobileTaskData.getFileAttachments() != null) {
						List<String> attachments = Arrays.asList(mobileTaskData.getFileAttachments().split(";"));
						mAttachmentsList = new ArrayList<>(attachments);
					}

					// A rebuilt view keeps the measurements already read, and any taken since.
					if (mobileTaskData.getGpsMeasurements() != null && mGpsMeasurementList.isEmpty()) {
						List<String> gpsList = Arrays.asList(mobileTaskData.getGpsMeasurements().split(";"));
						Iterator<String> gpsIterator = new ArrayList<>(gpsList).iterator();

						// each entry is "type,result,coordinates...,endTimestamp"
						while (gpsIterator.hasNext()) {
							String measurement = gpsIterator.next();
							// Coordinates contain commas themselves, so fields are taken by
							// position: "t,1.5,60.1,24.9,60.2,25.0,12345" gives type "t", result
							// 1.5, coordinates "60.1,24.9,60.2,25.0" from indices 2 to 5, and
							// timestamp 12345.
							String[] measurementSplit = measurement.split(",");
							StringBuilder coordinates = new StringBuilder();

							for (int i = 2; i < measurementSplit.length - 1; i++) {
								coordinates.append(measurementSplit[i]);

								// Commas go between coordinate parts but not after the last part,
								// at index length - 2.
								if (!(i == (measurementSplit.length - 2))) {
									coordinates.append(",");
								}
							}

							GpsMeasurement gpsMeasurement = new GpsMeasurement(measurementSplit[0],
									Double.parseDouble(measurementSplit[1]), coordinates.toString(),
									Long.parseLong(measurementSplit[(measurementSplit.length - 1)]));

							mGpsMeasurementList.add(gpsMeasurement);
						}
					}

					// Remembered so that InsertMobileTaskData updates this entry instead of
					// inserting a new one.
					mMobileTaskData = mobileTaskData;
					break;
				}
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to the service's own binder type to reach the running
		// AreaMeasurementService.
		AreaMeasurementService.AreaMeasurementBinder binder = (AreaMeasurementService.AreaMeasurementBinder) service;
		mAreaMeasurementService = binder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	/**
	 * The host is cast to TaskEditorActivity when the task object is created, so it must be that
	 * activity. doInBackground waits for a fix with getLocationByTime(30) only when GPS is
	 * enabled, and returns null otherwise.
	 */
	private class GetLocationTask extends AsyncTask<Integer, Location, Location> {
		TaskEditorActivity activity = (TaskEditorActivity) TaskQuickMenuFragment.this.getActivity();
		GpsConnection gpsConnection = new GpsConnection(TaskQuickMenuFragment.this.getActivity());

		@Override
		protected Location doInBackground(Integer[] params) {
			if (gpsConnection.isGpsEnabled()) {
				return gpsConnection.getLocationByTime(30);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Location location) {
			try {
				if (location != null) {
					activity.setCoordFromPhoto(location);
				} else {
					// A null location, from GPS being off or no fix, is reported with a toast.
					Toast.makeText(activity, R.string.gpsConnectionFailed, Toast.LENGTH_SHORT).show();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the GPS measurements and attachments into the task data entry, always with finished
	 * set to false. It updates the restored entry or inserts a new one, and only when mDataChanged
	 * is true.
	 */
	private class InsertMobileTaskData extends AsyncTask<Void, Void, LogicResponse> {
		@Override
		protected LogicResponse doInBackground(Void... params) {
			boolean previousData = false;
			MobileTaskDataLogic dataLogic = new MobileTaskDataLogic();

			if (mMobileTaskData != null) {
				previousData = true;
			} else {
				mMobileTaskData = new MobileTaskData();
				mMobileTaskData.setMobileTaskId(mMobileTask.getMobileTaskId());
			}

			if (mGpsMeasurementList.size() > 0) {
				// Any in-memory measurement counts as a change, so a task with measurements is
				// rewritten every time the menu closes.
				mDataChanged = true;
				StringBuilder sb = new StringBuilder();
				Iterator<GpsMeasurement> iterator = mGpsMeasurementList.iterator();
				while (iterator.hasNext()) {
					GpsMeasurement measurement = iterator.next();
					sb.append(measurement.getType());
					sb.append(",");
					sb.append(measurement.getResult());
					sb.append(",");
					sb.append(measurement.getCoordinates());
					sb.append(",");
					// Each measurement becomes "type,result,coordinates,endTimestamp;", the format
					// restorePreviousData parses.
					sb.append(measurement.getEndTimestamp());
					sb.append(";");
				}

				mMobileTaskData.setGpsMeasurements(sb.toString());
			}

			if (mAttachmentsList.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String fileName : mAttachmentsList) {
					sb.append(fileName);
					sb.append(";");
				}

				mMobileTaskData.setFileAttachments(sb.toString());
			} else {
				// An empty list clears the stored attachments, for example after the last photo is
				// removed.
				mMobileTaskData.setFileAttachments(null);
			}

			mMobileTaskData.setFinished(false);

			if (mDataChanged) {
				if (previousData) {
					return dataLogic.update(mMobileTaskData);
				} else {
					return dataLogic.insert(mMobileTaskData);
				}
			} else {
				// Nothing is written; the response only reports that the data did not change.
				return new LogicResponse(false, "Data has not changed", TaskQuickMenuFragment.class);
			}
		}
	}

	/**
	 * Rereads the storage's loadings off the UI thread and recomputes mIncompleteLoading;
	 * onPostExecute updates the loading icon on the UI thread.
	 */
	private class GetLoadingList extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mLoadingList.clear();
			StorageLoadingLogic logic = new StorageLoadingLogic();
			mLoadingList = logic.getByStorageId(mMobileStorage.getMobileStorageId());
			mLoadingList = logic.getByStorageId(mMobileStorage.getMobileStorageId());
			// Resetting first means a list where every loading is completed switches the button
			// back to load.
			mIncompleteLoading = null;
			for (StorageLoading loading : mLoadingList) {
				if (!loading.isCompleted()) {
					mIncompleteLoading = loading;
					break;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			changeLoadingIcon();
		}
	}

	/**
	 * onPreExecute shows a non-cancelable progress dialog whose Done button ends the measurement;
	 * doInBackground only binds AreaMeasurementService, so measuring runs in the service between
	 * binding and Done.
	 */
	private class AreaMeasurementTask extends AsyncTask<Void, GpsMeasurement, GpsMeasurement> {
		private ProgressDialogFragment dialog;
		private GpsMeasurementLogic gpsMeasurementLogic = new GpsMeasurementLogic();

		@Override
		protected void onPreExecute() {
			AndroidUtils.setSelectedLanguage(getActivity());
			dialog = ProgressDialogFragment.newInstance(null, getString(R.string.areaMeasurementText));
			dialog.setCancelable(false);

			dialog.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The service is unbound and measuring stopped before the stored measurement
					// is read; once added to the list, the stored copy is deleted.
					getActivity().unbindService(TaskQuickMenuFragment.this);
					mAreaMeasurementService.stopAreaMeasurement();

					if (AreaMeasurementTask.this.dialog.getShowsDialog()) {
						AreaMeasurementTask.this.dialog.dismiss();
					}
					GpsMeasurement measurement = gpsMeasurementLogic.get();
					if (measurement != null) {
						mGpsMeasurementList.add(measurement);
						gpsMeasurementLogic.delete();
						Toast toast = Toast.makeText(getActivity(), R.string.addSuccess, Toast.LENGTH_SHORT);
						toast.show();
					} else {
						AndroidUtils.setSelectedLanguage(getActivity());
						MessageHandler.showMessageDialog(getActivity(), R.string.addNotSuccess, MessageHandler.ERROR, true);
					}

					// A new WorkFieldFragment is used unless the activity's fragment manager holds
					// one, in which case the last match is used; errors setting the text are only
					// printed.
					WorkFieldFragment fragment = new WorkFieldFragment();
					List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

					if (fragments != null) {
						for (Fragment current : fragments) {
							if (current instanceof WorkFieldFragment) {
								fragment = (WorkFieldFragment) current;
							}
						}
					}

					// For two measurements 1.2 and 3.4, the text is "<area
					// text>:\n1.2<unit>\n3.4<unit>\n", where the unit comes from
					// SystemOfMeasurements.getAreaLabel.
					if (!mGpsMeasurementList.isEmpty()) {
						StringBuilder sb = new StringBuilder();
						sb.append(getText(R.string.area));
						sb.append(":\n");

						Iterator<GpsMeasurement> iterator = mGpsMeasurementList.iterator();
						while (iterator.hasNext()) {
							GpsMeasurement current = iterator.next();
							sb.append(current.getResult());
							sb.append(SystemOfMeasurements.getAreaLabel(getActivity()));
							sb.append("\n");
						}
						// The text is set either way; the editor flag only changes the log
						// message.
						if (mStartedFromEditor) {
							Log.i(TAG, "started from editor");
							try {
								fragment.setAreaText(sb.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Log.i(TAG, "not started from editor but still trying to set text...");
							try {
								fragment.setAreaText(sb.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "areaMeasurementDialog");
		}

		@Override
		protected GpsMeasurement doInBackground(Void... params) {
			// BIND_AUTO_CREATE creates the service if it isn't running, and onServiceConnected
			// stores it. The task returns null, so the measurement itself is only read when Done
			// is pressed.
			getActivity().bindService(new Intent(getActivity(), AreaMeasurementService.class),
					TaskQuickMenuFragment.this, Context.BIND_AUTO_CREATE);

			return null;
		}
	}
}
