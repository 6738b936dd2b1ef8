/*
 * Drives the settings screen the way a user does. Each test logs in and opens Settings from the
 * main screen's drawer. It picks a header page and taps preferences by key. It then checks the
 * stored shared preferences and the page's widgets, and for log out the started activity and the
 * removed file. openPage and click are static so other test classes can reach a settings page the
 * same way.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.ixnora.ui.activity.LoginActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.SettingsActivity;
import com.ixnora.user.UserLogic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 23: settings from the drawer (task display, sync, camera, map, sample plots) and log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/** Opens Settings from the drawer of the main screen and then the page of the given header. */
	static PreferenceFragment openPage(MainActivity main, String header) {
		// The drawer's settings item is fired through its menu, as a tap on it would.
		NavigationView navigation = main.findViewById(R.id.navigation);
		navigation.getMenu().performIdentifierAction(R.id.navigation_settings, 0);
		SettingsActivity settings = AppDriver.next(main, SettingsActivity.class);
		ListView headers = settings.getListView();
		// Every header whose title equals the given text is clicked, because the loop does not
		// stop at the first match. String.valueOf turns a null title into "null", so a missing
		// title never matches a real header.
		for (int i = 0; i < headers.getCount(); i++) {
			PreferenceActivity.Header item = (PreferenceActivity.Header) headers.getItemAtPosition(i);
			if (header.equals(String.valueOf(item.title))) {
				headers.performItemClick(headers.getChildAt(i), i, i);
			}
		}
		// Running the main looper lets the header click's fragment transaction finish before the
		// fragment list is read. get(0) then takes the first attached fragment as the page.
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	/** Clicks the row of a preference on a settings page, as a tap on it does. */
	static void click(PreferenceFragment page, String key) {
		ListView list = page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by identity with the preference object, so the position counts
			// every item the list adapter holds.
			if (list.getItemAtPosition(i) == page.findPreference(key)) {
				// A null view is enough for the list to hand the click to the preference at that
				// position.
				list.performItemClick(null, i, i);
			}
		}
	}

	@Test
	public void turningOffAdditionalInfoDisablesCoordinatesAndArea() {
		MainActivity main = AppDriver.loginToMain();
		PreferenceFragment page = openPage(main, "Tasks");

		click(page, "show_additional_info");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
		// The default of true makes this fail if the click stored nothing at all.
		assertFalse(preferences.getBoolean("show_additional_info", true));
		assertFalse(page.findPreference("show_coordinates").isEnabled());
		assertFalse(page.findPreference("show_area").isEnabled());
	}

	@Test
	public void pickedCameraResolutionIsStoredAndShownAsSummary() {
		MainActivity main = AppDriver.loginToMain();
		PreferenceFragment page = openPage(main, "Camera");

		click(page, "camera_resolution");
		// The first idle shows the list dialog the click opens. After item 0 is picked, the second
		// idle lets the choice be stored and the summary refreshed.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("camera_resolution", null));
		assertEquals("640 × 480", String.valueOf(page.findPreference("camera_resolution").getSummary()));
	}

	@Test
	public void logoutRemovesUserAndDataAndReturnsToLoginForm() {
		MainActivity main = AppDriver.loginToMain();
		// Waits for the downloaded file to exist first, so that its removal at log out can be
		// seen.
		AppDriver.waitUntil(() -> main.getFileStreamPath("tree_types").exists());
		PreferenceFragment page = openPage(main, "User");

		click(page, "logout");
		// Log out asks for confirmation, and the positive button accepts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The logout finishes in the background, so the test waits until no user is stored before
		// reading the started activity.
		AppDriver.waitUntil(() -> new UserLogic().get() == null);
		Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK empties the task, so back from the login form cannot return to
		// the main screen.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		AppDriver.waitUntil(() -> !main.getFileStreamPath("tree_types").exists());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("storageManagement"));
		// The launcher now opens the login form again.
		AppDriver.login(AppDriver.NETWORK, AppDriver.USER, "wrong");
		// A login with a wrong password leaves no stored user.
		assertNull(new UserLogic().get());
	}
}
