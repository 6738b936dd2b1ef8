/*
 * Exercises the incomplete-loadings screen that is reached from the Storages banner.
 * openIncompleteLoadings stores a chipping loading locally, opens Storages, taps the banner and
 * waits for the first row. The tests then tap the row's step buttons in turn: stop chipping, start
 * transport and delivered. Each step changes the loading's next action from 1 to 2 to 3 and sends
 * operational messages to the fake server. Other tests cover editing amounts, pressing a step
 * while offline, rebinding a recycled row, and the timing of a list reload.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.logic.OperationalMessageLogic;
import com.ixnora.logic.StorageLoadingLogic;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.OperationalMessage;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.activity.IncompleteLoadingActivity;
import com.ixnora.ui.activity.LoadingActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.adapter.IncompleteLoadingRecyclerAdapter;
import com.ixnora.ui.fragment.StoragesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Job 21: the incomplete loadings: edit, stop chipping, start transport, delivered. */
@RunWith(RobolectricTestRunner.class)
public class IncompleteLoadingJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/**
	 * This is set only by openIncompleteLoadings, so every test must call that first; row(),
	 * rows() and the result hand-backs all read it.
	 */
	private IncompleteLoadingActivity list;

	/**
	 * Keeps a chipping loading at storage EW25-701 that has not reached the server yet, opens
	 * Storages (which sends it) and taps the incomplete-loadings banner.
	 */
	private void openIncompleteLoadings() {
		MainActivity main = AppDriver.loginToMain();
		// The amounts are filled in, but setCompleted(false) and a next action of 1 keep the
		// loading unfinished, waiting for its stop-chipping step.
		StorageLoading loading = new StorageLoading();
		loading.setMobileStorageId(701);
		loading.setDestinationId("2");
		loading.setDestination("Terminal Joensuu (T)");
		loading.setLooseM3("40");
		loading.setKg("12000");
		loading.setKm("35");
		loading.setMoisture("31");
		loading.setStorageEmpty(false);
		loading.setCompleted(false);
		loading.setNextAction(1);
		new StorageLoadingLogic().insert(loading);

		StoragesFragment storages = StoragesJobTest.openStorages(app, main);
		TextView banner = storages.getView().findViewById(R.id.progress_title);
		// The banner text proves that Storages found an incomplete loading before it is tapped.
		assertEquals(main.getString(R.string.incompleteLoadingsMessage), banner.getText().toString());
		storages.getView().findViewById(R.id.progress_layout).performClick();
		list = AppDriver.next(main, IncompleteLoadingActivity.class);
		// The row may not exist yet, because the list fills and lays out its rows after the
		// activity starts.
		AppDriver.waitUntil(() -> row() != null);
	}

	private View row() {
		// This returns null until the RecyclerView has bound and laid out position 0, so row()
		// yields null rather than failing.
		RecyclerView.ViewHolder holder = rows().findViewHolderForAdapterPosition(0);
		return holder != null ? holder.itemView : null;
	}

	/** The fragment's list; the layout's fragment id replaces the list's own id. */
	private RecyclerView rows() {
		// The fragment's root view is the RecyclerView itself, which is why its view is cast
		// directly.
		return (RecyclerView) list.getSupportFragmentManager().findFragmentById(R.id.incomplete_loading_fragment).getView();
	}

	private static StorageLoading stored() {
		List<StorageLoading> loadings = new StorageLoadingLogic().list(null, null);
		// This fails unless exactly one loading is stored, so no step may create a second local
		// copy.
		assertEquals(1, loadings.size());
		return loadings.get(0);
	}

	private static int shown(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	@Test
	public void stopChippingStartTransportAndDeliveredTakeTheLoadingToItsEnd() {
		openIncompleteLoadings();
		// The loading the server received when Storages opened is kept so its id can be matched
		// against the later messages.
		BackendState.Loading sent = app.server.getState().getLoadings().get(0);
		View row = row();
		assertEquals("Energy wood 2025 - EW25-701", ((TextView) row.findViewById(R.id.loading_name_label)).getText().toString());
		assertEquals(View.VISIBLE, shown(row, R.id.stop_chipping));

		row.findViewById(R.id.stop_chipping).performClick();
		AppDriver.waitUntil(() -> app.server.getState().getOperationalMessages().size() == 1);
		// The server count alone does not prove that the local update finished, so the background
		// tasks are also awaited before the stored step is read.
		AppDriver.waitForAsyncTasks();
		assertEquals(View.VISIBLE, shown(row, R.id.start_delivering));
		assertEquals(Integer.valueOf(2), stored().getNextAction());

		row.findViewById(R.id.start_delivering).performClick();
		AppDriver.waitUntil(() -> app.server.getState().getOperationalMessages().size() == 2);
		AppDriver.waitForAsyncTasks();
		assertEquals(Integer.valueOf(3), stored().getNextAction());
		List<BackendState.OperationalMessage> messages = app.server.getState().getOperationalMessages();
		// The codes are joined in arrival order, so this checks both which messages were sent and
		// that stop chipping (12) came before start transport (20).
		assertEquals("12 20", messages.get(0).code + " " + messages.get(1).code);
		// The second message refers to the server's loading id, not to the local row id.
		assertEquals(Integer.valueOf(sent.id), messages.get(1).loadingId);

		row.findViewById(R.id.delivered).performClick();
		LoadingActivity unloading = AppDriver.next(list, LoadingActivity.class);
		assertEquals("Energy wood 2025 - EW25-701", unloading.getSupportActionBar().getTitle().toString());
		unloading.findViewById(R.id.loading_unload).performClick();
		// Unloading finishes the screen once the completion is done.
		AppDriver.waitUntil(unloading::isFinishing);

		assertEquals(BackendState.LOADING_COMPLETED, app.server.getState().getLoadings().get(0).state);
		// Completing the loading removes it from local storage as well as marking it completed on
		// the server.
		assertTrue(new StorageLoadingLogic().list(null, null).isEmpty());
		// The unloading screen's result is handed back to the list, which then reloads and finds
		// nothing left.
		shadowOf(list).receiveResult(unloading.getIntent(), shadowOf(unloading).getResultCode(), null);
		AppDriver.waitUntil(() -> rows().getAdapter().getItemCount() == 0);
	}

	@Test
	public void aRowReusedForAnotherLoadingShowsOnlyThatLoadingsStep() {
		openIncompleteLoadings();
		// This holder was bound for a loading whose next action is 1, so its stop-chipping button
		// is showing.
		RecyclerView.ViewHolder holder = rows().findViewHolderForAdapterPosition(0);
		IncompleteLoadingRecyclerAdapter adapter = (IncompleteLoadingRecyclerAdapter) rows().getAdapter();
		StorageLoading transported = stored();
		// The same stored loading is moved to step 3 and then bound into the old holder, which
		// imitates the RecyclerView reusing a row.
		transported.setNextAction(3);
		adapter.removeAll();
		// An empty MobileStorage is enough here, because the test only checks which step buttons
		// are visible.
		adapter.addItem(transported, new MobileStorage());

		adapter.bindViewHolder((IncompleteLoadingRecyclerAdapter.ViewHolder) holder, 0);

		// If binding only showed views and never hid them, stop chipping would stay visible from
		// the earlier bind.
		assertEquals(View.GONE, shown(holder.itemView, R.id.stop_chipping));
		assertEquals(View.VISIBLE, shown(holder.itemView, R.id.delivered));
	}

	@Test
	public void editSavesTheChangedAmountsAndTheListShowsThem() {
		openIncompleteLoadings();

		row().findViewById(R.id.action_edit_loading).performClick();
		LoadingActivity edit = AppDriver.next(list, LoadingActivity.class);
		LoadingJobTest.type(edit, R.id.loading_weight, "15000");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		AppDriver.waitUntil(edit::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("15000", stored().getKg());
		// Editing the amounts must not move the loading to another step.
		assertEquals(Integer.valueOf(1), stored().getNextAction());
		// The result is handed to the list by hand, and the list must then reload and show the new
		// weight.
		shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		AppDriver.waitUntil(() -> row() != null
				&& ((TextView) row().findViewById(R.id.loading_kg_label)).getText().toString().endsWith(": 15000"));
	}

	@Test
	public void stopChippingOfflineIsKeptAsAMessageForLater() {
		openIncompleteLoadings();
		ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		row().findViewById(R.id.stop_chipping).performClick();
		AppDriver.waitForAsyncTasks();

		// Nothing reached the server, yet the local step still moved to 2.
		assertTrue(app.server.getState().getOperationalMessages().isEmpty());
		assertEquals(Integer.valueOf(2), stored().getNextAction());
		List<OperationalMessage> kept = new OperationalMessageLogic().list(null, null);
		assertEquals(1, kept.size());
		// The kept message starts with the stop-chipping code 12 and a colon.
		assertTrue(kept.get(0).getMessage().startsWith("12:"));
		// The kept message is linked to its loading both by the local id and by the loading
		// message id, so it can be sent later.
		assertEquals(stored().getId(), kept.get(0).getParentId());
		assertEquals(stored().getLoadingMessageId(), kept.get(0).getLoadingMessageId());
	}

	@Test
	public void aReloadChangesTheRowsOnlyTogetherWithTheListsNotice() throws Exception {
		openIncompleteLoadings();
		StorageLoading second = new StorageLoading();
		second.setMobileStorageId(702);
		second.setDestination("Terminal Joensuu (T)");
		second.setLooseM3("20");
		second.setStorageEmpty(false);
		second.setCompleted(false);
		second.setNextAction(1);
		new StorageLoadingLogic().insert(second);
		row().findViewById(R.id.action_edit_loading).performClick();
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;

		// back from the editor the list reloads; its background part ends and hands its result to
		// the UI thread, which has not run it yet
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
		// AsyncTask's shared pool shows whether any background work is still running.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 60000;
		// The loop waits until the main looper has work queued and no pool thread is busy. That is
		// the moment when the reload's background part is done but its UI-thread part has not yet
		// run. It polls every 20 ms for up to 60 s.
		while (shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}

		// At this moment the adapter must still report one row, because the new data may reach it
		// only through the UI-thread step.
		assertEquals(1, rows().getAdapter().getItemCount());
		// Once the main thread runs that step, both loadings appear.
		AppDriver.waitUntil(() -> rows().getAdapter().getItemCount() == 2);
	}
}
