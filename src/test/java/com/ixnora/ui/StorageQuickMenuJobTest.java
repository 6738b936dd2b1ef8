/*
 * Opens the quick menu of storage EW25-701 through a helper of the loading tests. It checks that
 * the description dialog contains the expected texts. It then records a moisture measurement from
 * the same menu and reads what the backend received for it.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.MoistureMeasurementActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 19: a storage's quick menu shows its description and takes a moisture measurement for it. */
@RunWith(RobolectricTestRunner.class)
public class StorageQuickMenuJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	@Test
	public void descriptionShowsTheStorageAndMoistureIsSentForIt() {
		MainActivity main = AppDriver.loginToMain();
		View quickMenu = LoadingJobTest.storageQuickMenu(app, main, "EW25-701");

		quickMenu.findViewById(R.id.popup_description).performClick();
		// The dialog's message view is read directly. The assertion message prints the whole text
		// if either piece is missing.
		String description = ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.custom_dialog_message)).getText().toString();
		assertTrue(description, description.contains("Energy wood logs") && description.contains("Matti Virtanen"));

		quickMenu.findViewById(R.id.popup_moisture_measurement).performClick();
		MoistureMeasurementActivity meter = AppDriver.next(main, MoistureMeasurementActivity.class);
		// The edit button is pressed before anything is typed into the two fields.
		meter.findViewById(R.id.measurement_edit).performClick();
		CreateStorageJobTest.type(meter, R.id.edt_measurement_moisture, "38.5");
		CreateStorageJobTest.type(meter, R.id.edt_measurement_temperature, "6");
		shadowOf(meter).clickMenuItem(R.id.moisture_save);
		// Saving finishes in the background; the activity finishing marks the end.
		AppDriver.waitUntil(meter::isFinishing);

		BackendState.MoistureMeasurement sent = app.server.getState().getMoistureMeasurements().get(0);
		// The measurement must be tied to storage 701 and keep the moisture exactly as typed,
		// decimal included.
		assertEquals(Integer.valueOf(701), sent.storageId);
		assertEquals("38.5", sent.moisture);
	}
}
