/*
 * Checks that a failed login with a prefixed network field, followed by one without the prefix,
 * sends the prefixed user only the first time. It reads the requests recorded by the fake server
 * of the AppDriver rule.
 */
package com.ixnora.ui.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.ixnora.backend.BackendState.ReceivedRequest;
import com.ixnora.ui.AppDriver;
import com.ixnora.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 2: the network field of each login attempt decides the network code sent. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public AppDriver app = new AppDriver();

	@Test
	public void attemptWithoutPrefixAfterOneWithPrefixSendsNoPrefix() {
		// The wrong password keeps LoginActivity open for a second attempt in the same activity.
		LoginActivity login = AppDriver.login("X:" + AppDriver.NETWORK, AppDriver.USER, "wrong");

		((EditText) login.findViewById(R.id.edt_network)).setText(AppDriver.NETWORK);
		((EditText) login.findViewById(R.id.edt_password)).setText(AppDriver.PASSWORD);
		// onClickOk(null) submits the form directly. A finishing activity marks the successful
		// login.
		login.onClickOk(null);
		AppDriver.waitUntil(login::isFinishing);

		List<ReceivedRequest> requests = app.server.getState().getRequests();
		// Requests are kept in arrival order: the first user carries the X: prefix, the second
		// does not.
		assertEquals(AppDriver.USER + "@X:" + AppDriver.NETWORK, requests.get(0).user);
		assertEquals(AppDriver.USER + "@" + AppDriver.NETWORK, requests.get(1).user);
	}
}
