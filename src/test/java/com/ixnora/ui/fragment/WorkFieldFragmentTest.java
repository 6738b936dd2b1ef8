package com.ixnora.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixnora.common.DateFormat;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.AppDriver;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.TaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** WorkFieldFragment in TaskActivity, opened for a started work order by its id alone. */
@RunWith(RobolectricTestRunner.class)
public class WorkFieldFragmentTest {

	private final LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);

	private long taskId;

	/** A logged-in user with a downloaded, started work order whose main work sort is EWH. */
	@Before
	public void startedWorkOrder() {
		AppDriver.storeLoggedInUser();
		MobileTask task = new MobileTask();
		task.setMobileTaskId(11);
		task.setCode("T11");
		task.setName("Work order 11");
		task.setType("work_order");
		task.setTaskDownloaded(true);
		task.setStarted(true);
		task.setTimestamp(new DateFormat().getTimestamp());
		taskId = new MobileTaskLogic().insert(task).getObjectId();
		insertWorkSort("EWH", "Energy wood harvesting", true);
	}

	private static void insertWorkSort(String code, String name, Boolean main) {
		MobileTaskWorkSort workSort = new MobileTaskWorkSort();
		workSort.setMobileTaskId(11);
		workSort.setCode(code);
		workSort.setName(name);
		workSort.setMainWorkSort(main);
		workSort.setTimeStamp(new DateFormat().getTimestamp());
		new MobileTaskWorkSortLogic().insert(workSort);
	}

	private ActivityController<TaskActivity> openTask() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("id", taskId);
		ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private void gpsOn() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void rotatingAfterTheFixAsksNothingOfTheGps() {
		gpsOn();
		ActivityController<TaskActivity> controller = openTask();
		TaskActivity editor = controller.get();
		AppDriver.showFix(editor, 62.5876, 29.8015, "62.5876");

		Configuration landscape = new Configuration(editor.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		AppDriver.waitForAsyncTasks();

		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void fixCutShortByLeavingTheAppOffersTheRetryOnReturn() {
		gpsOn();
		ActivityController<TaskActivity> controller = openTask();
		TaskActivity editor = controller.get();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.task_editor_progress_layout).getVisibility());

		controller.pause().stop();
		AppDriver.waitForAsyncTasks();
		controller.restart().start().resume();
		AppDriver.waitForAsyncTasks();

		assertEquals(View.GONE, editor.findViewById(R.id.task_editor_progress_layout).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.gps_coord).getVisibility());
	}

	@Test
	public void workSortWithoutAMainFlagIsPassedOver() {
		insertWorkSort("PR", "Pruning", null);

		TaskActivity editor = openTask().get();

		assertEquals("Energy wood harvesting",
				((TextView) editor.findViewById(R.id.task_work_sort_title)).getText().toString());
	}

	@Test
	public void optionalMenuLeftUnchosenIsSavedWithAnEmptyCode() {
		MobileTaskWorkField height = new MobileTaskWorkField();
		height.setMobileTaskId(11);
		height.setType("menu");
		height.setValueType("single");
		height.setCode("pruning_height");
		height.setName("Pruning height");
		height.setRequired("false");
		height.setOptions("1:2 m,2:4 m");
		long heightId = new MobileTaskWorkFieldLogic().insert(height).getObjectId();
		TaskActivity editor = openTask().get();
		// the spinner shows its first row at the next frame
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		shadowOf(editor).clickMenuItem(R.id.menu_save);
		AppDriver.waitUntil(editor::isFinishing);

		MobileTaskData condition = new MobileTaskData();
		condition.setMobileTaskId(11);
		String logWorkFields = new MobileTaskDataLogic().list(condition, null).get(0).getLogWorkFields();
		assertTrue(logWorkFields, logWorkFields.startsWith(heightId + ",,"));
		assertFalse(logWorkFields, logWorkFields.contains("null"));
	}
}
