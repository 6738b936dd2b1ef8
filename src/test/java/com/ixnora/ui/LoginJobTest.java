/*
 * Tests the login screen against the fake server. A correct login finishes the screen, opens the
 * language choice, stores the user and records an authMobile request. A wrong password shows the
 * identification error and stores no user. With no active network, a dialog appears and no request
 * is sent.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.ixnora.ui.activity.LanguageActivity;
import com.ixnora.ui.activity.LoginActivity;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Job 2: log in with network code, user and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	@Test
	public void loginStoresTheUserAndOpensTheLanguageChoice() {
		// This enters the network code, user name and password and submits them.
		LoginActivity login = AppDriver.login(AppDriver.NETWORK, AppDriver.USER, AppDriver.PASSWORD);

		assertTrue(login.isFinishing());
		AppDriver.next(login, LanguageActivity.class);
		User user = new UserLogic().get();
		assertEquals(AppDriver.USER, user.getUsername());
		assertNotNull(user.getInstanceUrl());
		// The first request the server recorded is the authentication.
		assertEquals("authMobile", app.server.getState().getRequests().get(0).operation);
	}

	@Test
	public void wrongPasswordShowsAnErrorAndStoresNoUser() {
		LoginActivity login = AppDriver.login(AppDriver.NETWORK, AppDriver.USER, "wrong");

		assertFalse(login.isFinishing());
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_dialog_message);
		// The error text is read from the custom view of the latest alert dialog.
		assertEquals(login.getString(R.string.userIdentificationFailed), message.getText().toString());
		// A failed login leaves no stored user.
		assertEquals(null, new UserLogic().get());
	}

	@Test
	public void offlineLoginOpensTheNetworkSettingsDialog() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		LoginActivity login = AppDriver.login(AppDriver.NETWORK, AppDriver.USER, AppDriver.PASSWORD);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Offline, the login never sends a request, and the screen stays open behind the dialog.
		assertTrue(app.server.getState().getRequests().isEmpty());
		assertFalse(login.isFinishing());
	}
}
