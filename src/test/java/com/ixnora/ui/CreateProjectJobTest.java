/*
 * Checks that a project created from the new-storage form reaches the backend and is kept on the
 * device under the id the server gave it. It also checks that the project is offered in the form's
 * project spinner once the creator returns. GPS is enabled and a fix simulated before the creator
 * is opened; the creator's name and code are typed and then saved.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.ixnora.backend.BackendState;
import com.ixnora.logic.MobileProjectLogic;
import com.ixnora.model.MobileProject;
import com.ixnora.ui.activity.CreateProjectActivity;
import com.ixnora.ui.activity.CreateStorageActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.adapter.CustomSpinnerAdapter;
import com.ixnora.ui.view.CustomSpinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 18: a project created from the storage form is sent, stored with its new id and offered in the form. */
@RunWith(RobolectricTestRunner.class)
public class CreateProjectJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	@Test
	public void newProjectIsSentAndOfferedInTheStorageForm() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = AppDriver.loginToMain();
		CreateStorageActivity form = CreateStorageJobTest.openForm(app, main);
		// a position, so that the form's location lookup does not hold up the project list's refresh
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(62.601);
		fix.setLongitude(29.7636);
		shadowOf(locationManager).simulateLocation(fix);
		form.findViewById(R.id.storage_new_project_layout).performClick();
		CreateProjectActivity creator = AppDriver.next(form, CreateProjectActivity.class);

		CreateStorageJobTest.type(creator, R.id.new_project_name, "Bridge repair");
		CreateStorageJobTest.type(creator, R.id.new_project_code, "BR-7");
		shadowOf(creator).clickMenuItem(R.id.menu_save);
		AppDriver.waitUntil(creator::isFinishing);

		List<BackendState.Project> projects = app.server.getState().getProjects();
		// The last project in the backend's list is taken as the one just created.
		BackendState.Project sent = projects.get(projects.size() - 1);
		assertEquals("Bridge repair", sent.name);
		assertEquals("BR-7", sent.code);
		// Scans the local projects for code BR-7; if none matches, kept stays null and the test
		// fails on getProjectId.
		MobileProject kept = null;
		for (MobileProject project : new MobileProjectLogic().list(null, null)) {
			if ("BR-7".equals(project.getCode())) {
				kept = project;
			}
		}
		assertEquals(String.valueOf(sent.id), kept.getProjectId());

		// Hands the form RESULT_OK for the creator's intent, so the form reacts as it would when
		// the creator returns to it.
		shadowOf(form).receiveResult(creator.getIntent(), Activity.RESULT_OK, null);
		CustomSpinner spinner = form.findViewById(R.id.storage_project_name);
		List<String> offered = new ArrayList<>();
		// Polls the spinner's adapter and rebuilds offered from scratch on each pass, so values
		// read from an earlier adapter are not counted.
		AppDriver.waitUntil(() -> {
			CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) spinner.getAdapter();
			offered.clear();
			for (int i = 0; i < adapter.getCount(); i++) {
				offered.add(adapter.getItemByPosition(i).getValue());
			}
			return offered.contains("Bridge repair");
		});
	}
}
