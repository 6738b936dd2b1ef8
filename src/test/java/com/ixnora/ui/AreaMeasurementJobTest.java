/*
 * Drives a walked area measurement end to end in Robolectric. A logged-in user opens the editor of
 * the started WO-103 and starts a measurement from its quick menu. Fed GPS fixes then walk a
 * right-angled path, and the test checks the hectares shown in the editor and the measurement the
 * backend receives with the saved work. services() runs before each test and registers the
 * location service's binder. startMeasurement must run before walkTo, because it creates the
 * measurement service that walkTo feeds.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.location.AreaMeasurementService;
import com.ixnora.location.LocationService;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.TaskActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Job 8: area measurement by walking, from the quick menu of the work order editor. */
@RunWith(RobolectricTestRunner.class)
public class AreaMeasurementJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	private final Application application = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = application.getSystemService(LocationManager.class);
	/**
	 * Null until startMeasurement creates it; walkTo hands every fix to this one instance.
	 */
	private AreaMeasurementService service;

	/** GPS on; the location and measurement services answer binds as Android would start them. */
	@Before
	public void services() {
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationService locationService = Robolectric.buildService(LocationService.class).create().get();
		// Registers the created service's binder under its component name, so that when the app
		// binds to LocationService it gets this instance and no real service is started.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, LocationService.class),
				locationService.onBind(new Intent().putExtra(LocationService.STARTUP_TYPE, false)));
	}

	/** Opens the editor of the started WO-103, its quick menu, and confirms the start of a measurement. */
	private TaskActivity startMeasurement(MainActivity main) {
		ListView list = WorkOrderSyncJobTest.syncedList(main, 3);
		// Builds the row view straight from the adapter at WO-103's position and clicks its
		// stop_task button, which opens the task editor.
		View row = list.getAdapter().getView(WorkOrderSyncJobTest.position(list, "WO-103"), null, list);
		row.findViewById(R.id.stop_task).performClick();
		TaskActivity editor = AppDriver.next(main, TaskActivity.class);
		shadowOf(editor).clickMenuItem(R.id.menu_quick_task_menu);
		// Idles the main looper so that the quick-menu dialog fragment is committed before it is
		// looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment menu = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("quick_menu");
		menu.getView().findViewById(R.id.popup_area_measurement).performClick();

		// binding starts the measurement
		service = Robolectric.buildService(AreaMeasurementService.class).create().get();
		// The binder is registered before the confirmation is clicked, so the bind that follows
		// the click reaches this service. The wait below ends once the quick menu is among the
		// bound connections.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application,
				AreaMeasurementService.class), service.onBind(new Intent(application, AreaMeasurementService.class)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil(() -> shadowOf(application).getBoundServiceConnections().contains(menu));
		return editor;
	}

	/** Walks to the point (metres east and north of the start) and waits for the service's next reading. */
	private void walkTo(double east, double north, float bearing, long second) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Metres become degrees on a flat approximation: north / 111320 gives the latitude offset.
		// For longitude the same value is divided by cos(62.6°), about 0.46, so 15 m east is about
		// 0.000293° of longitude at this start.
		fix.setLatitude(62.6 + north / 111320.0);
		fix.setLongitude(29.76 + east / (111320.0 * Math.cos(Math.toRadians(62.6))));
		fix.setAccuracy(5);
		fix.setSpeed(4);
		fix.setBearing(bearing);
		// Fix times are 1000 s plus the given second, in milliseconds, so the test's nine fixes
		// run 4 s apart, from 0 s to 32 s.
		fix.setTime(1000000L + second * 1000);
		AppDriver.feed(service, fix);
	}

	/** Presses Done in the measurement's progress dialog. */
	private static void done(TaskActivity editor) {
		DialogFragment progress = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("areaMeasurementDialog");
		((android.support.v7.app.AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void walkedAreaIsShownInTheEditorAndSentWithTheWork() throws Exception {
		MainActivity main = AppDriver.loginToMain();
		TaskActivity editor = startMeasurement(main);

		// 60 m north, then 60 m east, 15 m a fix at 4 m/s: the outline keeps the start, the end of
		// the first side, the turn and the last fix, a triangle of about 60 m x 60 m / 2
		for (int i = 0; i <= 4; i++) {
			walkTo(0, 15 * i, 0, 4 * i);
		}
		for (int i = 1; i <= 4; i++) {
			walkTo(15 * i, 60, 90, 16 + 4 * i);
		}
		done(editor);

		String area = ((TextView) editor.findViewById(R.id.txt_area)).getText().toString();
		String shownBefore = editor.getString(R.string.area) + ":\n";
		String shownAfter = editor.getString(R.string.hectare) + "\n";
		assertTrue(area, area.startsWith(shownBefore) && area.endsWith(shownAfter));
		// Cuts the shown text down to the number between the area label line and the hectare unit.
		// The triangle is 60 m × 60 m / 2 = 1800 m², which is 0.18 ha, and the tolerance of 0.005
		// ha allows about 50 m².
		String result = area.substring(shownBefore.length(), area.length() - shownAfter.length());
		assertEquals(0.18, Double.parseDouble(result), 0.005);

		((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("quick_menu")).dismiss();
		// The quick menu is closed and background tasks are left to finish before the work form's
		// fields are looked up.
		AppDriver.waitForAsyncTasks();
		((EditText) RecordWorkJobTest.field(editor, "energy_wood_m3")).setText("35");
		RecordWorkJobTest.field(editor, "energy_wood_method").performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.newlist)).performItemClick(null, 1, 1);
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		AppDriver.waitUntil(editor::isFinishing);
		// Refreshes the main list; the wait then polls the backend state until the last work log
		// entry of WO-103 carries a GPS measurement.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		BackendState.Task task = app.server.getState().getTask("WO-103");
		AppDriver.waitUntil(() -> task.workLog.get(task.workLog.size() - 1).gpsMeasurements.size() > 0);

		BackendState.GpsMeasurement sent = task.workLog.get(task.workLog.size() - 1).gpsMeasurements.get(0);
		assertEquals("area", sent.type);
		// The server gets the exact text shown in the editor, together with four space-separated
		// coordinates, one for each kept outline point.
		assertEquals(result, sent.result);
		assertEquals(4, sent.coordinates.split(" ").length);
	}
}
