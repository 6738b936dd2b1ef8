package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnora.backend.BackendState;
import com.ixnora.ui.activity.DeviceListActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.MoistureMeasurementActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/** Job 22: the last log read from the Bluetooth moisture meter for a storage, then saved and sent. */
@RunWith(RobolectricTestRunner.class)
public class MoistureMeasurementJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** A block as the meter sends it: text, "&T" and the checksum, 0xFFFF ^ the sum of the checked chars. */
	private static byte[] block(String checked, String text) {
		int sum = 0;
		for (char c : checked.toCharArray()) {
			sum += c;
		}
		return (text + "&T" + Integer.toHexString(0xFFFF ^ sum).toUpperCase())
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String sent(InputStream sink) throws IOException {
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void lastMeterLogIsReadOverBluetoothAndSentWithItsAverageAndDate() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		MainActivity main = AppDriver.loginToMain();
		LoadingJobTest.storageQuickMenu(app, main, "EW25-701").findViewById(R.id.popup_moisture_measurement).performClick();
		MoistureMeasurementActivity activity = AppDriver.next(main, MoistureMeasurementActivity.class);
		ShadowActivity shadow = shadowOf(activity);

		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
		shadow.clickMenuItem(R.id.scan);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = devices.findViewById(R.id.device_list);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		shadow.receiveResult(pick, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		AppDriver.waitUntil(() -> activity.findViewById(R.id.btn_get_device_log).isShown());
		BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SERIAL_PORT);
		OutputStream meter = shadowOf(socket).getInputStreamFeeder();
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();

		activity.findViewById(R.id.btn_get_device_log).performClick();
		StringBuilder answers = new StringBuilder(sent(fromApp));
		String headerText = "\u0001\rHM1\tC1\t15.03.28\t11:00:00\t15.03.28\t11:30:00\t1logs\t14.52\t 18.40\t";
		meter.write(block("\u0005SN:12345\u0001additional data\tcalibration\tsensor\tstart\tend\tlogs\tmoisture\ttemp\t\r\n"
				+ headerText, "\u0005SN:12345" + headerText));
		AppDriver.waitUntil(() -> answers.append(uncheck(fromApp)).toString().endsWith("&="));
		String logText = "\u0002\r15.03.28  11:30:00\t1\t14.52\t 18.40\t";
		meter.write(block("\u0002time\tlogs\tmoisture\ttemp\t\r\n" + logText, logText));
		EditText moisture = activity.findViewById(R.id.edt_measurement_moisture);
		AppDriver.waitUntil(() -> moisture.length() > 0);

		assertEquals("18.4", ((EditText) activity.findViewById(R.id.edt_measurement_temperature)).getText().toString());

		shadow.clickMenuItem(R.id.moisture_save);
		AppDriver.waitUntil(activity::isFinishing);

		BackendState.MoistureMeasurement sent = app.server.getState().getMoistureMeasurements().get(0);
		assertEquals(Integer.valueOf(701), sent.storageId);
		assertEquals("14.5", sent.moisture);
		assertEquals("2015-03-28T11:30:00Z", sent.measurementTime);
	}

	private static String uncheck(InputStream sink) {
		try {
			return sent(sink);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The meter screen as the storage form opens it for a new storage's measurement. */
	private static MoistureMeasurementActivity openForNewStorage() {
		// with no stored user the main screen opens the login form, which this screen never sees
		shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clearNextStartedActivities();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoistureMeasurementActivity.class)
				.putExtra("type", "new");
		MoistureMeasurementActivity activity = Robolectric.buildActivity(MoistureMeasurementActivity.class, intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void scanWithBluetoothOffAsksToEnableItBeforeTheDeviceList() {
		ShadowActivity shadow = shadowOf(openForNewStorage());

		shadow.clickMenuItem(R.id.scan);

		Intent enable = shadow.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		assertNull(shadow.getNextStartedActivityForResult());
		shadow.receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals(DeviceListActivity.class.getName(),
				shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertNull(shadow.getNextStartedActivityForResult());
	}

	@Test
	public void scanIsOffWithoutBluetooth() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);

		MoistureMeasurementActivity activity = openForNewStorage();

		assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.scan).isEnabled());
	}

	@Test
	public void manualMeasurementWithoutATimeIsNotSaved() {
		MoistureMeasurementActivity activity = openForNewStorage();
		activity.findViewById(R.id.measurement_edit).performClick();
		((EditText) activity.findViewById(R.id.edt_measurement_moisture)).setText("14.5");
		((EditText) activity.findViewById(R.id.edt_measurement_date)).setText("2026-12-17");

		shadowOf(activity).clickMenuItem(R.id.moisture_save);

		assertEquals(activity.getString(R.string.nothingToSave), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
