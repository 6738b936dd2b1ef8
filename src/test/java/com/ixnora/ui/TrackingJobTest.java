/*
 * Exercises the tracking screen end to end under Robolectric. Each test logs in through AppDriver,
 * registers hand-built LocationService and TrackingService instances for binding, then drives the
 * tracking button and its dialogs while GPS fixes are pushed in through AppDriver.feed. The
 * helpers share the fields main, service, trackingButton and time, so openTrackingScreen must run
 * before startTrack or feed. Results are read from the track uploads recorded by the fake server
 * of the AppDriver rule and from the track left in TrackLogic.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.EditText;

import com.ixnora.backend.BackendState;
import com.ixnora.location.LocationService;
import com.ixnora.location.Track;
import com.ixnora.location.TrackLogic;
import com.ixnora.location.TrackingService;
import com.ixnora.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Job 14: GPS tracking from the drawer's tracking screen: a named track recorded from fed
 * positions, stopped and sent to the tracking URL of the login (or stored while offline and sent
 * from the next start).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	@After
	public void finishBackgroundWork() {
		// Waiting here means no async task a test started is still running when the next test
		// begins.
		AppDriver.waitForAsyncTasks();
	}

	private final Application application = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private TrackingService service;
	private Button trackingButton;
	/**
	 * Clock for the fed fixes. feed adds 2000 ms before each fix, so successive fixes are 2 s
	 * apart, starting 2 s after this object was created.
	 */
	private long time = System.currentTimeMillis();

	/**
	 * Logs in and opens the tracking screen. Robolectric does not create bound services, so the
	 * binders of LocationService and TrackingService are handed to it as Android would.
	 */
	private void openTrackingScreen() {
		// Granted before login so the screen's location permission check passes in the shadow
		// application.
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = AppDriver.loginToMain();
		AppDriver.waitForAsyncTasks();
		LocationService location = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, LocationService.class),
				location.onBind(new Intent().putExtra(LocationService.STARTUP_TYPE, false)));
		// The same TrackingService instance is kept so tests can call onStartCommand and
		// isTrackingOn on the object the screen is bound to.
		service = Robolectric.buildService(TrackingService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, TrackingService.class),
				service.onBind(new Intent()));
		((NavigationView) main.findViewById(R.id.navigation)).getMenu()
				.performIdentifierAction(R.id.navigation_tracking, 0);
		// Idling the main looper runs the menu action and delivers the service connections before
		// the button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		trackingButton = main.findViewById(R.id.tracking_btn);
	}

	/** Starts a track with the given name and feeds positions until its first record is kept. */
	private void startTrack(String name) throws Exception {
		// With no stored track, this tap opens the name dialog directly. The leftover test shows a
		// stored track brings up a different dialog first.
		trackingButton.performClick();
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) nameDialog.findViewById(R.id.trackingEventName)).setText(name);
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the start command the screen sent to the service (Robolectric also lists the bind intent)
		Intent[] start = new Intent[1];
		// getNextStartedService consumes intents one at a time, so the loop drops intents without
		// the track name and keeps polling until the start intent appears. The one-element array
		// lets the lambda hand that intent out.
		AppDriver.waitUntil(() -> {
			Intent started = shadowOf(application).getNextStartedService();
			if (started != null && started.hasExtra(TrackingService.PARAM_TRACK_NAME)) {
				start[0] = started;
			}
			return start[0] != null;
		});
		// The captured intent is passed to onStartCommand by hand, as with the binders, with start
		// id 1.
		service.onStartCommand(start[0], 0, 1);
		// Two fixes 0.0001 degrees of latitude apart, about 11 m in 2 s, are fed before waiting
		// for the button to show the trackingOff text, which means recording has begun.
		feed(62.6010);
		feed(62.6011);
		AppDriver.waitUntil(() -> main.getString(R.string.trackingOff).equals(trackingButton.getText().toString()));
		// A third fix after recording began becomes the last sample that the stop adds, the
		// 62.6012 checked in assertSamples.
		feed(62.6012);
	}

	/** A fix 2 s after the last one, driving north at 5 m/s; waits until the service's timer took it. */
	private void feed(double latitude) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		// The longitude stays fixed, so only latitude grows and the motion is due north, matching
		// bearing 0.
		fix.setLongitude(29.7636);
		fix.setAccuracy(5);
		fix.setSpeed(5);
		fix.setBearing(0);
		// The clock is advanced before the fix takes it: a clock at T gives the three fixes of
		// startTrack the times T+2000, T+4000 and T+6000.
		fix.setTime(time += 2000);
		AppDriver.feed(service, fix);
	}

	/**
	 * Both the online and the offline path must produce this same first upload: request name,
	 * track name, the demo account and exactly two samples.
	 */
	private static void assertSamples(BackendState.TrackUpload upload) {
		assertEquals("saveOfflineTrackRecords", upload.request);
		assertEquals("Morning round", upload.name);
		assertEquals("demo@DEMO", upload.account);
		// the first fix, where moving started, and the last fix, added at the stop
		assertEquals(2, upload.samples.size());
		assertEquals(62.6010, Double.parseDouble(upload.samples.get(0).lat), 1e-6);
		assertEquals(62.6012, Double.parseDouble(upload.samples.get(1).lat), 1e-6);
	}

	@Test
	public void namedTrackIsSentToTheTrackingUrlWhenStopped() throws Exception {
		openTrackingScreen();
		startTrack("Morning round");

		// A second tap, with the button now in its stop state, ends the track.
		trackingButton.performClick();

		// The list is read only once both the sample upload and the end notice have arrived and
		// the service reports tracking off.
		AppDriver.waitUntil(() -> app.server.getState().getTrackUploads().size() == 2 && !service.isTrackingOn());
		List<BackendState.TrackUpload> uploads = app.server.getState().getTrackUploads();
		assertSamples(uploads.get(0));
		assertEquals("trackingEndedNotice", uploads.get(1).request);
		// The same sid on both requests ties the end notice to the uploaded track.
		assertEquals(uploads.get(0).sid, uploads.get(1).sid);
		// A successful send leaves no track in TrackLogic.
		assertNull(new TrackLogic().get());
		AppDriver.waitUntil(() -> main.getString(R.string.dataSentSuccess).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void trackStoppedOfflineIsStoredAndSentFromTheNextStart() throws Exception {
		openTrackingScreen();
		startTrack("Morning round");
		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept for restoring later. Setting it to null makes the app see no
		// connection.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);

		trackingButton.performClick();
		AppDriver.waitUntil(() -> !service.isTrackingOn());
		// The stop while offline must store the track locally instead of sending it.
		Track stored = new TrackLogic().get();
		assertNotNull(stored);
		assertEquals("Morning round", stored.getName());
		assertTrue(app.server.getState().getTrackUploads().isEmpty());

		// online again: the next start offers the stored track, and Cancel sends it
		shadowOf(connectivity).setActiveNetworkInfo(network);
		trackingButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The wait ends only when both requests have arrived and the stored track has been
		// removed.
		AppDriver.waitUntil(() -> app.server.getState().getTrackUploads().size() == 2 && new TrackLogic().get() == null);
		List<BackendState.TrackUpload> uploads = app.server.getState().getTrackUploads();
		assertSamples(uploads.get(0));
		// The upload's sid equals the stored track's uuid, so the stored record was sent rather
		// than a new one.
		assertEquals(stored.getUuid(), uploads.get(0).sid);
		assertEquals("trackingEndedNotice", uploads.get(1).request);
	}

	@Test
	public void deletingTheLeftoverTrackAsksForTheNewTrackOnce() {
		openTrackingScreen();
		// A stored track with a uuid and a name makes the next tap ask about it before a new track
		// can start.
		Track leftover = new Track();
		leftover.setUuid("leftover-1");
		leftover.setName("Evening round");
		new TrackLogic().insert(leftover);

		trackingButton.performClick();
		// The positive button on that question leads to the name dialog for a new track.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the name dialog without starting a track.
		nameDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the user leaves the app and comes back
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// A full pause, stop, restart, start and resume cycle, after which no new dialog may
		// appear.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnStop(main);
		instrumentation.callActivityOnRestart(main);
		instrumentation.callActivityOnStart(main);
		instrumentation.callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();

		// The latest dialog is still the same name dialog with its field, so resuming did not ask
		// again. The leftover is also gone from storage.
		assertNotNull(nameDialog.findViewById(R.id.trackingEventName));
		assertSame(nameDialog, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(new TrackLogic().get());
	}

	@Test
	public void tapBeforeTheServiceIsBoundIsIgnored() {
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = AppDriver.loginToMain();
		AppDriver.waitForAsyncTasks();
		// With TrackingService unbindable, bindService never connects and the screen has no
		// service when the button is tapped.
		shadowOf(application).declareComponentUnbindable(new ComponentName(application, TrackingService.class));
		((NavigationView) main.findViewById(R.id.navigation)).getMenu()
				.performIdentifierAction(R.id.navigation_tracking, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// This is the latest dialog before the tap, possibly null, kept for comparison.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();

		((Button) main.findViewById(R.id.tracking_btn)).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The tap opened no new dialog.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}
}
