/*
 * Checks the app's entry path. The manifest must declare exactly one launcher activity in the
 * package. Started with no stored user, that activity must open the login form with its network,
 * user name and password fields.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixnora.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 1: the launcher opens and, with no stored user, shows the login form. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void launcherWithNoStoredUserOpensLoginForm() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.ixnora.ui");
		// The package manager answers from the manifest the activities that match the launcher
		// intent.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		assertEquals(1, found.size());
		// The class is loaded by the name the manifest gives, so the test follows whichever
		// activity is marked as launcher.
		Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

		// setup() runs create, start and resume, where the activity decides which screen comes
		// next.
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The login activity is built with the exact intent it was started with.
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.edt_network));
		assertNotNull(login.findViewById(R.id.edt_username));
		assertNotNull(login.findViewById(R.id.edt_password));
	}
}
