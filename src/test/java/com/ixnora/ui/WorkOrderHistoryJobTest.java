/*
 * Drives the history screen against the fake server of the AppDriver rule. openHistory logs in,
 * opens HistoryActivity from the main menu and waits until its progress layout is gone. The other
 * helpers then open the first row's dialog and, from it, either the work log or the map. The
 * dialog is found as the DialogFragment tagged Task_history_dialog. The map counts as ready once
 * its WebView was last given a script containing addTaskPoint. Tests cover the single completed
 * work order the server holds, an unreachable server, a work order without an area, and a fragment
 * re-attached after the download.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ui.activity.HistoryActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.MapActivity;
import com.ixnora.ui.activity.TaskHistoryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: work-order history from the backend, the work log and the map of a history task. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderHistoryJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/** Opens the history from the work order list's menu and waits for the download. */
	private static HistoryActivity openHistory() {
		MainActivity main = AppDriver.loginToMain();
		shadowOf(main).clickMenuItem(R.id.menu_history);
		HistoryActivity history = AppDriver.next(main, HistoryActivity.class);
		View progress = history.findViewById(R.id.progress_layout);
		// A GONE progress layout marks the end of the download, whether it succeeded or not. The
		// unreachable-server test relies on this too.
		AppDriver.waitUntil(() -> progress.getVisibility() == View.GONE);
		return history;
	}

	/** Taps the first history row and returns the dialog it opens. */
	private static AlertDialog openFirstRow(HistoryActivity history) {
		ListView list = history.findViewById(R.id.archived_task_list);
		// performItemClick needs a row view, so the adapter builds a fresh one for position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The dialog is shown through the fragment manager, so the helper waits for the tag
		// instead of reading it at once.
		AppDriver.waitUntil(() -> history.getSupportFragmentManager().findFragmentByTag("Task_history_dialog") != null);
		return (AlertDialog) ((DialogFragment) history.getSupportFragmentManager()
				.findFragmentByTag("Task_history_dialog")).getDialog();
	}

	@Test
	public void historyListsTheCompletedWorkOrderAndOpensItsWorkLog() {
		HistoryActivity history = openHistory();

		ListAdapter rows = ((ListView) history.findViewById(R.id.archived_task_list)).getAdapter();
		assertEquals(1, rows.getCount());
		AlertDialog dialog = openFirstRow(history);
		String info = ((TextView) dialog.findViewById(R.id.archived_dialog_info_state)).getText().toString();
		// The state line must name both the completed state and the work sort. The text goes in
		// the message so a failure shows it.
		assertTrue(info, info.contains("Completed") && info.contains("First thinning"));
		assertEquals("First thinning, Honkaniemi",
				((TextView) dialog.findViewById(R.id.archived_dialog_title)).getText().toString());

		// The positive button opens the work log of the task.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TaskHistoryActivity workLog = AppDriver.next(history, TaskHistoryActivity.class);
		ListView log = workLog.findViewById(R.id.work_log_items_list);
		// The work log fills in the background, so the reading waits until at least one entry
		// exists.
		AppDriver.waitUntil(() -> log.getAdapter().getCount() > 0);
		StringBuilder shown = new StringBuilder();
		// Every entry's toString is joined so a failure message shows the whole log.
		for (int i = 0; i < log.getAdapter().getCount(); i++) {
			shown.append(log.getAdapter().getItem(i)).append('\n');
		}
		assertTrue(shown.toString(), shown.toString().contains("Done, the road is in good shape")
				&& shown.toString().contains("182.5"));
	}

	/** Opens the map from the first row's dialog and waits until the page was given the task's point. */
	private static MapActivity mapOfFirstRow(HistoryActivity history) {
		// The neutral button of the row dialog opens the map.
		openFirstRow(history).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MapActivity map = AppDriver.next(history, MapActivity.class);
		WebView page = map.findViewById(R.id.mapView);
		// The null check comes first because no script may have been evaluated yet.
		AppDriver.waitUntil(() -> shadowOf(page).getLastEvaluatedJavascript() != null
				&& shadowOf(page).getLastEvaluatedJavascript().contains("addTaskPoint"));
		return map;
	}

	@Test
	public void mapOfAHistoryTaskShowsTheDownloadedWorkOrder() {
		MapActivity map = mapOfFirstRow(openHistory());
		String point = shadowOf((WebView) map.findViewById(R.id.mapView)).getLastEvaluatedJavascript();
		assertTrue(point, point.contains("First thinning, Honkaniemi") && point.contains("29.7255"));
	}

	@Test
	public void unreachableServerLeavesTheHistoryEmpty() {
		MainActivity main = AppDriver.loginToMain();
		// The server is stopped only after login, so only the history download finds no server.
		app.server.stop();
		shadowOf(main).clickMenuItem(R.id.menu_history);
		HistoryActivity history = AppDriver.next(main, HistoryActivity.class);

		View progress = history.findViewById(R.id.progress_layout);
		AppDriver.waitUntil(() -> progress.getVisibility() == View.GONE);
		// The failed download must end with an empty list and the progress hidden.
		assertEquals(0, ((ListView) history.findViewById(R.id.archived_task_list)).getAdapter().getCount());
	}

	@Test
	public void mapOfAHistoryTaskWithoutAnAreaOpensWithTheTasksName() {
		// Clearing kml on the server's first completed work order removes its area before the
		// history is downloaded.
		app.server.getState().getCompletedWorkOrders().get(0).kml = null;
		MapActivity map = mapOfFirstRow(openHistory());
		assertEquals("First thinning, Honkaniemi", map.getSupportActionBar().getTitle().toString());
		// No fragment tagged openingDialog exists once the map has opened with the task's name as
		// its title.
		assertNull(map.getSupportFragmentManager().findFragmentByTag("openingDialog"));
	}

	@Test
	public void historyShownAgainAfterItsDownloadShowsNoProgress() {
		HistoryActivity history = openHistory();
		Fragment fragment = history.getSupportFragmentManager().findFragmentById(R.id.container);

		// Detaching and attaching with commitNow rebuilds the fragment's view synchronously, as
		// when the history is shown again.
		history.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
		history.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();

		// The rebuilt view must not show the progress layout again and must keep the one
		// downloaded row.
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.progress_layout).getVisibility());
		assertEquals(1, ((ListView) fragment.getView().findViewById(R.id.archived_task_list)).getAdapter().getCount());
	}
}
