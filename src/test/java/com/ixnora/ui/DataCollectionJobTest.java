/*
 * Covers the data collection list and its entry editor. One synced task is opened from the drawer,
 * a form of coded fields is filled, and the saved entry is uploaded with its position. Other tests
 * check a save refused for an empty required field, a save while a GPS fix is pending, and a save
 * for a task id that has no stored task. openEntry sets the shared main and editorIntent fields,
 * which the upload test needs to return a result to the main activity. The @After method waits for
 * background tasks so that none outlive a test.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.TaskEditorActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: data collections: the list, an entry in TaskEditorActivity and its upload. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	@After
	public void finishBackgroundWork() {
		AppDriver.waitForAsyncTasks();
	}

	private MainActivity main;
	private Intent editorIntent;

	/** Opens the data collection list from the drawer and the editor of its synced task. */
	private TaskEditorActivity openEntry() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = AppDriver.loginToMain();
		AppDriver.waitForAsyncTasks();
		((NavigationView) main.findViewById(R.id.navigation)).getMenu()
				.performIdentifierAction(R.id.navigation_data_collection, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment list = main.getSupportFragmentManager().findFragmentByTag(MainActivity.CURRENT_FRAGMENT_TAG);
		ListView tasks = list.getView().findViewById(R.id.task_list);
		AppDriver.waitForAsyncTasks();
		assertEquals(1, tasks.getCount());
		assertTrue(((MobileTask) tasks.getItemAtPosition(0)).isTaskDownloaded());
		assertEquals("Forest damage observation", ((MobileTask) tasks.getItemAtPosition(0)).getName());

		tasks.performItemClick(null, 0, 0);
		editorIntent = shadowOf(main).getNextStartedActivity();
		// The editor is built from the intent that the list click started, since Robolectric does
		// not launch the next activity itself. The simulated fix carries the current time and 5 m
		// accuracy.
		TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class, editorIntent).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(62.601);
		fix.setLongitude(29.7636);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(editor.getSystemService(LocationManager.class)).simulateLocation(fix);
		LinearLayout form = editor.findViewById(R.id.mobile_task_view_container);
		// Waits until the coded fields have been added to the form container.
		AppDriver.waitUntil(() -> form.getChildCount() > 0);
		return editor;
	}

	private static EditText field(TaskEditorActivity editor, String code) {
		LinearLayout form = editor.findViewById(R.id.mobile_task_view_container);
		for (int i = 0; i < form.getChildCount(); i++) {
			View child = form.getChildAt(i);
			// Fields are matched by the tag stored under R.id.code; a matching child that is not
			// an EditText fails the cast.
			if (code.equals(child.getTag(R.id.code))) {
				return (EditText) child;
			}
		}
		throw new AssertionError("no field " + code);
	}

	private static MobileTaskData filterFor201() {
		MobileTaskData filter = new MobileTaskData();
		// Used to list the local task data of task 201, the task whose work log the upload test
		// reads on the server.
		filter.setMobileTaskId(201);
		return filter;
	}

	@Test
	public void entrySavedInTheEditorIsUploadedWithItsPosition() {
		TaskEditorActivity editor = openEntry();
		field(editor, "damaged_trees").setText("7");
		((EditText) editor.findViewById(R.id.notice)).setText("Storm damage by the road");
		TextView coordinates = editor.findViewById(R.id.txt_coordinates);
		// Saving waits until the coordinates text shows 62.6010, so the entry carries the
		// simulated fix.
		AppDriver.waitUntil(() -> coordinates.getText().toString().contains("62.6010"));

		shadowOf(editor).clickMenuItem(R.id.menu_save);
		AppDriver.waitUntil(editor::isFinishing);
		// Delivers RESULT_CANCELED to main for the editor's intent before waiting on the upload.
		shadowOf(main).receiveResult(editorIntent, Activity.RESULT_CANCELED, null);

		BackendState state = app.server.getState();
		// The wait needs both a work log entry on the server and no local data left for task 201.
		AppDriver.waitUntil(() -> !state.getTask(201).workLog.isEmpty()
				&& new MobileTaskDataLogic().list(filterFor201(), null).isEmpty());
		BackendState.WorkLogEntry entry = state.getTask(201).workLog.get(0);
		assertEquals("7", entry.field("damaged_trees").value);
		// damage_type and damage_cause were never typed, so they arrive as "1" and as an empty
		// string.
		assertEquals("1", entry.field("damage_type").value);
		assertEquals("", entry.field("damage_cause").value);
		assertEquals("Storm damage by the road", entry.notice);
		assertEquals(62.601, Double.parseDouble(entry.lat), 1e-6);
	}

	@Test
	public void requiredFieldLeftEmptyKeepsTheEditorOpenAndStoresNothing() {
		TaskEditorActivity editor = openEntry();

		// Nothing is typed, so the save is refused with the requiredFieldsEmpty message in the
		// custom dialog, and no data is stored for task 201.
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(editor.isFinishing());
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_dialog_message);
		assertNotNull(message);
		assertEquals(editor.getString(R.string.requiredFieldsEmpty), message.getText().toString());
		assertTrue(new MobileTaskDataLogic().list(filterFor201(), null).isEmpty());
	}

	@Test
	public void saveWhileAFixIsPendingGivesTheGpsButtonBack() {
		TaskEditorActivity editor = openEntry();
		AppDriver.waitForAsyncTasks();
		// Starts a GPS request; saving while it runs must hide the progress layout and show the
		// gps_coord button again.
		editor.findViewById(R.id.gps_coord).performClick();

		shadowOf(editor).clickMenuItem(R.id.menu_save);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, editor.findViewById(R.id.task_editor_progress_layout).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.gps_coord).getVisibility());
	}

	@Test
	public void saveInTheEditorOfATaskThatIsNoLongerStoredStoresNothing() {
		// A main activity is set up without a login and GPS is turned off, then the editor is
		// opened for id 999.
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskEditorActivity.class).putExtra("id", 999L);
		TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class, intent).setup().get();
		AppDriver.waitForAsyncTasks();

		shadowOf(editor).clickMenuItem(R.id.menu_save);
		AppDriver.waitForAsyncTasks();

		// After the save, no task data is listed for an empty filter.
		assertTrue(new MobileTaskDataLogic().list(new MobileTaskData(), null).isEmpty());
	}
}
