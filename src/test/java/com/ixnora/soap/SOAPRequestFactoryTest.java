package com.ixnora.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnora.backend.BackendState.GpsMeasurement;
import com.ixnora.backend.BackendState.MobileMessage;
import com.ixnora.common.DateFormat;
import com.ixnora.common.Utils;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MoistureMeasurementLogic;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.sync.MobileServerSync;
import com.ixnora.ui.AppDriver;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Jobs 4, 8 and 22: a measured area goes to the backend with the finished work, a moisture measurement with its delivery note. */
@RunWith(RobolectricTestRunner.class)
public class SOAPRequestFactoryTest {

	/**
	 * The rule starts the server before each test and stops it afterwards. app.server is where the
	 * tests read what the backend received.
	 */
	@Rule
	public AppDriver app = new AppDriver();

	/** The data file's user, logged in with the backend stand-in as the login form does it. */
	private static void login() {
		Robolectric.buildActivity(MainActivity.class).create();
		User user = new User();
		user.setNetworkCode(AppDriver.NETWORK);
		user.setUsername(AppDriver.USER);
		user.setPassword(Utils.getMd5Digest(AppDriver.PASSWORD));
		user.setLanguage("en");
		assertTrue(new UserLogic().login(user, "").isSucceeded());
	}

	@Test
	public void uploadSendsAllTheMeasuredCoordinatesAndTheEndTime() throws Exception {
		login();
		MobileServerSync sync = new MobileServerSync(RuntimeEnvironment.getApplication());
		// Downloading the task list creates the data row of task 103 that is searched for below.
		sync.syncTaskList();

		// the open row of the started work order 103, finished with an area as the task screens write it
		MobileTaskData search = new MobileTaskData();
		search.setMobileTaskId(103);
		MobileTaskData data = new MobileTaskDataLogic().list(search, null).get(0);
		data.setLogWorkFields("9999,EWH:Work sort;");
		// The fields are separated by commas: the kind, a number, the space-separated lon,lat
		// pairs and the end time, closed by a semicolon. The asserts expect the pairs and the last
		// field to arrive unchanged.
		data.setGpsMeasurements("area,1.234,29.798,62.586 29.8045,62.586 29.8045,62.5888,1736930000000;");
		data.setFileAttachments("");
		data.setEndTimestamp(new DateFormat().getTimestamp());
		new MobileTaskDataLogic().update(data);
		sync.uploadCompletedTasks();

		List<MobileMessage> sent = app.server.getState().getMobileMessages();
		// The area is looked for in the last message received, as its first GPS measurement.
		GpsMeasurement area = sent.get(sent.size() - 1).gpsMeasurements.get(0);
		assertEquals("29.798,62.586 29.8045,62.586 29.8045,62.5888", area.coordinates);
		assertEquals("1736930000000", area.endTimestamp);
	}

	@Test
	public void moistureMeasurementSendsItsDeliveryNoteId() throws Exception {
		login();
		MoistureMeasurement measurement = new MoistureMeasurement();
		measurement.setStorageId(701L);
		measurement.setLoadingId(5L);
		measurement.setDeliveryNoteId("8801");
		measurement.setType("mobile manual");
		measurement.setMoisture("38");
		measurement.setTemperature("5");
		measurement.setMeasurementTime("2025-03-15T10:00:00Z");

		// upload returns a result whose success is checked before the server state is read.
		assertTrue(new MoistureMeasurementLogic().upload(measurement).isSucceeded());

		// The measurement is the first one the server received in this test, since the rule starts
		// a new server for each test.
		assertEquals("8801", app.server.getState().getMoistureMeasurements().get(0).deliveryNoteId);
	}
}
