/*
 * Drives the main screen's work-order list through a multiple selection and a delete, then checks
 * the rows that remain and the local task stores. Before each test, countTasks calls
 * WorkOrderSyncJobTest.countAppTasks. The test logs in and waits for a synced list of three rows.
 * It finds the rows of WO-102 and WO-103 by code, long-presses the first and taps the second, then
 * presses the delete item that the selection's action mode shows.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.model.MobileTaskData;
import com.ixnora.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 11: long press selects work orders, more taps add to the selection, delete removes them. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTasksJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	@Before
	public void countTasks() {
		WorkOrderSyncJobTest.countAppTasks();
	}

	@Test
	public void longPressAndTapSelectTasksThatDeleteRemoves() {
		MainActivity main = AppDriver.loginToMain();
		ListView list = WorkOrderSyncJobTest.syncedList(main, 3);
		int clearing = WorkOrderSyncJobTest.position(list, "WO-102");
		int energyWood = WorkOrderSyncJobTest.position(list, "WO-103");

		// The long-click listener is called directly with a null view, and the row's position
		// doubles as its id, because only the position is needed to start the selection.
		list.getOnItemLongClickListener().onItemLongClick(list, null, clearing, clearing);
		// Once the action mode is open, an ordinary item click adds this row to the selection
		// instead of opening it.
		list.performItemClick(null, energyWood, energyWood);
		View delete = main.findViewById(R.id.menu_delete);
		assertNotNull("no action mode", delete);
		delete.performClick();
		// Of the three rows, two are selected, so a finished delete leaves an adapter count of
		// exactly one.
		AppDriver.waitUntil(() -> list.getAdapter().getCount() == 1);

		assertEquals(List.of("First thinning, Kuusikko"), WorkOrderSyncJobTest.names(list));
		assertEquals(null, WorkOrderSyncJobTest.localTask("WO-102"));
		assertEquals(null, WorkOrderSyncJobTest.localTask("WO-103"));
		// A search object with only the task id 103 set shows that the task's data rows are gone
		// as well, not only the task.
		MobileTaskData search = new MobileTaskData();
		search.setMobileTaskId(103);
		assertTrue(new MobileTaskDataLogic().list(search, null).isEmpty());
		// WO-101 was never selected, so it must survive; this shows the delete touched only the
		// chosen rows.
		assertNotNull(WorkOrderSyncJobTest.localTask("WO-101"));
	}
}
