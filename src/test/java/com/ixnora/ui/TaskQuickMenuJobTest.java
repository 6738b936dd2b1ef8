/*
 * Tests the quick menu opened by a tap on work order WO-101's row. Its work instructions dial and
 * text a number, and the camera stores a scaled photo with the open work data. The attachments
 * viewer deletes that photo, and the camera waits for the storage permission. The map shows the
 * task, and a rebuilt menu keeps a stored area measurement once. Closing the menu stores the open
 * work data, which the helpers read back from the local task.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixnora.common.Config;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.model.MobileTaskData;
import com.ixnora.ui.activity.AttachmentsViewActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.MapActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Job 7: the quick menu of a work order: work instructions, photos, attachments view and map. */
@RunWith(RobolectricTestRunner.class)
public class TaskQuickMenuJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/**
	 * The test application, used to grant permissions.
	 */
	private final Application application = RuntimeEnvironment.getApplication();

	/** A camera app that answers the capture intent; the device storage the app's photo folder is on. */
	@Before
	public void camera() throws Exception {
		AppDriver.installCamera();
	}

	/** Taps WO-101's row in the synced work order list and returns the quick menu it opens. */
	private static DialogFragment openQuickMenu(MainActivity main) {
		ListView list = WorkOrderSyncJobTest.syncedList(main, 3);
		int position = WorkOrderSyncJobTest.position(list, "WO-101");
		// The row view, its position and an id of 0 are passed, as a tap on the list would deliver
		// them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// Idling lets the click show the menu, so the tag lookup finds it.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("quick_menu");
	}

	/** Closes the quick menu and waits until it has stored the open work's data. */
	private static MobileTaskData closeQuickMenu(DialogFragment menu) {
		// Dismissing the menu makes it store the data in the background, and the wait lets that
		// finish.
		menu.dismiss();
		AppDriver.waitForAsyncTasks();
		for (MobileTaskData data : WorkOrderSyncJobTest.localTask("WO-101").getData()) {
			// The first unfinished record is taken as the open work.
			if (!data.getFinished()) {
				return data;
			}
		}
		throw new AssertionError("no open work data");
	}

	/** Takes a picture with the camera app and returns its name. */
	private static String takePhoto(MainActivity main, DialogFragment menu) throws Exception {
		menu.getView().findViewById(R.id.popup_camera).performClick();
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The photo's name is the file name the app chose for the capture output, without ".jpg".
		String photo = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment().replace(".jpg", "");
		// Writes a 1600 × 1200 JPEG at quality 90 to the file the app expects, as the camera app
		// would.
		try (FileOutputStream out = new FileOutputStream(new File(Config.EXTERNAL_PATH, photo + ".jpg"))) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Returning OK with an empty intent tells the app the capture is done.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		return photo;
	}

	@Test
	public void workInstructionsCallAndTextTheNumberInTheDescription() {
		MainActivity main = AppDriver.loginToMain();
		openQuickMenu(main).getView().findViewById(R.id.popup_description).performClick();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Spinner call = dialog.findViewById(R.id.call_button);
		// Entry 1 of the call spinner holds the number taken from the description.
		assertEquals("+358 40 123 4567", call.getItemAtPosition(1));
		// Selecting without animation and then idling delivers the choice to the spinner's
		// listener, which starts the dial.
		call.setSelection(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+358 40 123 4567", dial.getData().toString());

		((Spinner) dialog.findViewById(R.id.sms_button)).setSelection(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		Intent sms = shadowOf(main).getNextStartedActivity();
		// Texting uses ACTION_VIEW with an sms URI.
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:+358 40 123 4567", sms.getData().toString());
	}

	@Test
	public void photoIsKeptWithTheWorkAndCanBeDeletedInTheAttachmentsView() throws Exception {
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = AppDriver.loginToMain();
		DialogFragment menu = openQuickMenu(main);
		// There are no attachments yet, so the viewer button is disabled.
		assertFalse(menu.getView().findViewById(R.id.popup_attachments).isEnabled());

		String photo = takePhoto(main, menu);
		assertTrue(menu.getView().findViewById(R.id.popup_attachments).isEnabled());
		// the 1600x1200 picture is scaled to the default size, landscape kept
		Bitmap saved = BitmapFactory.decodeFile(Config.EXTERNAL_PATH + photo + ".jpg");
		// 1600 ÷ 1024 = 1.5625, and 1200 ÷ 1.5625 = 768, so the 4:3 shape is kept.
		assertEquals(1024, saved.getWidth());
		assertEquals(768, saved.getHeight());
		// Attachments are stored as names, each followed by a semicolon.
		assertEquals(photo + ";", closeQuickMenu(menu).getFileAttachments());

		// opened again, the menu restores the photo; the viewer deletes it on a long press
		menu = openQuickMenu(main);
		menu.getView().findViewById(R.id.popup_attachments).performClick();
		// The viewer was started for a result, so it is built from that intent.
		ShadowActivity.IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
		AttachmentsViewActivity viewer = Robolectric.buildActivity(AttachmentsViewActivity.class, view.intent).setup().get();
		Gallery gallery = viewer.findViewById(R.id.gallery);
		View picture = gallery.getAdapter().getView(0, null, gallery);
		// The long-press listener is called directly for the first picture, and its confirm dialog
		// is then accepted.
		AdapterView.OnItemLongClickListener longPress = gallery.getOnItemLongClickListener();
		longPress.onItemLongClick(gallery, picture, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(viewer.isFinishing());
		assertFalse(new File(Config.EXTERNAL_PATH, photo + ".jpg").exists());
		// The viewer's result is handed back to the main screen by hand, and that result updates
		// the open menu.
		shadowOf(main).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertFalse(menu.getView().findViewById(R.id.popup_attachments).isEnabled());
		// With the only photo gone, the stored attachments are null.
		assertEquals(null, closeQuickMenu(menu).getFileAttachments());
	}

	@Test
	public void cameraOpensOnceTheStoragePermissionIsGranted() {
		MainActivity main = AppDriver.loginToMain();
		DialogFragment menu = openQuickMenu(main);

		menu.getView().findViewById(R.id.popup_camera).performClick();
		// Every activity started so far is taken from the queue; none may be the camera while the
		// permission is missing.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
			assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
		}
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is delivered by calling the callback directly with the grant.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});

		Intent capture = shadowOf(main).getNextStartedActivity();
		// A null intent becomes null here, so a missing start fails the assertion rather than
		// throwing.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture == null ? null : capture.getAction());
	}

	@Test
	public void mapButtonShowsTheWorkOrderOnTheMap() {
		MainActivity main = AppDriver.loginToMain();
		openQuickMenu(main).getView().findViewById(R.id.popup_map).performClick();

		MapActivity map = AppDriver.next(main, MapActivity.class);
		assertEquals("First thinning, Kuusikko", map.getSupportActionBar().getTitle().toString());
		WebView page = map.findViewById(R.id.mapView);
		// The map page loads asynchronously; the wait ends once the last script run adds the task
		// point.
		AppDriver.waitUntil(() -> shadowOf(page).getLastEvaluatedJavascript() != null
				&& shadowOf(page).getLastEvaluatedJavascript().contains("addTaskPoint"));
		String point = shadowOf(page).getLastEvaluatedJavascript();
		assertTrue(point, point.contains("First thinning, Kuusikko") && point.contains("29.7636"));
	}

	@Test
	public void aQuickMenuRebuiltForANewConfigurationKeepsTheStoredAreaMeasurementOnce() {
		MainActivity main = AppDriver.loginToMain();
		WorkOrderSyncJobTest.syncedList(main, 3);
		MobileTaskData stored = new MobileTaskData();
		stored.setMobileTaskId(WorkOrderSyncJobTest.localTask("WO-101").getMobileTaskId());
		stored.setGpsMeasurements("area,1.5,10,20,11,21,99;");
		stored.setFinished(false);
		// The record is stored before the menu opens, so the menu loads it as the open work's
		// data.
		new MobileTaskDataLogic().insert(stored);
		DialogFragment menu = openQuickMenu(main);

		// Rebuilding the menu for a configuration change must not add the loaded measurement a
		// second time.
		menu.onConfigurationChanged(main.getResources().getConfiguration());

		// Exact equality fails if the entry were stored twice.
		assertEquals("area,1.5,10,20,11,21,99;", closeQuickMenu(menu).getGpsMeasurements());
	}
}
