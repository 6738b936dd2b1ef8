/*
 * Not part of the app: the start command's launcher. It starts the backend stand-in (BackendServer, seeded
 * from stubs/backend/backend-data.xml) on a free port of this machine, points the ksoap2 stand-in at it
 * (system property ksoap2.baseUrl), then starts the app in Robolectric from the manifest's launcher activity
 * as Android would, follows the activities it hands over to, prints the views of the screen it lands on,
 * and stops. Its name keeps surefire from running it by default; run it with
 *   mvn -B test -Dtest=AppLauncher
 */
package com.ixnora.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		BackendServer server = new BackendServer();
		server.start(0);
		System.setProperty("ksoap2.baseUrl", server.getBaseUrl());
		try {
			System.out.println("Backend stand-in on " + server.getBaseUrl() + " (data " + BackendServer.DEFAULT_DATA_FILE
					+ "), ksoap2.baseUrl=" + server.getBaseUrl());

			Application application = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
			List<ResolveInfo> launchers = application.getPackageManager().queryIntentActivities(intent, 0);
			if (launchers.isEmpty()) {
				throw new IllegalStateException("The manifest names no launcher activity");
			}
			intent.setClassName(application.getPackageName(), launchers.get(0).activityInfo.name);

			// start the launcher, then every activity a finishing one starts, as Android would
			Activity activity = null;
			for (int hop = 0; hop < 5 && intent != null; hop++) {
				System.out.println("Starting " + intent.getComponent().getClassName());
				activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				intent = activity.isFinishing() ? shadowOf(application).getNextStartedActivity() : null;
			}

			System.out.println("The app landed on " + activity.getClass().getName() + " (title: " + activity.getTitle() + "):");
			printView(activity.getWindow().getDecorView(), "  ");
		} finally {
			System.clearProperty("ksoap2.baseUrl");
			server.stop();
		}
	}

	/** One line per shown view: type, id name, text or hint; children indented. */
	private static void printView(View view, String indent) {
		if (view.getVisibility() == View.GONE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (textView.getText().length() > 0) {
				line.append(" \"").append(textView.getText()).append('"');
			}
			if (textView.getHint() != null && textView.getHint().length() > 0) {
				line.append(" hint=\"").append(textView.getHint()).append('"');
			}
		}
		if (view.getVisibility() == View.INVISIBLE) {
			line.append(" (invisible)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printView(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
