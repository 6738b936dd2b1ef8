/*
 * Checks the main screen's work order list against the fake server of the AppDriver rule. The
 * cases are the download of open work orders, work sorts and status options; the upload of
 * finished work at refresh; the removal of orders completed elsewhere; an offline refresh; and a
 * failing task download. Before each test, countAppTasks replaces Robolectric's AsyncTask executor
 * with one that counts submitted but unfinished tasks. syncedList then waits until that count is
 * zero, the main looper is idle and the list shows the expected number of rows. names, position
 * and localTask read the list or the locally stored tasks by work order name or code.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.common.DateFormat;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 4: the work order list, its sync with the backend and the last-upload view. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderSyncJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/**
	 * Number of tasks handed to the executor that have not yet finished. countAppTasks resets it
	 * to zero.
	 */
	private static final AtomicInteger tasks = new AtomicInteger();

	/**
	 * Counts the app's AsyncTasks, which all run one after another on AsyncTask's serial executor:
	 * the list's repeated syncs queue each other, so a shown list is not yet a finished sync.
	 */
	static void countAppTasks() {
		tasks.set(0);
		// The count rises at submission, before the task runs, so a queued task already counts.
		// The finally block lowers it even if the task throws.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
	}

	@Before
	public void countTasks() {
		countAppTasks();
	}

	/** The work order list of the main screen once no sync is left and it shows count rows. */
	static ListView syncedList(MainActivity main, int count) {
		ListView list = main.findViewById(R.id.task_list);
		// The count is checked both before and after idling the main looper. Idling can deliver
		// results that queue another sync, so a zero read only before idling would not prove the
		// sync chain ended. idle always returns true so it can sit inside the condition.
		AppDriver.waitUntil(() -> tasks.get() == 0 && idle() && tasks.get() == 0 && list.getAdapter().getCount() == count);
		return list;
	}

	private static boolean idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((MobileTask) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Returns the first index whose task code equals code. A missing code fails the test with an
	 * AssertionError naming it.
	 */
	static int position(ListView list, String code) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (code.equals(((MobileTask) list.getAdapter().getItem(i)).getCode())) {
				return i;
			}
		}
		throw new AssertionError(code + " not listed");
	}

	static MobileTask localTask(String code) {
		// Searches the locally stored tasks rather than the adapter, and returns null when none
		// has the code.
		for (MobileTask task : new MobileTaskLogic().list(null, null)) {
			if (code.equals(task.getCode())) {
				return task;
			}
		}
		return null;
	}

	@Test
	public void openingTheListDownloadsOpenWorkOrdersWorkSortsAndStatusOptions() {
		MainActivity main = AppDriver.loginToMain();
		ListView list = syncedList(main, 3);

		assertTrue(names(list).containsAll(List.of("First thinning, Kuusikko", "Stand clearing, Lehtovaara",
				"Energy wood, Särkkä")));
		View row = list.getAdapter().getView(position(list, "WO-101"), null, list);
		assertEquals("First thinning", ((TextView) row.findViewById(R.id.task_work_sort)).getText().toString());
		// WO-101 shows its start control and WO-103 its stop control, so each row reflects its
		// order's state.
		assertEquals(View.VISIBLE, row.findViewById(R.id.start_task).getVisibility());
		View started = list.getAdapter().getView(position(list, "WO-103"), null, list);
		assertEquals(View.VISIBLE, started.findViewById(R.id.stop_task).getVisibility());

		List<String> operations = new ArrayList<>();
		for (BackendState.ReceivedRequest request : app.server.getState().getRequests()) {
			operations.add(request.operation);
		}
		assertTrue(operations.toString(), operations.containsAll(
				List.of("getTaskList", "getTask", "getStatusOptions", "getOrganizationWorkSortList")));
		List<String> workSorts = new ArrayList<>();
		for (MobileTaskWorkSort workSort : new MobileTaskWorkSortLogic().list(null, null)) {
			workSorts.add(workSort.getCode());
		}
		assertTrue(workSorts.toString(), workSorts.containsAll(List.of("FT", "EWH", "SC")));
		// A filter with code state and task id 101 selects that task's state field. Its options
		// come as code:label pairs joined by commas.
		MobileTaskWorkField state = new MobileTaskWorkField();
		state.setCode("state");
		state.setMobileTaskId(101);
		assertEquals("40:In progress,30:Completed",
				new MobileTaskWorkFieldLogic().list(state, null).get(0).getOptions());
	}

	@Test
	public void finishedWorkIsUploadedAtRefreshAndTheRowShowsTheLastUpload() {
		MainActivity main = AppDriver.loginToMain();
		syncedList(main, 3);
		// the finished record that saving in TaskActivity leaves: the state field set to "in progress"
		MobileTaskWorkField filter = new MobileTaskWorkField();
		filter.setMobileTaskId(101);
		filter.setCode("state");
		MobileTaskWorkField state = new MobileTaskWorkFieldLogic().list(filter, null).get(0);
		MobileTaskData data = new MobileTaskData();
		data.setMobileTaskId(101);
		data.setEndTimestamp(new DateFormat().getTimestamp());
		data.setNotice("half done");
		// The first entry refers to the state field by its local id, so the record uploads as the
		// state value 40 checked below. The second entry carries FT, checked as work_sort.
		data.setLogWorkFields(state.getId() + ",40,In progress;9999,FT:Work sort;");
		data.setGpsMeasurements("");
		data.setFileAttachments("");
		data.setFinished(true);
		new MobileTaskDataLogic().insert(data);

		// Refresh uploads the finished record before the list is synced again.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		ListView list = syncedList(main, 3);

		BackendState.Task task = app.server.getState().getTask("WO-101");
		// The newest work log entry is the last one in the list.
		BackendState.WorkLogEntry entry = task.workLog.get(task.workLog.size() - 1);
		assertEquals("half done", entry.notice);
		assertEquals("40", entry.field("state").value);
		assertEquals("FT", entry.field("work_sort").value);
		assertEquals(BackendState.STATE_IN_PROGRESS, task.state);
		// After the upload, no local data remains for WO-101.
		assertTrue(localTask("WO-101").getData().isEmpty());

		View row = list.getAdapter().getView(position(list, "WO-101"), null, list);
		View lastUpload = row.findViewById(R.id.last_upload_layout);
		assertEquals(View.VISIBLE, lastUpload.getVisibility());
		lastUpload.performClick();
		TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message);
		String message = shown.getText().toString();
		// The message must start with Date in dd.MM.yyyy HH:mm:ss form, then a newline, then text
		// containing the state label. (?s) lets the dot match across newlines.
		assertTrue(message, message.matches("(?s)Date: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\n.*In progress.*"));
	}

	@Test
	public void workOrderCompletedElsewhereLeavesTheListAtRefresh() {
		MainActivity main = AppDriver.loginToMain();
		syncedList(main, 3);
		// Once the server reports WO-102 as completed, the next sync must drop it.
		app.server.getState().getTask("WO-102").state = BackendState.STATE_COMPLETED;

		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		ListView list = syncedList(main, 2);

		assertFalse(names(list).contains("Stand clearing, Lehtovaara"));
		// WO-102 is removed from local storage as well as from the list.
		assertEquals(null, localTask("WO-102"));
	}

	@Test
	public void offlineRefreshShowsTheLocalListAndSendsNothing() {
		MainActivity main = AppDriver.loginToMain();
		syncedList(main, 3);
		// Number of requests before going offline. It must not grow during the offline refresh.
		int sent = app.server.getState().getRequests().size();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		ListView list = syncedList(main, 3);

		assertEquals(main.getString(R.string.connectionFailure), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, app.server.getState().getRequests().size());
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void refreshWhoseTaskDownloadFailsStillEnds() {
		MainActivity main = AppDriver.loginToMain();
		syncedList(main, 3);
		BackendState state = app.server.getState();
		// A newer timestamp on WO-102 makes the refresh fetch that task with getTask, and
		// failOperation makes that call fail.
		state.getTask("WO-102").timestamp = "2030-01-01T00:00:00Z";
		state.failOperation("getTask");

		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		ListView list = syncedList(main, 3);

		assertTrue(names(list).contains("Stand clearing, Lehtovaara"));
		// The refresh still ends: the row stays and the progress layout is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.progress_layout).getVisibility());
	}
}
