/*
 * Creates, binds, unbinds and destroys LocationService with the location permission granted, then
 * expects no update listener to be left on the shadow LocationManager.
 */
package com.ixnora.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GPS source that tracking and area measurement bind to. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Test
	public void destroyAfterTheLastUnbindStopsTheGps() {
		Application app = RuntimeEnvironment.getApplication();
		// Without the permission the service could register no listener, and the empty check at
		// the end would prove nothing.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		Robolectric.buildService(LocationService.class).create().bind().unbind().destroy();

		assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
	}
}
