/*
 * Tests recording work on the started work order WO-103. Each test logs in, takes the synced list
 * through WorkOrderSyncJobTest's helpers and opens the TaskActivity editor from WO-103's stop
 * button. One test records a full entry: work sort, GPS position, a field value, the state option
 * and a notice. It then syncs and checks both the backend in app.server and local storage. The
 * other test saves with a required field empty and checks that nothing is finished. The field
 * helper finds the form's generated inputs by the code tag set on each child of the form
 * container.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTaskData;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.TaskActivity;
import com.ixnora.ui.adapter.WorkSortRecyclerAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 6: recording work on a started work order in TaskActivity, uploaded at the next sync. */
@RunWith(RobolectricTestRunner.class)
public class RecordWorkJobTest {

	/**
	 * app.server holds the backend state checked after the upload: the task's state, its work log
	 * and the list of completed work orders.
	 */
	@Rule
	public AppDriver app = new AppDriver();

	@Before
	public void countTasks() {
		WorkOrderSyncJobTest.countAppTasks();
	}

	/** Logs in and opens the editor from the stop button of the started work order WO-103. */
	private TaskActivity openStartedWorkOrder(MainActivity main) {
		// The list is asked for with a count of 3 before any work is completed; after WO-103 is
		// completed, the same helper is called with 2.
		ListView list = WorkOrderSyncJobTest.syncedList(main, 3);
		// getView builds WO-103's row from the adapter, so its stop button can be clicked without
		// laying out the list.
		View row = list.getAdapter().getView(WorkOrderSyncJobTest.position(list, "WO-103"), null, list);
		row.findViewById(R.id.stop_task).performClick();
		return AppDriver.next(main, TaskActivity.class);
	}

	/** The form's input or menu for a work field code. */
	static View field(TaskActivity editor, String code) {
		// Only direct children of the container are searched, using their R.id.code tags; the
		// first match is returned, and an unknown code fails the test with that code in the
		// message.
		ViewGroup form = editor.findViewById(R.id.mobile_task_view_container);
		for (int i = 0; i < form.getChildCount(); i++) {
			if (code.equals(form.getChildAt(i).getTag(R.id.code))) {
				return form.getChildAt(i);
			}
		}
		throw new AssertionError("no field " + code);
	}

	@Test
	public void workWithChosenWorkSortAndCompletedStateIsUploadedAndLeavesTheList() {
		// The permission and the enabled GPS provider let the work record take the position set
		// through AppDriver.showFix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = AppDriver.loginToMain();
		TaskActivity editor = openStartedWorkOrder(main);
		// the organisation's work sorts arrive with the list's sync, but in a request of their own
		AppDriver.waitUntil(() -> new MobileTaskWorkSortLogic().list(null, null).stream()
				.anyMatch(sort -> "PR".equals(sort.getCode())));

		editor.findViewById(R.id.select_work_sort_button).performClick();
		AppDriver.waitUntil(() -> editor.findViewById(R.id.work_sort_recycler_view) != null);
		RecyclerView sorts = editor.findViewById(R.id.work_sort_recycler_view);
		// A RecyclerView makes no view holders until it is measured and laid out; the fixed
		// 1000x2000 layout creates the rows, so findViewHolderForAdapterPosition can return PR's
		// holder.
		sorts.measure(0, 0);
		sorts.layout(0, 0, 1000, 2000);
		WorkSortRecyclerAdapter sortAdapter = (WorkSortRecyclerAdapter) sorts.getAdapter();
		// The loop keeps the last row coded PR; the earlier wait ensures that PR is among the
		// stored work sorts.
		int pruning = -1;
		for (int i = 0; i < sortAdapter.getItemCount(); i++) {
			if ("PR".equals(sortAdapter.getItem(i).getCode())) {
				pruning = i;
			}
		}
		sorts.findViewHolderForAdapterPosition(pruning).itemView.performClick();
		// Picking a work sort opens a new TaskActivity for the work record, whose title shows the
		// sort's name.
		TaskActivity work = AppDriver.next(editor, TaskActivity.class);
		assertEquals("Pruning", ((TextView) work.findViewById(R.id.task_work_sort_title)).getText().toString());

		AppDriver.showFix(work, 62.5876, 29.8015, "62.5876");
		((EditText) field(work, "pruned_stems")).setText("182");
		field(work, "state").performClick();
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.newlist);
		// Row 1 of the state dialog is chosen; the upload is later expected to carry the option
		// value "Completed".
		options.performItemClick(null, 1, 1);
		// the spinner shows the chosen row at the next frame
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		((EditText) work.findViewById(R.id.notice)).setText("Stand done");
		shadowOf(work).clickMenuItem(R.id.menu_save);
		AppDriver.waitUntil(work::isFinishing);

		// Refresh runs the sync that uploads the saved record; afterwards the list holds two work
		// orders, WO-103 having left it.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		ListView list = WorkOrderSyncJobTest.syncedList(main, 2);

		assertFalse(WorkOrderSyncJobTest.names(list).contains("Energy wood, Särkkä"));
		BackendState.Task task = app.server.getState().getTask("WO-103");
		assertEquals(BackendState.STATE_COMPLETED, task.state);
		assertTrue(app.server.getState().getCompletedWorkOrders().contains(task));
		BackendState.WorkLogEntry entry = task.workLog.get(task.workLog.size() - 1);
		assertEquals("Stand done", entry.notice);
		// Coordinates are uploaded with six decimals: the fix 62.5876 arrives as "62.587600".
		assertEquals("62.587600", entry.lat);
		assertEquals("29.801500", entry.lon);
		assertEquals("182", entry.field("pruned_stems").value);
		assertEquals("Completed", entry.field("state").optionValue);
		assertEquals("PR", entry.field("work_sort").value);
		// The completed work order is also gone from local storage.
		assertEquals(null, WorkOrderSyncJobTest.localTask("WO-103"));
	}

	@Test
	public void requiredFieldLeftEmptyIsNotSaved() {
		MainActivity main = AppDriver.loginToMain();
		TaskActivity editor = openStartedWorkOrder(main);
		((EditText) editor.findViewById(R.id.notice)).setText("no amount");

		// Saving with the amount field empty is answered with the requiredFieldsEmpty dialog, and
		// the editor stays open.
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message);

		assertEquals(editor.getString(R.string.requiredFieldsEmpty), message.getText().toString());
		assertFalse(editor.isFinishing());
		// None of WO-103's local data rows may be marked finished after the refused save.
		for (MobileTaskData data : WorkOrderSyncJobTest.localTask("WO-103").getData()) {
			assertFalse(data.getFinished());
		}
		// The required energy_wood_m3 input is still on the form.
		assertNotNull(field(editor, "energy_wood_m3"));
	}
}
