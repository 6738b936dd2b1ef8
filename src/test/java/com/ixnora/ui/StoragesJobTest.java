/*
 * Tests the storages screen opened from the drawer. It downloads projects and storages and uploads
 * the projects, storages, loadings, operational messages and moisture measurements kept on the
 * device. It shows a banner while a loading is still under way. It keeps stored copies when
 * offline or when a download fails. The helpers first wait for the work-order screen's syncs, then
 * wait until the list is shown and the progress line no longer shows a running sync. Server state
 * and the local logic classes are read afterwards to compare both sides.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.common.DateFormat;
import com.ixnora.logic.MobileProjectLogic;
import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.logic.MoistureMeasurementLogic;
import com.ixnora.logic.OperationalMessageLogic;
import com.ixnora.logic.StorageLoadingLogic;
import com.ixnora.model.MobileProject;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.model.OperationalMessage;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.activity.IncompleteLoadingActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.fragment.StoragesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 16: the storages list and its sync with the backend, deleting storages, the incomplete-loadings banner. */
@RunWith(RobolectricTestRunner.class)
public class StoragesJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/**
	 * Opens Storages from the drawer and waits until its list is shown and no progress is left.
	 * It first waits until the work-order screen has read its list once (it then syncs a second
	 * time), as that read must not come back to a detached fragment.
	 */
	static StoragesFragment openStorages(AppDriver app, MainActivity main) {
		waitForWorkOrders(app);
		return openStorages(main);
	}

	static void waitForWorkOrders(AppDriver app) {
		// The wait is done once at least two getTaskList requests have reached the backend.
		AppDriver.waitUntil(() -> app.server.getState().getRequests().stream()
				.filter(r -> "getTaskList".equals(r.operation)).count() >= 2);
	}

	static StoragesFragment openStorages(MainActivity main) {
		NavigationView navigation = main.findViewById(R.id.navigation);
		navigation.getMenu().performIdentifierAction(R.id.navigation_storages, 0);
		// The fragment swap is asynchronous, so the test waits until the current-fragment tag
		// holds a StoragesFragment.
		AppDriver.waitUntil(() -> main.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.CURRENT_FRAGMENT_TAG) instanceof StoragesFragment);
		StoragesFragment storages = (StoragesFragment) main.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.CURRENT_FRAGMENT_TAG);
		// The fragment reference is taken once, and the test then waits for its view and for the
		// sync chain to end.
		AppDriver.waitUntil(() -> storages.getView() != null && !busy(storages));
		return storages;
	}

	/** The progress line shows "Updating..." or "Downloading storages..." while the sync chain runs. */
	static boolean busy(StoragesFragment storages) {
		View view = storages.getView();
		// Both conditions are needed, because the same layout also shows the incomplete-loadings
		// banner. The banner is visible, but its text does not end in "...", so it does not count
		// as busy.
		return view.findViewById(R.id.progress_layout).getVisibility() == View.VISIBLE
				&& ((TextView) view.findViewById(R.id.progress_title)).getText().toString().endsWith("...");
	}

	static List<String> rows(StoragesFragment storages) {
		ListView list = storages.getView().findViewById(R.id.storages_list);
		List<String> rows = new ArrayList<>();
		// Each row is built fresh from the adapter rather than read from the screen, so rows
		// outside the visible area still count.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.storage_name_label)).getText().toString());
		}
		return rows;
	}

	@Test
	public void openingStoragesDownloadsProjectsAndStoragesAndListsThem() {
		MainActivity main = AppDriver.loginToMain();

		StoragesFragment storages = openStorages(app, main);

		List<String> rows = rows(storages);
		assertEquals(2, rows.size());
		assertTrue(rows.toString(), rows.contains("Energy wood 2025 EW25-701"));
		assertTrue(rows.toString(), rows.contains("Clearings north CN25-702"));
		// The local table holds exactly the two downloaded storages.
		assertEquals(2, new MobileStorageLogic().list(null, null).size());
		List<String> projects = new ArrayList<>();
		for (MobileProject project : new MobileProjectLogic().list(null, null)) {
			// Projects are compared as "server id:code" pairs.
			projects.add(project.getProjectId() + ":" + project.getCode());
		}
		assertTrue(projects.toString(), projects.contains("501:EW25") && projects.contains("502:CN25"));
		assertEquals(View.GONE, storages.getView().findViewById(R.id.progress_layout).getVisibility());
	}

	@Test
	public void openingStoragesUploadsWhatWasKeptOnTheDevice() {
		MainActivity main = AppDriver.loginToMain();
		String now = new DateFormat().getTimestamp();
		MobileProject project = new MobileProject();
		project.setName("Offline project");
		project.setCode("OP25");
		// An empty project id marks a project that is not yet on the server.
		project.setProjectId("");
		long projectRow = new MobileProjectLogic().insert(project).getObjectId();
		MobileStorage storage = new MobileStorage();
		// The storage points at its project through the project's local row id, stored as text in
		// the project name.
		storage.setProjectName(String.valueOf(projectRow));
		storage.setMaterialType("chips:Wood chips");
		storage.setState("10:Drying");
		storage.setCovered("1:Yes");
		storage.setPileLocation("1:Right");
		storage.setRoadCondition("summer:Summer");
		storage.setInitialPileCount("2");
		storage.setRemainingLm3("50");
		storage.setFileAttachments("");
		storage.setTimestamp(now);
		new MobileStorageLogic().insert(storage);
		StorageLoading loading = new StorageLoading();
		// The loading belongs to storage 701, which already exists on the server.
		loading.setMobileStorageId(701);
		loading.setDestination("Power plant Kaukas (R)");
		loading.setDestinationId("1");
		loading.setLooseM3("30");
		loading.setKm("12");
		loading.setStorageEmpty(false);
		loading.setCompleted(true);
		long loadingRow = new StorageLoadingLogic().insert(loading);
		OperationalMessage message = new OperationalMessage();
		message.setType(11);
		// The message's parent is the loading's local row, which the upload has to turn into the
		// server's loading id.
		message.setParentId(loadingRow);
		message.setMessage("11:Chipping");
		message.setTimestamp(now);
		new OperationalMessageLogic().insert(message);
		MoistureMeasurement measurement = new MoistureMeasurement();
		measurement.setStorageId(701L);
		measurement.setType("mobile manual");
		measurement.setMoisture("38");
		measurement.setTemperature("5");
		measurement.setMeasurementTime("2025-03-15T10:00:00Z");
		measurement.setRecordType("exist");
		measurement.setTimestamp(now);
		new MoistureMeasurementLogic().insert(measurement);

		StoragesFragment storages = openStorages(app, main);

		BackendState server = app.server.getState();
		// Index 2 is the third project, after the two the backend already held.
		BackendState.Project uploadedProject = server.getProjects().get(2);
		assertEquals("OP25", uploadedProject.code);
		// The local project takes the id the server gave it.
		assertEquals(String.valueOf(uploadedProject.id), new MobileProjectLogic().get(projectRow).getProjectId());
		// The new storage is listed under the uploaded project with the identifier the server gave
		// it.
		assertTrue(rows(storages).toString(), rows(storages).contains("Offline project OP25-703"));
		assertEquals(3, new MobileStorageLogic().list(null, null).size());
		BackendState.Loading uploadedLoading = server.getLoadings().get(0);
		assertEquals(BackendState.LOADING_COMPLETED, uploadedLoading.state);
		assertEquals(Integer.valueOf(701), uploadedLoading.storageId);
		// The operational message is linked to the server id of the loading, not to its local row.
		assertEquals(Integer.valueOf(uploadedLoading.id), server.getOperationalMessages().get(0).loadingId);
		assertEquals("38", server.getMoistureMeasurements().get(0).moisture);
		assertEquals(Integer.valueOf(701), server.getMoistureMeasurements().get(0).storageId);
		// Once sent, loadings, messages and measurements are removed from the device.
		assertTrue(new StorageLoadingLogic().list(null, null).isEmpty());
		assertTrue(new OperationalMessageLogic().list(null, null).isEmpty());
		assertTrue(new MoistureMeasurementLogic().list(null, null).isEmpty());
	}

	/** A loading of storage EW25-701 already sent, on its way to the power plant. */
	private static void insertLoadingOnItsWay() {
		StorageLoading loading = new StorageLoading();
		loading.setMobileStorageId(701);
		// A loading message id marks the loading as already sent. Not being completed, with
		// DELIVERED as the next action, keeps it incomplete.
		loading.setLoadingMessageId("1");
		loading.setDestination("Power plant Kaukas (R)");
		loading.setLooseM3("30");
		loading.setStorageEmpty(false);
		loading.setCompleted(false);
		loading.setNextAction(StorageLoading.DELIVERED);
		new StorageLoadingLogic().insert(loading);
	}

	@Test
	public void anIncompleteLoadingShowsTheBannerThatOpensIncompleteLoadings() {
		MainActivity main = AppDriver.loginToMain();
		insertLoadingOnItsWay();

		StoragesFragment storages = openStorages(app, main);

		View banner = storages.getView().findViewById(R.id.progress_layout);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(main.getString(R.string.incompleteLoadingsMessage),
				((TextView) storages.getView().findViewById(R.id.progress_title)).getText().toString());
		banner.performClick();
		AppDriver.next(main, IncompleteLoadingActivity.class);
	}

	@Test
	public void offlineOnlyTheStoredStoragesAreListedAndNothingIsSent() {
		MainActivity main = AppDriver.loginToMain();
		MobileStorage stored = new MobileStorage();
		// This storage has a server id and an identifier, so it can be listed.
		stored.setMobileStorageId(701);
		stored.setStorageIdentifier("EW25-701");
		stored.setProjectName("Energy wood 2025");
		new MobileStorageLogic().insert(stored);
		MobileStorage notSent = new MobileStorage();
		// This storage has only a project reference and no server id, so it was never sent. It
		// stays in the table but is not listed.
		notSent.setProjectName("1");
		new MobileStorageLogic().insert(notSent);
		// The work-order syncs are awaited while still online, so their requests are in the count
		// taken before opening.
		waitForWorkOrders(app);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		int requests = app.server.getState().getRequests().size();

		// The wait has already run, so the overload without the backend is enough here.
		StoragesFragment storages = openStorages(main);

		assertEquals(Arrays.asList("Energy wood 2025 EW25-701"), rows(storages));
		assertEquals(2, new MobileStorageLogic().list(null, null).size());
		assertEquals(requests, app.server.getState().getRequests().size());
	}

	@Test
	public void storageWhoseDownloadFailsKeepsItsStoredCopy() {
		MainActivity main = AppDriver.loginToMain();
		MobileStorage stored = new MobileStorage();
		stored.setMobileStorageId(701);
		stored.setStorageIdentifier("EW25-701");
		stored.setProjectName("Energy wood 2025");
		stored.setProjectNumber("2025-1");
		stored.setRemainingM3("130.0");
		stored.setTimestamp("2025-01-05T09:00:00Z");
		new MobileStorageLogic().insert(stored);
		// From here the backend fails the getMobileStorage operation.
		app.server.getState().failOperation("getMobileStorage");

		StoragesFragment storages = openStorages(app, main);

		assertEquals(Arrays.asList("Energy wood 2025 EW25-701"), rows(storages));
		List<MobileStorage> kept = new MobileStorageLogic().list(null, null);
		assertEquals(1, kept.size());
		// The stored remaining volume is unchanged, so the failed download neither replaced nor
		// removed the row.
		assertEquals("130.0", kept.get(0).getRemainingM3());
	}

	@Test
	public void aNewStorageThatCannotBeSentEndsTheSyncAfterOneDownload() {
		MainActivity main = AppDriver.loginToMain();
		StoragesFragment storages = openStorages(app, main);
		// Number of storage-list downloads before the new storage is added.
		long downloads = storageListRequests(app);
		shadowOf(main).clickMenuItem(R.id.menu_create_storage);
		// The form itself is not run; its intent is taken so that a result can be returned for it.
		Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
		// the form saved it without a project, so the server cannot take it
		MobileStorage noProject = new MobileStorage();
		noProject.setProjectName("");
		noProject.setInitialPileCount("3");
		noProject.setRemainingLm3("150");
		new MobileStorageLogic().insert(noProject);

		// Returning OK from the form starts a sync. Exactly one more getStorageList request means
		// the sync ended after that download instead of repeating it.
		shadowOf(main).receiveResult(form, Activity.RESULT_OK, null);
		AppDriver.waitForAsyncTasks();

		assertEquals(downloads + 1, storageListRequests(app));
		// The unsent storage is not listed, so the list still shows two rows.
		assertEquals(2, rows(storages).size());
	}

	private static long storageListRequests(AppDriver app) {
		return app.server.getState().getRequests().stream().filter(r -> "getStorageList".equals(r.operation)).count();
	}

	@Test
	public void leavingStoragesWhileTheLoadingsAreCheckedAgainKeepsTheAppRunning() {
		MainActivity main = AppDriver.loginToMain();
		insertLoadingOnItsWay();
		StoragesFragment storages = openStorages(app, main);
		// A click on the banner opens the incomplete loadings for a result.
		storages.getView().findViewById(R.id.progress_layout).performClick();
		Intent incompleteLoadings = shadowOf(main).getNextStartedActivityForResult().intent;

		// back from the incomplete loadings the check runs again, and the user opens the work orders at once
		shadowOf(main).receiveResult(incompleteLoadings, Activity.RESULT_CANCELED, null);
		NavigationView navigation = main.findViewById(R.id.navigation);
		navigation.getMenu().performIdentifierAction(R.id.navigation_work_orders, 0);
		// Runs the fragment swap at once, so the storages fragment is detached before the
		// recheck's background work reports back.
		main.getSupportFragmentManager().executePendingTransactions();
		// The recheck then completes while its fragment is detached.
		AppDriver.waitForAsyncTasks();

		assertFalse(storages.isAdded());
		// The fragment is gone and the main screen is still running, so the late result did not
		// end the activity.
		assertFalse(main.isFinishing());
	}
}
