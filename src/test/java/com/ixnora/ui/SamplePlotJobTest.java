/*
 * Tests sample plots of work order WO-101, stored under mobile task id 101. Plots are added,
 * edited and deleted from the work order editor's quick menu, or added from the list row's quick
 * menu; the editor's checks for missing tree values, position and species list are tested as well.
 * The @Before step grants location permission and enables GPS, and fix() feeds positions through
 * the shadow LocationManager. startWorkOrder starts WO-101 and waits until it is stored as
 * started; openEditor builds SamplePlotActivity from the intent its caller started for a result.
 * save hands the editor's result back through receiveResult, because the activities are built
 * separately. plots() reads what is stored for task 101.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnora.logic.MobileTaskSamplePlotLogic;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.SamplePlotActivity;
import com.ixnora.ui.activity.TaskActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

/** Job 9: sample plots of a work order: add (tree species from the downloaded list), edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class SamplePlotJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	private final Application application = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = application.getSystemService(LocationManager.class);

	/**
	 * Runs before each test; the two tests that check the editor's refusals switch the GPS
	 * provider off again.
	 */
	@Before
	public void gps() {
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Simulates a GPS fix stamped with the current time, then idles the main looper so that work
	 * posted in response to the fix runs.
	 */
	private void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the add dialog of the editor with one species and presses OK. */
	private static DialogFragment addTrees(SamplePlotActivity editor, int species, String... values) {
		editor.findViewById(R.id.add_tree_data).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("addSamplePlotDialog");
		View form = dialog.getView();
		((Spinner) form.findViewById(R.id.add_tree_specie)).setSelection(species);
		int[] fields = {R.id.add_stem_count, R.id.add_mean_diameter, R.id.add_mean_height, R.id.add_tree_age};
		for (int i = 0; i < values.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static SamplePlotActivity openEditor(Activity from) {
		// Takes the next activity that from started for a result and builds the editor from the
		// same intent; the same request is not returned twice.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		return Robolectric.buildActivity(SamplePlotActivity.class, started.intent).setup().get();
	}

	/** Saves the editor and hands its result to the activity that started it. */
	private static void save(SamplePlotActivity editor, Activity work) {
		// The intent is kept before saving, because receiveResult pairs the result with the
		// request the calling activity made.
		Intent started = editor.getIntent();
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		AppDriver.waitUntil(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result is delivered by hand, and the looper is idled so that the calling activity
		// can show the saved plot.
		shadowOf(work).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A plot with only the task id 101 set serves as the filter for listing the stored plots of
	 * WO-101.
	 */
	private static List<MobileTaskSamplePlot> plots() {
		MobileTaskSamplePlot all = new MobileTaskSamplePlot();
		all.setMobileTaskId(101);
		return new MobileTaskSamplePlotLogic().list(all, null);
	}

	/** Starts WO-101 from its row in the synced work order list and returns the list. */
	private ListView startWorkOrder(MainActivity main) {
		ListView list = WorkOrderSyncJobTest.syncedList(main, 3);
		list.getAdapter().getView(WorkOrderSyncJobTest.position(list, "WO-101"), null, list)
				.findViewById(R.id.start_task).performClick();
		// Starting the work order waits for a position; the simulated fix lets the start finish,
		// which is polled through the local task's started flag.
		fix(62.6011, 29.7637);
		AppDriver.waitUntil(() -> WorkOrderSyncJobTest.localTask("WO-101").isStarted());
		return list;
	}

	/** Presses the stop button of WO-101's row, which opens the work order editor. */
	private static TaskActivity openWork(MainActivity main, ListView list) {
		// The row is built again from the adapter, so the stop button reflects the started state.
		list.getAdapter().getView(WorkOrderSyncJobTest.position(list, "WO-101"), null, list)
				.findViewById(R.id.stop_task).performClick();
		return AppDriver.next(main, TaskActivity.class);
	}

	@Test
	public void samplePlotIsAddedEditedAndDeletedInTheWorkOrderEditor() {
		MainActivity main = AppDriver.loginToMain();
		TaskActivity work = openWork(main, startWorkOrder(main));

		// The quick task menu is a dialog fragment tagged "quick_menu"; idling the looper attaches
		// it before its sample-plot entry is clicked.
		shadowOf(work).clickMenuItem(R.id.menu_quick_task_menu);
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) work.getSupportFragmentManager().findFragmentByTag("quick_menu")).getView()
				.findViewById(R.id.popup_sample_plot).performClick();
		SamplePlotActivity editor = openEditor(work);
		// The fix comes after the editor opens, and the test waits until the coordinates text
		// shows it.
		fix(62.6013, 29.7641);
		TextView coordinates = editor.findViewById(R.id.txt_coordinates);
		AppDriver.waitUntil(() -> coordinates.getText().toString().contains("62.6013"));
		// Spinner position 2 shows "Silver birch" and is stored with species id 3, so the tree
		// data reads "3,150,12,13,35;": the id and the four values, ending with a semicolon.
		addTrees(editor, 2, "150", "12", "13", "35");
		assertTrue(((TextView) editor.findViewById(R.id.plot_label)).getText().toString().contains("Silver birch"));
		save(editor, work);

		List<MobileTaskSamplePlot> saved = plots();
		assertEquals(1, saved.size());
		assertEquals("3,150,12,13,35;", saved.get(0).getTreeData());
		assertEquals("62.6013", saved.get(0).getLat());
		assertEquals("29.7641", saved.get(0).getLon());
		LinearLayout shown = work.findViewById(R.id.show_sample_plot_layout);
		// The work order editor lists one row for the saved plot.
		assertEquals(1, shown.getChildCount());

		shown.getChildAt(0).findViewById(R.id.edit_sample_plot).performClick();
		editor = openEditor(work);
		((EditText) editor.findViewById(R.id.stem_count)).setText("180");
		save(editor, work);
		assertEquals("3,180,12,13,35;", plots().get(0).getTreeData());
		assertEquals(saved.get(0).getId(), plots().get(0).getId());

		shown.getChildAt(0).findViewById(R.id.delete_sample_plot).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown.getChildCount());
		assertTrue(plots().isEmpty());
	}

	@Test
	public void samplePlotAddedFromTheListsQuickMenuIsListedWhenTheEditorOpens() {
		MainActivity main = AppDriver.loginToMain();
		ListView list = startWorkOrder(main);
		int position = WorkOrderSyncJobTest.position(list, "WO-101");
		// Clicking the row itself, not one of its buttons, opens the quick menu on the main
		// screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("quick_menu");
		menu.getView().findViewById(R.id.popup_sample_plot).performClick();
		SamplePlotActivity editor = openEditor(main);
		fix(62.6013, 29.7641);
		TextView coordinates = editor.findViewById(R.id.txt_coordinates);
		AppDriver.waitUntil(() -> coordinates.getText().toString().contains("62.6013"));
		addTrees(editor, 1, "400", "15", "14", "40");
		save(editor, main);
		// The menu is closed and background work is drained, so the plot saved from the list is
		// stored before the work order editor lists the plots.
		menu.dismiss();
		AppDriver.waitForAsyncTasks();

		TaskActivity work = openWork(main, list);
		LinearLayout shown = work.findViewById(R.id.show_sample_plot_layout);
		assertEquals(1, shown.getChildCount());
		shown.getChildAt(0).findViewById(R.id.delete_sample_plot).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown.getChildCount());
		assertTrue(plots().isEmpty());
	}

	@Test
	public void samplePlotNeedsEveryTreeValueAndAPosition() throws Exception {
		// MainActivity is set up once before the editor is built straight from an intent, without
		// any login.
		Robolectric.buildActivity(MainActivity.class).setup();
		// A two-species list is written to tree_types, one "id;name" pair per line.
		try (FileOutputStream out = application.openFileOutput("tree_types", 0)) {
			out.write("1;Pine\n2;Spruce\n".getBytes("UTF-8"));
		}
		// With GPS off, the editor gets no position, so the later save is expected to be refused
		// with gpsRequired.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Intent add = new Intent(application, SamplePlotActivity.class).putExtra("type", "add")
				.putExtra("mobileTaskId", 101).putExtra("mobileTaskDataId", 1L);
		SamplePlotActivity editor = Robolectric.buildActivity(SamplePlotActivity.class, add).setup().get();
		AppDriver.waitForAsyncTasks();

		// The age field is left empty, so OK keeps the dialog added and shows the
		// fillRequiredFields toast.
		DialogFragment dialog = addTrees(editor, 1, "400", "15", "14");
		assertTrue(dialog.isAdded());
		assertEquals(editor.getString(R.string.fillRequiredFields), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.getView().findViewById(R.id.add_tree_age)).setText("40");
		dialog.getView().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the age is filled in, OK closes the dialog.
		assertFalse(dialog.isAdded());

		shadowOf(editor).clickMenuItem(R.id.menu_save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(editor.getString(R.string.gpsRequired), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		// The refused save stores no plot, and the editor stays open.
		assertTrue(plots().isEmpty());
	}

	@Test
	public void treesAreNotAddedWithoutTheTreeSpeciesList() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Without the tree_types file there is no species list; the dialog then stays open even
		// with all four values given.
		application.deleteFile("tree_types");
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Intent add = new Intent(application, SamplePlotActivity.class).putExtra("type", "add")
				.putExtra("mobileTaskId", 101).putExtra("mobileTaskDataId", 1L);
		SamplePlotActivity editor = Robolectric.buildActivity(SamplePlotActivity.class, add).setup().get();
		AppDriver.waitForAsyncTasks();

		DialogFragment dialog = addTrees(editor, 0, "400", "15", "14", "40");

		assertTrue(dialog.isAdded());
		assertEquals(editor.getString(R.string.fillRequiredFields), ShadowToast.getTextOfLatestToast());
	}
}
