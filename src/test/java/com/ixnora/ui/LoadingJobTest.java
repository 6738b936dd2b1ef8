/*
 * Tests starting a loading from a storage's quick menu and finishing it. storageQuickMenu opens
 * Storages, taps the named storage and waits for the quick-menu fragment. pressLoading opens the
 * loading screen, and chooseOperation answers its question: positive means chipping and negative
 * means transportation. The tests then check what the fake server received and the loading stored
 * locally. A transportation load is saved with its amounts and later unloaded from the same menu
 * button. Chipping starts at once, and a transportation load with empty amounts is refused.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixnora.backend.BackendState;
import com.ixnora.logic.StorageLoadingLogic;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.activity.IncompleteLoadingActivity;
import com.ixnora.ui.activity.LoadingActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.fragment.StoragesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 20: loading at a storage (chipping or transportation, destination, amounts) and its completion. */
@RunWith(RobolectricTestRunner.class)
public class LoadingJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/** Opens Storages, taps the storage with the identifier and returns its quick menu's view. */
	static View storageQuickMenu(AppDriver app, MainActivity main, String identifier) {
		StoragesFragment storages = StoragesJobTest.openStorages(app, main);
		ListView list = storages.getView().findViewById(R.id.storages_list);
		int position = 0;
		// The search has no end check, so the identifier must be one of the listed storages.
		while (!identifier.equals(((MobileStorage) list.getAdapter().getItem(position)).getStorageIdentifier())) {
			position++;
		}
		// The tap passes a null view and an id of 0, so only the position matters.
		list.performItemClick(null, position, 0);
		// The dialog fragment is added before its view is created, so the test waits for both.
		AppDriver.waitUntil(() -> quickMenu(main) != null && quickMenu(main).getView() != null);
		return quickMenu(main).getView();
	}

	private static DialogFragment quickMenu(MainActivity main) {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("quick_menu");
	}

	/** Presses the quick menu's loading button and starts the loading screen it opened. */
	static LoadingActivity pressLoading(MainActivity main, View quickMenu) {
		quickMenu.findViewById(R.id.popup_loading).performClick();
		return AppDriver.next(main, LoadingActivity.class);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void chooseOperation(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// The choice starts background work, which must end before the screen is inspected.
		AppDriver.waitForAsyncTasks();
	}

	private static StorageLoading onlyLocalLoading() {
		List<StorageLoading> loadings = new StorageLoadingLogic().list(null, null);
		assertEquals(1, loadings.size());
		return loadings.get(0);
	}

	@Test
	public void transportationLoadingIsSentWithItsMeasurementAndUnloadingCompletesIt() {
		MainActivity main = AppDriver.loginToMain();
		View menu = storageQuickMenu(app, main, "EW25-701");
		LoadingActivity loading = pressLoading(main, menu);
		// The negative button chooses transportation, which keeps the screen open so the amounts
		// can be filled in.
		chooseOperation(DialogInterface.BUTTON_NEGATIVE);

		((Spinner) loading.findViewById(R.id.loading_destination)).setSelection(1);
		type(loading, R.id.loading_loose_volume, "40");
		type(loading, R.id.loading_weight, "12000");
		type(loading, R.id.loading_distance, "35");
		CreateStorageJobTest.measureByHand(loading, R.id.get_loading_moisture, "31", "12");
		assertEquals("31", ((EditText) loading.findViewById(R.id.loading_moisture)).getText().toString());
		shadowOf(loading).clickMenuItem(R.id.menu_save);
		// Saving finishes the screen, but the operational message may arrive later, so the test
		// waits for both.
		AppDriver.waitUntil(() -> loading.isFinishing() && app.server.getState().getOperationalMessages().size() == 1);

		assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
		BackendState.Loading sent = app.server.getState().getLoadings().get(0);
		assertEquals(Integer.valueOf(701), sent.storageId);
		assertEquals("terminal", sent.destinationType);
		assertEquals("2", sent.destinationId);
		assertEquals("Terminal Joensuu", sent.destination);
		// The four amounts are joined with slashes so that one assertion checks them all.
		assertEquals("40/12000/35/31", sent.looseM3 + "/" + sent.kg + "/" + sent.km + "/" + sent.moisture);
		BackendState.MoistureMeasurement measurement = app.server.getState().getMoistureMeasurements().get(0);
		assertEquals(Integer.valueOf(sent.id), measurement.loadingId);
		assertEquals("31", measurement.moisture);
		// Saving a transportation load sends code 20 for the same server loading.
		assertEquals("20", app.server.getState().getOperationalMessages().get(0).code);
		assertEquals(Integer.valueOf(sent.id), app.server.getState().getOperationalMessages().get(0).loadingId);
		StorageLoading stored = onlyLocalLoading();
		// The local copy stores the server's loading id as its loading message id, and it has
		// already moved to step 3, unloading.
		assertEquals(String.valueOf(sent.id), stored.getLoadingMessageId());
		assertEquals(Integer.valueOf(3), stored.getNextAction());

		// back in the quick menu, the same button now unloads the open loading
		shadowOf(main).receiveResult(loading.getIntent(), Activity.RESULT_OK, null);
		ImageView button = menu.findViewById(R.id.popup_loading);
		// The quick menu's loading button turns into the unloading icon once the menu sees an open
		// loading for this storage.
		AppDriver.waitUntil(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_quick_menu_unloading);
		LoadingActivity unloading = pressLoading(main, menu);
		assertEquals("Energy wood 2025 - EW25-701", unloading.getSupportActionBar().getTitle().toString());
		// The unloading screen opens with the saved volume already filled in.
		assertEquals("40", ((EditText) unloading.findViewById(R.id.loading_loose_volume)).getText().toString());
		View unload = unloading.findViewById(R.id.loading_unload);
		assertEquals(View.VISIBLE, unload.getVisibility());
		unload.performClick();
		AppDriver.waitUntil(unloading::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(unloading).getResultCode());
		assertEquals(BackendState.LOADING_COMPLETED, app.server.getState().getLoadings().get(0).state);
		// Unloading updates the same server loading instead of adding a second one.
		assertEquals(1, app.server.getState().getLoadings().size());
		// The local copy is removed once the loading is completed.
		assertTrue(new StorageLoadingLogic().list(null, null).isEmpty());
	}

	@Test
	public void chippingStartsAtOnceAndOpensTheIncompleteLoadings() {
		MainActivity main = AppDriver.loginToMain();
		LoadingActivity loading = pressLoading(main, storageQuickMenu(app, main, "CN25-702"));

		// The positive button chooses chipping, which needs no form and finishes the screen
		// straight away.
		chooseOperation(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitUntil(() -> loading.isFinishing() && app.server.getState().getOperationalMessages().size() == 1);

		// Chipping then opens the incomplete-loadings list.
		AppDriver.next(loading, IncompleteLoadingActivity.class);
		BackendState.Loading sent = app.server.getState().getLoadings().get(0);
		assertEquals(Integer.valueOf(702), sent.storageId);
		// Chipping is sent with zero amounts and code 11, and the local copy waits at step 1.
		assertEquals("0/0/0", sent.looseM3 + "/" + sent.kg + "/" + sent.km);
		assertEquals("11", app.server.getState().getOperationalMessages().get(0).code);
		assertEquals(Integer.valueOf(1), onlyLocalLoading().getNextAction());
	}

	@Test
	public void transportationWithEmptyAmountsIsNotSaved() {
		MainActivity main = AppDriver.loginToMain();
		LoadingActivity loading = pressLoading(main, storageQuickMenu(app, main, "EW25-701"));
		chooseOperation(DialogInterface.BUTTON_NEGATIVE);
		// Only the volume is filled in, so weight and distance stay empty.
		type(loading, R.id.loading_loose_volume, "40");

		shadowOf(loading).clickMenuItem(R.id.menu_save);
		AppDriver.waitForAsyncTasks();

		// The refusal is shown as a toast; the screen stays open and nothing is stored or sent.
		assertEquals(loading.getString(R.string.fillRequiredFields), ShadowToast.getTextOfLatestToast());
		assertFalse(loading.isFinishing());
		assertTrue(app.server.getState().getLoadings().isEmpty());
		assertTrue(new StorageLoadingLogic().list(null, null).isEmpty());
	}
}
