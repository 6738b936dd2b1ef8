package com.ixnora.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnora.backend.BackendServer;
import com.ixnora.common.Config;
import com.ixnora.location.LocationService;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;
import com.ixnora.ui.activity.LanguageActivity;
import com.ixnora.ui.activity.LoginActivity;
import com.ixnora.ui.activity.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the backend stand-in on a free port for each test (as a JUnit rule), points
 * the ksoap2 stand-in at it, and drives the app the way a user does: the login form, the flag
 * grid, then the main screen.
 */
public class AppDriver extends ExternalResource {

	public static final String NETWORK = "DEMO";
	public static final String USER = "demo";
	public static final String PASSWORD = "demo123";

	public BackendServer server;

	@Override
	protected void before() throws Throwable {
		server = new BackendServer();
		server.start(0);
		System.setProperty("ksoap2.baseUrl", server.getBaseUrl());
	}

	@Override
	protected void after() {
		System.clearProperty("ksoap2.baseUrl");
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds, while the app's background threads work; a
	 * minute at most, as an earlier test's 30 s location lookup may still hold the serial AsyncTasks.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until no AsyncTask is running or queued and the looper has nothing due,
	 * still so a moment later (a finished serial task hands the next one to the pool).
	 */
	public static void waitForAsyncTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		BooleanSupplier quiet = () -> pool.getTaskCount() == pool.getCompletedTaskCount()
				&& shadowOf(Looper.getMainLooper()).isIdle();
		waitUntil(() -> quiet.getAsBoolean() && sleep() && quiet.getAsBoolean());
	}

	private static boolean sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return true;
	}

	/** Feeds a position to the GPS provider and waits until the tracking or area service's timer took it. */
	public static void feed(Object service, Location fix) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		waitUntil(() -> {
			try {
				Field current = service.getClass().getDeclaredField("currentLocation");
				current.setAccessible(true);
				Location taken = (Location) current.get(service);
				return taken != null && taken.getTime() == fix.getTime();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Gives the GPS provider a position and waits until the screen's coordinates show the given text. */
	public static void showFix(Activity screen, double lat, double lon, String shown) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		TextView coordinates = screen.findViewById(R.id.txt_coordinates);
		waitUntil(() -> coordinates.getText().toString().contains(shown));
	}

	/** Starts the launcher once and stores a logged-in user with English chosen, without the backend. */
	public static void storeLoggedInUser() {
		Robolectric.buildActivity(MainActivity.class).setup();
		User user = new User();
		user.setNetworkCode(NETWORK);
		user.setUsername(USER);
		user.setLanguage("en");
		user.setAvailableLanguages(new String[] {"en", "fi"});
		user.setInstanceUrl("https://instance.service.example/instance/ws/mobile");
		user.setSystemsOfMeasurements("metric");
		new UserLogic().update(user);
	}

	/**
	 * Grants the location permission, opens the app's database through the launcher and lets
	 * bindService reach a created LocationService, for the tracking and area services started alone.
	 */
	public static void bindLocationService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(MainActivity.class).create();
		LocationService locationService = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				locationService.onBind(new Intent().putExtra(LocationService.STARTUP_TYPE, false)));
	}

	/** A camera app that answers the capture intent; the device storage the app's photo folder is on. */
	public static void installCamera() {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		packages.addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(camera, capture);
		// Config keeps the folder of the first test in this JVM; a device's storage never moves
		ShadowEnvironment.setExternalStorageDirectory(new File(Config.EXTERNAL_PATH).getParentFile().toPath());
	}

	/** Starts the activity that the given activity started last, with its intent. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + expected.getSimpleName() + " but got " + intent,
				intent != null && expected.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Starts the launcher with no stored user, fills the login form it opens and presses its OK button;
	 * returns the login activity after the answer came.
	 */
	public static LoginActivity login(String network, String user, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = next(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.edt_network)).setText(network);
		((EditText) login.findViewById(R.id.edt_username)).setText(user);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		ArrayList<View> ok = new ArrayList<>();
		login.getWindow().getDecorView().findViewsWithText(ok, login.getString(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		// the progress dialog is only added when the looper runs, so waiting for its removal may end too early
		waitForAsyncTasks();
		return login;
	}

	/**
	 * Logs in with the data file's account, picks English from the flag grid and waits until the
	 * main screen has its drawer and the first start's downloads are done.
	 */
	public static MainActivity loginToMain() {
		LoginActivity login = login(NETWORK, USER, PASSWORD);
		LanguageActivity language = next(login, LanguageActivity.class);
		language.findViewById(R.id.grv_languages).findViewWithTag("en").performClick();
		MainActivity main = next(language, MainActivity.class);
		waitUntil(() -> main.findViewById(R.id.drawer_layout) != null);
		return main;
	}
}
