/*
 * Exercises the new-storage form in six tests. A full save with a position, a hand-typed moisture
 * reading and a camera photo reaches the backend. Other tests cover a missing required field,
 * saving without coordinates after a confirmation, a save retried after a database failure, a
 * device with no project, and a photo kept across a rebuilt quick menu. openForm and type are also
 * used by other job tests. The tests expect two storages on the device at the start, so a
 * successful save leaves three.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.common.Config;
import com.ixnora.db.DbOpenHelper;
import com.ixnora.logic.MobileProjectLogic;
import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.logic.MoistureMeasurementLogic;
import com.ixnora.model.MobileProject;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.ui.activity.CreateStorageActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.MoistureMeasurementActivity;
import com.ixnora.ui.fragment.StoragesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Job 17: create a storage with a photo and a moisture measurement; it is sent when the list is back. */
@RunWith(RobolectricTestRunner.class)
public class CreateStorageJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	private final Application application = RuntimeEnvironment.getApplication();

	/** Opens the storage list from the drawer, then the new-storage form from its menu. */
	static CreateStorageActivity openForm(AppDriver app, MainActivity main) {
		StoragesJobTest.openStorages(app, main);
		shadowOf(main).clickMenuItem(R.id.menu_create_storage);
		return AppDriver.next(main, CreateStorageActivity.class);
	}

	/**
	 * Replaces the text of the view with the given id; that view must be an EditText or the cast
	 * fails.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Takes a picture from the form's quick menu with a camera app and closes the menu. */
	private String takePhoto(CreateStorageActivity form) throws Exception {
		// Opens the quick menu and shoots. It then dismisses the menu and idles the looper, so the
		// dismissal is applied before the form is used again.
		DialogFragment menu = openQuickMenu(form);
		String photo = shoot(form, menu);
		menu.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return photo;
	}

	private static DialogFragment openQuickMenu(CreateStorageActivity form) {
		// The camera app is installed first, so the menu's camera entry has an activity to start.
		AppDriver.installCamera();
		shadowOf(form).clickMenuItem(R.id.menu_quick_task_menu);
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("quick_menu");
	}

	/** Takes a picture with the camera app from the open quick menu and returns its name. */
	private static String shoot(CreateStorageActivity form, DialogFragment menu) throws Exception {
		menu.getView().findViewById(R.id.popup_camera).performClick();
		Intent shot = shadowOf(form).getNextStartedActivityForResult().intent;
		// The photo's name is the last path segment of the URI the form passed as EXTRA_OUTPUT,
		// with its .jpg ending removed.
		String photo = ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment().replace(".jpg", "");
		try (FileOutputStream out = new FileOutputStream(new File(Config.EXTERNAL_PATH, photo + ".jpg"))) {
			// Writes a real 800 × 600 JPEG under that name in Config.EXTERNAL_PATH, so the file
			// exists when the form receives the camera's OK result.
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(shot, Activity.RESULT_OK, new Intent());
		return photo;
	}

	/** Opens the moisture measurement with the form's button, types moisture and temperature, saves it and returns to the form. */
	static void measureByHand(Activity form, int button, String moisture, String temperature) {
		form.findViewById(button).performClick();
		MoistureMeasurementActivity meter = AppDriver.next(form, MoistureMeasurementActivity.class);
		// The edit button switches the meter to typed input before moisture and temperature are
		// entered.
		meter.findViewById(R.id.measurement_edit).performClick();
		type(meter, R.id.edt_measurement_moisture, moisture);
		type(meter, R.id.edt_measurement_temperature, temperature);
		shadowOf(meter).clickMenuItem(R.id.moisture_save);
		// Delivers the meter's own result code and result intent to the form, as if the meter
		// activity had returned to it.
		shadowOf(form).receiveResult(meter.getIntent(), shadowOf(meter).getResultCode(), shadowOf(meter).getResultIntent());
	}

	@Test
	public void storageWithPhotoAndMoistureIsSavedAndThenSentToTheServer() throws Exception {
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = AppDriver.loginToMain();
		CreateStorageActivity form = openForm(app, main);

		// The form is given a position before saving, and the backend later receives these same
		// latitude and longitude strings.
		AppDriver.showFix(form, 62.601, 29.7636, "29.7636");

		measureByHand(form, R.id.get_moisture, "41.5", "4");
		assertEquals("41.5", ((TextView) form.findViewById(R.id.storage_moisture)).getText().toString());

		String photo = takePhoto(form);

		type(form, R.id.storage_initial_pile_count, "3");
		type(form, R.id.storage_estimate_im3, "150");
		type(form, R.id.storage_notice, "Next to the gate");
		shadowOf(form).clickMenuItem(R.id.menu_save);
		AppDriver.waitUntil(form::isFinishing);
		// Two storages were on the device before this save, so there are three after it.
		assertEquals(3, new MobileStorageLogic().list(null, null).size());

		// RESULT_CANCELED is delivered to main for the form's intent. The wait then polls until
		// the list shows three rows and is no longer busy.
		shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_CANCELED, null);
		StoragesFragment storages = (StoragesFragment) main.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.CURRENT_FRAGMENT_TAG);
		AppDriver.waitUntil(() -> StoragesJobTest.rows(storages).size() == 3 && !StoragesJobTest.busy(storages));

		assertTrue(StoragesJobTest.rows(storages).contains("Energy wood 2025 EW25-703"));
		BackendState server = app.server.getState();
		// Index 2 is the third storage, the new one. The pile count typed as 3 arrives as "3",
		// while the estimate typed as 150 arrives as "150.0".
		BackendState.Storage sent = server.getStorages().get(2);
		assertEquals(501, sent.projectId);
		assertEquals("62.601", sent.lat);
		assertEquals("29.7636", sent.lon);
		assertEquals("Next to the gate", sent.notice);
		assertEquals("3", sent.pileCount);
		assertEquals("150.0", sent.remainingIm3);
		assertEquals(1, sent.attachments.size());
		BackendState.MoistureMeasurement measurement = server.getMoistureMeasurements().get(0);
		// The measurement is linked to the storage's server id. Once it has been sent, no local
		// measurement remains, while the photo file stays on disk.
		assertEquals(Integer.valueOf(sent.id), measurement.storageId);
		assertEquals("41.5", measurement.moisture);
		assertTrue(new MoistureMeasurementLogic().list(null, null).isEmpty());
		assertTrue(new File(Config.EXTERNAL_PATH, photo + ".jpg").exists());
	}

	@Test
	public void anEmptyRequiredFieldKeepsTheFormOpenAndSavesNothing() {
		MainActivity main = AppDriver.loginToMain();
		CreateStorageActivity form = openForm(app, main);
		// Only the estimate is typed and the pile count stays empty, so the save is refused with a
		// toast.
		type(form, R.id.storage_estimate_im3, "150");

		shadowOf(form).clickMenuItem(R.id.menu_save);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(form.isFinishing());
		assertEquals(form.getString(R.string.fillRequiredFields), ShadowToast.getTextOfLatestToast());
		assertEquals(2, new MobileStorageLogic().list(null, null).size());
	}

	@Test
	public void withoutAPositionTheUserConfirmsSavingWithoutCoordinates() {
		MainActivity main = AppDriver.loginToMain();
		CreateStorageActivity form = openForm(app, main);
		// This test enables no provider; the wait polls for the connection-failed toast before any
		// field is typed.
		AppDriver.waitUntil(() -> form.getString(R.string.gpsConnectionFailed).equals(ShadowToast.getTextOfLatestToast()));
		type(form, R.id.storage_initial_pile_count, "3");
		type(form, R.id.storage_estimate_im3, "150");

		shadowOf(form).clickMenuItem(R.id.menu_save);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.saveStorageWithoutCoordinates),
				((TextView) question.findViewById(R.id.custom_dialog_message)).getText().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil(form::isFinishing);

		MobileStorage saved = null;
		for (MobileStorage storage : new MobileStorageLogic().list(null, null)) {
			// The new storage is the one without a mobile storage id; if several have none, the
			// last one listed wins.
			if (storage.getMobileStorageId() == null) {
				saved = storage;
			}
		}
		assertEquals("150", saved.getRemainingLm3());
		assertNull(saved.getLat());
		assertNull(saved.getLon());
	}

	/** Saves the form without a position: the menu's save, then the question's save button. */
	private static void saveWithoutCoordinates(CreateStorageActivity form) {
		shadowOf(form).clickMenuItem(R.id.menu_save);
		// Takes the latest alert dialog, which is the without-coordinates question, and presses
		// its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The storage saved from the form: the one that has no mobile storage id yet. */
	private static MobileStorage savedStorage() {
		for (MobileStorage storage : new MobileStorageLogic().list(null, null)) {
			if (storage.getMobileStorageId() == null) {
				return storage;
			}
		}
		// Thrown when every listed storage already has a mobile storage id, that is, when nothing
		// new was saved.
		throw new AssertionError("no storage saved");
	}

	@Test
	public void aSaveRetriedAfterAFailedOneStoresTheMeasurementOnceWithTheStorage() {
		MainActivity main = AppDriver.loginToMain();
		CreateStorageActivity form = openForm(app, main);
		measureByHand(form, R.id.get_moisture, "41.5", "4");
		type(form, R.id.storage_initial_pile_count, "3");
		type(form, R.id.storage_estimate_im3, "150");

		// the device's database refuses the first storage, as a full disk would
		SQLiteDatabase db = new DbOpenHelper(application).getWritableDatabase();
		// The trigger makes every insert into mobile_storage fail with RAISE(FAIL), so the first
		// save shows saveFailed and leaves the form open.
		db.execSQL("CREATE TRIGGER refuse_storage BEFORE INSERT ON mobile_storage BEGIN SELECT RAISE(FAIL, 'disk full'); END");
		saveWithoutCoordinates(form);
		AppDriver.waitUntil(() -> form.getString(R.string.saveFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		// With the trigger dropped, the same form saves again. The assertions below require
		// exactly one measurement, bound to the stored storage's id, not one per attempt.
		db.execSQL("DROP TRIGGER refuse_storage");
		saveWithoutCoordinates(form);
		AppDriver.waitUntil(form::isFinishing);

		List<MoistureMeasurement> measurements = new MoistureMeasurementLogic().list(null, null);
		assertEquals(1, measurements.size());
		assertEquals(Long.valueOf(savedStorage().getId()), measurements.get(0).getStorageId());
	}

	@Test
	public void withNoProjectOnTheDeviceTheStorageIsSavedWithoutOne() {
		MainActivity main = AppDriver.loginToMain();
		// Projects are deleted only after the work orders have arrived, and the active network is
		// then set to none, so the form opens with no project on the device.
		StoragesJobTest.waitForWorkOrders(app);
		MobileProjectLogic projects = new MobileProjectLogic();
		for (MobileProject project : projects.list(null, null)) {
			projects.delete(project);
		}
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		StoragesJobTest.openStorages(main);
		shadowOf(main).clickMenuItem(R.id.menu_create_storage);
		CreateStorageActivity form = AppDriver.next(main, CreateStorageActivity.class);
		type(form, R.id.storage_initial_pile_count, "3");
		type(form, R.id.storage_estimate_im3, "150");

		saveWithoutCoordinates(form);
		AppDriver.waitUntil(form::isFinishing);

		// Saved without a project, the storage keeps an empty project name rather than null.
		assertEquals("", savedStorage().getProjectName());
		assertEquals("150", savedStorage().getRemainingLm3());
	}

	@Test
	public void aPhotoStaysWithTheNewStorageWhenTheQuickMenuIsRebuiltForANewConfiguration() throws Exception {
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = AppDriver.loginToMain();
		CreateStorageActivity form = openForm(app, main);
		DialogFragment menu = openQuickMenu(form);
		String photo = shoot(form, menu);

		// Rebuilds the quick menu's configuration after the shot and before the menu is dismissed.
		// The photo must still be attached when the form is saved.
		menu.onConfigurationChanged(form.getResources().getConfiguration());
		menu.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		type(form, R.id.storage_initial_pile_count, "3");
		type(form, R.id.storage_estimate_im3, "150");
		saveWithoutCoordinates(form);
		AppDriver.waitUntil(form::isFinishing);

		// Attachments are stored as names, each ending with a semicolon, so a single photo reads
		// as its name followed by ";".
		assertEquals(photo + ";", savedStorage().getFileAttachments());
	}
}
