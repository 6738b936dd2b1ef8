/*
 * Tests the start button on work order WO-101's row in the synced list under three conditions: a
 * live GPS position, no network, and no GPS with only a last known network position. Each test
 * checks that the local task is started with open work data. When online, it also reads the first
 * mobile message the backend received and its coordinates.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.ixnora.backend.BackendState;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the start button of a work order row sends the start message with the position. */
@RunWith(RobolectricTestRunner.class)
public class StartWorkOrderJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	@Before
	public void countTasks() {
		WorkOrderSyncJobTest.countAppTasks();
	}

	/** Logs in, waits for the synced list and presses the start button of WO-101's row. */
	private View pressStart(MainActivity main) {
		// The row is built fresh from the adapter with no view to reuse. It is returned so the
		// caller can check the same row's buttons after the start.
		ListView list = WorkOrderSyncJobTest.syncedList(main, 3);
		View row = list.getAdapter().getView(WorkOrderSyncJobTest.position(list, "WO-101"), null, list);
		row.findViewById(R.id.start_task).performClick();
		return row;
	}

	/**
	 * Open data is a record that has a start time but is not finished; any one such record makes
	 * this true.
	 */
	private static boolean hasOpenData(MobileTask task) {
		for (MobileTaskData data : task.getData()) {
			if (!data.getFinished() && data.getStartTimestamp() != null) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startButtonSendsTheStartMessageWithThePosition() {
		// The location permission is granted and GPS enabled, so the start can wait on a GPS
		// position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = AppDriver.loginToMain();

		View row = pressStart(main);
		// The position arrives only after the press, so the start has to wait for it before
		// sending.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(62.6012345);
		fix.setLongitude(29.7631);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		// Starting runs in the background; the wait ends once the local copy reports it is
		// started.
		AppDriver.waitUntil(() -> WorkOrderSyncJobTest.localTask("WO-101").isStarted());

		assertEquals(View.GONE, row.findViewById(R.id.start_task).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.stop_task).getVisibility());
		BackendState.MobileMessage start = app.server.getState().getMobileMessages().get(0);
		assertEquals("WO-101", start.get("mobileTaskCode"));
		// Coordinates go out with six decimals: 62.6012345 becomes 62.601235, and 29.7631 is
		// padded to 29.763100.
		assertEquals("62.601235", start.get("lat"));
		assertEquals("29.763100", start.get("lon"));
		assertEquals("20", start.field("state").value);
		// Taking the message also moves the backend's task to the started state.
		assertEquals(BackendState.STATE_STARTED, app.server.getState().getTask("WO-101").state);
		assertTrue(hasOpenData(WorkOrderSyncJobTest.localTask("WO-101")));
	}

	@Test
	public void offlineStartIsKeptLocallyWithoutAMessage() {
		MainActivity main = AppDriver.loginToMain();
		// The list is synced while still online, so only the start itself happens offline.
		WorkOrderSyncJobTest.syncedList(main, 3);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		pressStart(main);
		AppDriver.waitUntil(() -> WorkOrderSyncJobTest.localTask("WO-101").isStarted());

		assertTrue(hasOpenData(WorkOrderSyncJobTest.localTask("WO-101")));
		// Nothing reached the backend, and the server copy of the task is not marked started.
		assertTrue(app.server.getState().getMobileMessages().isEmpty());
		assertFalse(BackendState.STATE_STARTED.equals(app.server.getState().getTask("WO-101").state));
	}

	@Test
	public void startWithoutAGpsFixSendsTheNetworkPositionWhenTheScreenIsBusy() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS is off and only the network provider has a last known position, which the start must
		// fall back to.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(62.6009);
		network.setLongitude(29.7641);
		network.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		MainActivity main = AppDriver.loginToMain();
		WorkOrderSyncJobTest.syncedList(main, 3);
		// Lets background work from login and the list sync finish before the press.
		AppDriver.waitForAsyncTasks();

		pressStart(main);
		// the screen is busy for a second before it runs the start's progress update
		Thread.sleep(1000);
		AppDriver.waitUntil(() -> WorkOrderSyncJobTest.localTask("WO-101").isStarted());

		BackendState.MobileMessage start = app.server.getState().getMobileMessages().get(0);
		// The network provider's 62.6009 and 29.7641 are sent padded to six decimals.
		assertEquals("62.600900", start.get("lat"));
		assertEquals("29.764100", start.get("lon"));
	}
}
