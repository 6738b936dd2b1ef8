package com.ixnora.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

/** Job 15 (position for a message): a second try on the same connection, as MessageFragment makes one. */
@RunWith(RobolectricTestRunner.class)
public class GpsConnectionTest {

	@Test
	public void retryAfterATimeoutGetsTheNextFix() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GpsConnection connection = new GpsConnection(app);
		assertNull(connection.getLocationByTime(1));

		// the retry waits in the background, as in the app's AsyncTask, while fixes come in
		FutureTask<Location> retry = new FutureTask<>(() -> connection.getLocationByTime(5));
		new Thread(retry).start();
		while (!retry.isDone()) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(62.6);
			fix.setLongitude(29.76);
			fix.setTime(System.currentTimeMillis());
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(62.6, retry.get().getLatitude(), 0);
	}
}
