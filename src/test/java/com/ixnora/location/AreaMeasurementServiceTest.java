package com.ixnora.location;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Job 8: the outline points an area measurement keeps while walking. */
@RunWith(RobolectricTestRunner.class)
public class AreaMeasurementServiceTest {

	@Test
	public void straightWalkKeepsAPointOnlyAfterTenSecondsOfAverageSpeed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(MainActivity.class).create();
		LocationService locationService = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				locationService.onBind(new Intent().putExtra(LocationService.STARTUP_TYPE, false)));
		AreaMeasurementService service = Robolectric.buildService(AreaMeasurementService.class).create().bind().get();
		shadowOf(Looper.getMainLooper()).idle();

		// nine fixes 3 m and 2 s apart due north at 1.4 m/s: a point is due 14 m past the last kept one
		Location[] fixes = new Location[9];
		for (int i = 0; i < fixes.length; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(62.6 + i * 3 / 111320.0);
			fix.setLongitude(29.76);
			fix.setAccuracy(5);
			fix.setSpeed(1.4f);
			fix.setBearing(0);
			fix.setTime(1000000L + i * 2000);
			fixes[i] = fix;
			AppDriver.feed(service, fix);
		}
		service.stopAreaMeasurement();

		// the first fix, the one confirming 15 m, and the last fix added at the stop
		assertEquals(point(fixes[0]) + " " + point(fixes[6]) + " " + point(fixes[8]),
				new GpsMeasurementLogic().get().getCoordinates());
	}

	private static String point(Location fix) {
		return fix.getLongitude() + "," + fix.getLatitude();
	}
}
