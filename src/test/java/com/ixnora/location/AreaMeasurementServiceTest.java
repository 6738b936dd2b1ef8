package com.ixnora.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixnora.ui.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;



/** Job 8: the outline points an area measurement keeps while walking. */
@RunWith(RobolectricTestRunner.class)
public class AreaMeasurementServiceTest {

	@Test
	public void straightWalkKeepsAPointOnlyAfterTenSecondsOfAverageSpeed() throws Exception {
		AppDriver.bindLocationService();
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

	@Test
	public void secondMeasurementKeepsOnlyItsOwnValidPoints() throws Exception {
		AppDriver.bindLocationService();
		AreaMeasurementService service = Robolectric.buildService(AreaMeasurementService.class).create().bind().get();
		shadowOf(Looper.getMainLooper()).idle();
		Location last = fix(62.6001, 5, 2);
		AppDriver.feed(service, fix(62.6, 5, 0));
		AppDriver.feed(service, last);
		service.stopAreaMeasurement();
		new GpsMeasurementLogic().delete();

		// the second starts on the first one's last fix, then walks elsewhere: the first new fix is
		// kept on the start, and the last one, 50 m off, is left out at the stop
		service.startAreaMeasurement();
		AppDriver.feed(service, last);
		Location kept = fix(62.7, 5, 10);
		AppDriver.feed(service, kept);
		AppDriver.feed(service, fix(62.7001, 5, 12));
		AppDriver.feed(service, fix(62.7002, 50, 14));
		service.stopAreaMeasurement();

		assertEquals(point(kept), new GpsMeasurementLogic().get().getCoordinates());
	}

	@Test
	public void stopWaitsForTheTickThatIsTakingAFix() throws Exception {
		AppDriver.bindLocationService();
		Location first = fix(62.6, 5, 0);
		Location second = fix(62.6001, 5, 2);
		ServiceController<AreaMeasurementService> controller = Robolectric.buildService(AreaMeasurementService.class).create();
		AreaMeasurementService service = controller.get();
		// the second tick is held while it takes its fix
		HeldFixConnection held = new HeldFixConnection(first, second);
		service.locationConnection = held;
		controller.bind();
		held.stopWhileHeld(service::stopAreaMeasurement);

		// the held tick kept the first fix on the start, and the stop added the second
		assertEquals(point(first) + " " + point(second), new GpsMeasurementLogic().get().getCoordinates());
	}

	/** A fix walking north at 1.4 m/s, with the given accuracy in metres and time in seconds. */
	private static Location fix(double latitude, float accuracy, long second) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(29.76);
		fix.setAccuracy(accuracy);
		fix.setSpeed(1.4f);
		fix.setBearing(0);
		fix.setTime(1000000L + second * 1000);
		return fix;
	}

	private static String point(Location fix) {
		return fix.getLongitude() + "," + fix.getLatitude();
	}
}
