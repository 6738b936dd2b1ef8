/*
 * Tests the background service that syncs the task list. The main screen asks for it after login;
 * the test then creates it as the system would and advances the main looper's clock to drive its
 * timer. The tests change the interval and the sync switch in settings and close the main screen.
 * One test checks that a task changed on the server is updated by a direct sync. The fake
 * backend's task states and request log show what each run did.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.ixnora.backend.BackendState;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.sync.MobileServerSync;
import com.ixnora.sync.TaskListSyncService;
import com.ixnora.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Future;

/** Job 24: background task-list sync while the "sync" setting is on, at the chosen interval. */
@RunWith(RobolectricTestRunner.class)
public class TaskListSyncJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	static ShadowApplication application() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Logs in and starts the service that the main screen asked for, as the system would. */
	static ServiceController<TaskListSyncService> mainAndService() {
		// Login and its background work make the main screen ask for the service. The intent is
		// checked and then used to create the service, with start id 1.
		AppDriver.loginToMain();
		AppDriver.waitForAsyncTasks();
		Intent started = application().getNextStartedService();
		assertEquals(TaskListSyncService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(TaskListSyncService.class, started).create().startCommand(0, 1);
	}

	static boolean isLocal(String code) {
		// Scans every local task for one with the given code.
		for (MobileTask task : new MobileTaskLogic().list(null, null)) {
			if (code.equals(task.getCode())) {
				return true;
			}
		}
		return false;
	}

	static int taskListRequests(AppDriver app) {
		int count = 0;
		for (BackendState.ReceivedRequest request : app.server.getState().getRequests()) {
			if ("getTaskList".equals(request.operation)) {
				count++;
			}
		}
		return count;
	}

	/** Waits until the service's sync run is over, so the next tick is not skipped as a double. */
	static void waitForRun(TaskListSyncService service) {
		AppDriver.waitUntil(() -> {
			try {
				// mSyncRun is private, so reflection reads the Future of the current run. Null or
				// done means no run is in progress.
				Field run = TaskListSyncService.class.getDeclaredField("mSyncRun");
				run.setAccessible(true);
				Future<?> future = (Future<?>) run.get(service);
				return future == null || future.isDone();
			} catch (ReflectiveOperationException e) {
				// A missing field fails the test instead of letting the wait run on.
				throw new AssertionError(e);
			}
		});
	}

	static void passTime(int seconds) {
		// Advances the main looper's clock and runs every post that falls due in that span, so
		// timer ticks come without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void serviceSyncsTheTaskListAtTheIntervalChosenInSettings() throws Exception {
		ServiceController<TaskListSyncService> service = mainAndService();
		MainActivity main = MainActivity.getInstance();
		PreferenceFragment page = SettingsJobTest.openPage(main, "Synchronisation");
		SettingsJobTest.click(page, "task_sync_time");
		// Idling shows the dialog listing the intervals.
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.newlist);
		choices.performItemClick(null, 1, 1); // 1 minute
		// the main screen restarts the service on the change; it takes the new interval
		service.withIntent(application().getNextStartedService()).startCommand(0, 2);
		// WO-102 is finished on the server, so the next sync must drop it from the device.
		app.server.getState().getTask("WO-102").state = BackendState.STATE_COMPLETED;

		// Half of the one-minute interval passes, so no sync is due. The short real sleep gives
		// any run that did start time to end, and WO-102 must still be local.
		passTime(30);
		Thread.sleep(500);
		assertTrue(isLocal("WO-102"));
		// 30 + 30 = 60 seconds reaches the interval, so the sync removes WO-102.
		passTime(30);
		AppDriver.waitUntil(() -> !isLocal("WO-102"));
		waitForRun(service.get());

		app.server.getState().getTask("WO-101").state = BackendState.STATE_COMPLETED;
		// Another full minute brings the next tick, which removes WO-101, while WO-103 is
		// untouched and stays.
		passTime(60);
		AppDriver.waitUntil(() -> !isLocal("WO-101"));
		assertTrue(isLocal("WO-103"));
	}

	@Test
	public void turningSyncOffStopsTheServiceAndItsRuns() throws Exception {
		ServiceController<TaskListSyncService> service = mainAndService();
		PreferenceFragment page = SettingsJobTest.openPage(MainActivity.getInstance(), "Synchronisation");

		// Switching sync off makes the main screen stop the service.
		SettingsJobTest.click(page, "sync");

		Intent stopped = application().getNextStoppedService();
		assertEquals(TaskListSyncService.class.getName(), stopped.getComponent().getClassName());
		// The stop request is only recorded, so destroy runs the service's own shutdown, which
		// must end its timer.
		service.destroy();
		int requests = taskListRequests(app);
		// Two minutes of looper time plus a real pause would let any leftover tick run, yet the
		// getTaskList count must not grow.
		passTime(120);
		Thread.sleep(500);
		assertEquals(requests, taskListRequests(app));
	}

	@Test
	public void closingTheMainScreenStopsTheService() {
		mainAndService();
		// A second main screen is set up. Its start request is taken from the queue, and no stop
		// is queued yet.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.waitForAsyncTasks();
		assertNotNull(application().getNextStartedService());
		assertNull(application().getNextStoppedService());

		// Destroying the main screen must request the service's stop.
		main.destroy();

		Intent stopped = application().getNextStoppedService();
		assertEquals(TaskListSyncService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void aDataCollectionChangedOnTheServerIsUpdatedAtTheNextSync() throws Exception {
		AppDriver.loginToMain();
		AppDriver.waitForAsyncTasks();
		// changed on the server after the device took its copy, which carries the download time
		Thread.sleep(1000);
		BackendState.Task collection = app.server.getState().getTask("DC-201");
		collection.name = "Storm damage observation";
		// Renewing the server's timestamp is what makes the copy differ from the one the device
		// downloaded.
		collection.timestamp = BackendState.now();

		// The sync is called directly, without the service.
		new MobileServerSync(RuntimeEnvironment.getApplication()).syncTaskList();

		// A task with only its code set serves as the search example.
		MobileTask search = new MobileTask();
		search.setCode("DC-201");
		assertEquals("Storm damage observation", new MobileTaskLogic().list(search, null).get(0).getName());
	}
}
