/*
 * Drives TrackingService with positions fed in through AppDriver. The tests cover the speed
 * message in imperial units, the track XML built by TrackLogic, a restart with a null intent, and
 * a stop made while HeldFixConnection holds a timer tick inside getLocation. Each service test
 * first calls AppDriver.bindLocationService, so that binding reaches a LocationService. Each one
 * ends by stopping tracking, so no timer keeps running into later tests.
 */
package com.ixnora.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixnora.map.location.Wgs84Location;
import com.ixnora.ui.AppDriver;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;


/** Job 14: the messages a GPS track shows and sends. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

	@Test
	public void imperialUserGetsTheSpeedInMilesPerHour() throws Exception {
		AppDriver.bindLocationService();
		User user = new User();
		user.setUsername("demo");
		user.setLanguage("en");
		user.setInstanceUrl("https://instance.service.example/instance/ws/mobile");
		user.setAvailableLanguages(new String[] {"en"});
		// The user is stored with the imperial system before the service is built, so the service
		// reads imperial units from the start.
		user.setSystemsOfMeasurements("imperial");
		new UserLogic().update(user);
		// The track-name extra passed with startCommand is what starts the tracking.
		TrackingService service = Robolectric.buildService(TrackingService.class,
				new Intent().putExtra(TrackingService.PARAM_TRACK_NAME, "t")).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();

		// moving, stopped for two fixes, then off again at 3 m/s (10.8 km/h, 6.7 mph)
		float[] speeds = {2, 2, 0, 0, 3, 3};
		for (int i = 0; i < speeds.length; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			// One degree of latitude is taken as 111320 m, so each fix lies about 3 m north of the
			// one before and comes 2 s later.
			fix.setLatitude(62.6 + i * 3 / 111320.0);
			fix.setLongitude(29.76);
			fix.setAccuracy(5);
			fix.setSpeed(speeds[i]);
			fix.setTime(1000000L + i * 2000);
			AppDriver.feed(service, fix);
		}
		// the tick that took the last fix may still be writing its message
		AppDriver.waitUntil(() -> service.messages.get(0).endsWith("Started: Speed = 7 mph"));
		service.stopTracking();
	}

	@Test
	public void trackXmlLeavesOutRecordsWithoutDeviceTimeOrPosition() throws Exception {
		// Creating the launcher opens the app's database, which TrackLogic needs.
		Robolectric.buildActivity(MainActivity.class).create();
		Track track = new Track();
		track.setUser(new User());
		// The records are: a valid one, one with neither device time nor position, one with a NaN
		// latitude, and a second valid one.
		track.addRecord(new TrackRecord(new Wgs84Location(62.6, 29.76), 0d, 1d));
		track.addRecord(new TrackRecord());
		track.addRecord(new TrackRecord(new Wgs84Location(Double.NaN, 29.76), 0d, 1d));
		track.addRecord(new TrackRecord(new Wgs84Location(62.7, 29.76), 0d, 1d));

		String xml = new TrackLogic().createTrackingXml(track);
		NodeList samples = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("sample");
		assertEquals(2, samples.getLength());
		// The fourth record is numbered 1, so the numbering counts only the samples that were
		// kept, starting from 0.
		assertEquals("1", ((Element) samples.item(1)).getAttribute("number"));
		assertEquals("62.7", ((Element) samples.item(1)).getElementsByTagName("lat").item(0).getTextContent());
	}

	@Test
	public void restartWithoutAnIntentTracksOn() {
		AppDriver.bindLocationService();
		TrackingService service = Robolectric.buildService(TrackingService.class).create().get();

		// a sticky service that the system killed comes back with a null intent
		service.onStartCommand(null, 0, 1);

		// Tracking is on after the null intent, so a restart by the system is taken as a start and
		// not ignored.
		assertTrue(service.isTrackingOn());
		service.stopTracking();
	}

	@Test
	public void stopWaitsForTheTickThatIsTakingAFix() throws Exception {
		AppDriver.bindLocationService();
		Location first = new Location(LocationManager.GPS_PROVIDER);
		first.setLatitude(62.6);
		first.setLongitude(29.76);
		first.setAccuracy(5);
		first.setSpeed(5);
		first.setTime(1000000L);
		// The copy keeps the accuracy and speed; only the latitude changes, and the time is set 2
		// s later.
		Location second = new Location(first);
		second.setLatitude(62.6001);
		second.setTime(1002000L);
		ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create();
		TrackingService service = controller.get();
		// the second tick is held while it takes its fix
		HeldFixConnection held = new HeldFixConnection(first, second);
		// The connection is swapped after create but before startCommand, so every tick uses the
		// held connection.
		service.locationConnection = held;
		controller.startCommand(0, 1);
		// stopTracking runs while the second tick waits inside getLocation.
		held.stopWhileHeld(service::stopTracking);

		// the held tick saved its start record, so the stop kept the track (stored, as no login sends it)
		assertNotNull(new TrackLogic().get());
	}
}
