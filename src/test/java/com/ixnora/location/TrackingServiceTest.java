package com.ixnora.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixnora.ui.AppDriver;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Job 14: the messages a GPS track shows and sends. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

	@Test
	public void imperialUserGetsTheSpeedInMilesPerHour() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(MainActivity.class).create();
		User user = new User();
		user.setUsername("demo");
		user.setLanguage("en");
		user.setInstanceUrl("https://instance.service.example/instance/ws/mobile");
		user.setAvailableLanguages(new String[] {"en"});
		user.setSystemsOfMeasurements("imperial");
		new UserLogic().update(user);
		LocationService locationService = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				locationService.onBind(new Intent().putExtra(LocationService.STARTUP_TYPE, false)));
		TrackingService service = Robolectric.buildService(TrackingService.class,
				new Intent().putExtra(TrackingService.PARAM_TRACK_NAME, "t")).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();

		// moving, stopped for two fixes, then off again at 3 m/s (10.8 km/h, 6.7 mph)
		float[] speeds = {2, 2, 0, 0, 3, 3};
		for (int i = 0; i < speeds.length; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(62.6 + i * 3 / 111320.0);
			fix.setLongitude(29.76);
			fix.setAccuracy(5);
			fix.setSpeed(speeds[i]);
			fix.setTime(1000000L + i * 2000);
			AppDriver.feed(service, fix);
		}
		String last = service.messages.get(0);
		service.stopTracking();

		assertTrue(last, last.endsWith("Started: Speed = 7 mph"));
	}
}
