/*
 * Tests sending a message from the message screen opened through the drawer menu, checking both
 * the screen and what the backend in app.server recorded. Each test first calls openMessageScreen,
 * which grants location permission, logs in, opens the screen and types the text; it also sets the
 * main field that the later steps use. The send menu item then either stores the message on the
 * server, or answers with a dialog: empty text, no network, or a server that cannot be reached.
 * The @After step waits for background tasks, so work started by one test does not run on into the
 * next.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnora.backend.BackendState;
import com.ixnora.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: send a message from the drawer's message screen, optionally with the position. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {

	/**
	 * The rule supplies app.server, whose state lists the user messages that reached the backend.
	 */
	@Rule
	public AppDriver app = new AppDriver();

	@After
	public void finishBackgroundWork() {
		AppDriver.waitForAsyncTasks();
	}

	private MainActivity main;

	/** Logs in, opens the message screen from the drawer and types the text. */
	private View openMessageScreen(String text) {
		// The permission is granted before login, so the position option can later receive the
		// simulated GPS fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = AppDriver.loginToMain();
		AppDriver.waitForAsyncTasks();
		((NavigationView) main.findViewById(R.id.navigation)).getMenu()
				.performIdentifierAction(R.id.navigation_message, 0);
		// Running the main looper lets the fragment change started by the drawer action take place
		// before the fragment is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = main.getSupportFragmentManager().findFragmentByTag(MainActivity.CURRENT_FRAGMENT_TAG).getView();
		((EditText) screen.findViewById(R.id.message_field)).setText(text);
		return screen;
	}

	/**
	 * Reads the text of the custom message view in the most recently shown alert dialog, for
	 * comparison with string resources.
	 */
	private String dialogMessage() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_dialog_message))
				.getText().toString();
	}

	@Test
	public void messageWithPositionReachesTheServerAndTheFormIsCleared() {
		View screen = openMessageScreen("Road blocked by a fallen tree");
		// Ticking the checkbox asks for a position; the fix simulated next should fill the
		// latitude and longitude fields.
		screen.findViewById(R.id.add_location_checkbox).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(62.5874);
		fix.setLongitude(29.8012);
		fix.setAltitude(95);
		fix.setTime(System.currentTimeMillis());
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
		TextView lat = screen.findViewById(R.id.message_lat);
		// The latitude field fills asynchronously after the fix arrives, so the test polls it
		// before it checks the longitude text.
		AppDriver.waitUntil(() -> lat.getText().length() > 0);
		assertEquals("29.8012", ((TextView) screen.findViewById(R.id.message_lon)).getText().toString());

		shadowOf(main).clickMenuItem(R.id.menu_send_message);

		EditText text = screen.findViewById(R.id.message_field);
		// An emptied message field marks a finished send; only then is the first message stored on
		// the server read.
		AppDriver.waitUntil(() -> text.getText().length() == 0);
		BackendState.UserMessage sent = app.server.getState().getUserMessages().get(0);
		assertEquals("Road blocked by a fallen tree", sent.text);
		assertEquals("62.5874", sent.lat);
		assertEquals("29.8012", sent.lon);
		assertEquals(main.getString(R.string.messageSentSuccess), ShadowToast.getTextOfLatestToast());
		// After a successful send, the position fields are hidden again.
		assertEquals(View.GONE, lat.getVisibility());
	}

	@Test
	public void emptyMessageIsRefusedAndNothingIsSent() {
		openMessageScreen("");

		shadowOf(main).clickMenuItem(R.id.menu_send_message);
		// Idling the looper shows the refusal dialog before its text is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(main.getString(R.string.messageCreationFailure), dialogMessage());
		assertTrue(app.server.getState().getUserMessages().isEmpty());
	}

	@Test
	public void offlineSendOffersNetworkSettingsAndFailedSendKeepsTheText() {
		View screen = openMessageScreen("Bridge closed");
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so that it can be restored for the second half of the test.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network counts as offline, and the send is answered with the no-network
		// dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		shadowOf(main).clickMenuItem(R.id.menu_send_message);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.ui_no_network), dialogMessage());

		// a network, but nothing answers at the server's address
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Points the server base URL property at a local port with no listener, so the send fails
		// even though a network exists.
		System.setProperty("ksoap2.baseUrl", "http://127.0.0.1:1");
		shadowOf(main).clickMenuItem(R.id.menu_send_message);
		AppDriver.waitUntil(() -> main.getString(R.string.messageSentFailed).equals(dialogMessage()));
		// A failed send keeps the typed text in the field.
		assertEquals("Bridge closed", ((EditText) screen.findViewById(R.id.message_field)).getText().toString());
	}
}
