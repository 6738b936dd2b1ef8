/*
 * Checks the map page by recording every JavaScript call the app sends to its web view.
 * RecordingWebView replaces Robolectric's web view shadow and appends each script to a list.
 * mapScripts waits until the page setup call arrives, and calls filters the list by function name.
 * One test opens the drawer map, checks the task and storage points, switches the layer and checks
 * that the points are sent again. The other opens one storage's map with a layer stored in the
 * settings. Both tests check that map.html defines every function the app called.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.MapActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Job 13: the map page (assets/map.html) in MapFragment's web view: all tasks and storages from
 * the drawer with the layer switcher, and one storage from its quick menu. Checked by the
 * JavaScript calls the fragment sends to the page. (One task and one history task on the map:
 * TaskQuickMenuJobTest and WorkOrderHistoryJobTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapJobTest.RecordingWebView.class)
public class MapJobTest {

	/** The web view shadow, keeping every script the page is sent, not only the last one. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * The scripts are kept in the order they were sent, one list per web view.
		 */
		final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// The parent shadow still handles the call, so its own behaviour is kept.
			super.evaluateJavascript(script, callback);
		}
	}

	@Rule
	public AppDriver app = new AppDriver();

	@After
	public void finishBackgroundWork() {
		// Background work is finished after each test so it cannot run into the next one.
		AppDriver.waitForAsyncTasks();
	}

	private static void drawer(MainActivity main, int item) {
		((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
		// Idling runs the fragment change that the drawer item started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scripts sent to the map page once its points are placed (after the page's 4 s start delay). */
	private static List<String> mapScripts(Activity host) {
		WebView map = host.findViewById(R.id.mapView);
		// This confirms that the web view loaded the map page from the app's assets.
		assertEquals("file:///android_asset/map.html", shadowOf(map).getLastLoadedUrl());
		List<String> scripts = ((RecordingWebView) Shadow.extract(map)).scripts;
		// setSingleTask is the call the tests wait for; once it is sent, the point calls checked
		// next are in the list.
		AppDriver.waitUntil(() -> scripts.stream().anyMatch(s -> s.startsWith("javascript:setSingleTask(")));
		return scripts;
	}

	private static List<String> calls(List<String> scripts, String function) {
		return scripts.stream().filter(s -> s.startsWith("javascript:" + function + "("))
				.collect(Collectors.toList());
	}

	/** Checks that the app's map page defines every JavaScript function the app called on it. */
	private static void assertPageDefinesTheCalledFunctions(Activity host, List<String> scripts) throws IOException {
		String page;
		try (InputStream in = host.getAssets().open("map.html")) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String script : scripts) {
			// The function name is the text between the prefix and the first parenthesis; for
			// example, "javascript:showOsm()" gives "showOsm".
			String function = script.substring("javascript:".length(), script.indexOf('('));
			// This is a plain text search for the function's declaration, so the page must declare
			// it in exactly that form.
			assertTrue(function, page.contains("function " + function + "("));
		}
	}

	@Test
	public void drawerMapShowsAllTasksAndStoragesAndTheLayerSwitcherChangesTheLayer() throws IOException {
		MainActivity main = AppDriver.loginToMain();
		StoragesJobTest.openStorages(app, main);
		// Opening Storages first loads the storages, so the drawer map has 4 tasks and 2 storages
		// to place.
		assertEquals(4, new MobileTaskLogic().list(null, null).size());
		assertEquals(2, new MobileStorageLogic().list(null, null).size());

		drawer(main, R.id.navigation_map);
		List<String> scripts = mapScripts(main);

		assertTrue(scripts.contains("javascript:setSingleTask(false)"));
		assertTrue(scripts.contains("javascript:showOsm()"));
		// the centre and zoom of the login's map properties
		assertTrue(scripts.contains("javascript:setBaseCenter(29.7636,62.601,12)"));
		List<String> tasks = calls(scripts, "addTaskPoint");
		assertEquals(4, tasks.size());
		// The task point's call ends with ",'1')".
		assertTrue(tasks.stream().anyMatch(s -> s.contains("First thinning, Kuusikko") && s.endsWith(",'1')")));
		assertTrue(tasks.stream().anyMatch(s -> s.contains("Forest damage observation")));
		List<String> storages = calls(scripts, "addStoragePoint");
		assertEquals(2, storages.size());
		assertTrue(storages.stream().anyMatch(s -> s.contains("EW25-701") && s.endsWith("29.8001, 62.5880, '10')")));
		assertTrue(storages.stream().anyMatch(s -> s.contains("CN25-702") && s.endsWith(", '20')")));

		// The scripts that follow this index belong to the layer switch.
		int before = scripts.size();
		shadowOf(main).clickMenuItem(R.id.menu_layers);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment switcher = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("layerSwitcherDialog");
		ListView layers = switcher.getDialog().findViewById(R.id.map_list);
		// Row 2 of the switcher is the layer whose call is checked below.
		layers.performItemClick(layers.getChildAt(2), 2, 2);
		switcher.getDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The first script after OK switches the layer.
		assertEquals("javascript:showMmlTaustakartta()", scripts.get(before));
		// The counts double from 4 to 8 and from 2 to 4, because changing the layer sends every
		// point again.
		assertEquals(8, calls(scripts, "addTaskPoint").size());
		assertEquals(4, calls(scripts, "addStoragePoint").size());
		assertPageDefinesTheCalledFunctions(main, scripts);
	}

	@Test
	public void oneStorageMapShowsOnlyThatStorageOnTheLayerChosenInTheSettings() throws IOException {
		MainActivity main = AppDriver.loginToMain();
		// commit writes the setting at once, before the map screen reads it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("map_layers", "3").commit();
		LoadingJobTest.storageQuickMenu(app, main, "EW25-701").findViewById(R.id.popup_map).performClick();

		MapActivity map = AppDriver.next(main, MapActivity.class);
		List<String> scripts = mapScripts(map);

		assertTrue(map.getSupportActionBar().getTitle().toString().endsWith("EW25-701"));
		// In single mode the page gets no setBaseCenter call and no task points; it gets one
		// storage point and the storage's KML.
		assertTrue(scripts.contains("javascript:setSingleTask(true)"));
		assertTrue(scripts.contains("javascript:showMmlOrto()"));
		assertTrue(calls(scripts, "setBaseCenter").isEmpty());
		List<String> kml = calls(scripts, "addKml");
		assertEquals(1, kml.size());
		// The KML is sent inside single quotes as one string argument, and it carries the
		// storage's name.
		assertTrue(kml.get(0).startsWith("javascript:addKml('<kml") && kml.get(0).contains("<name>EW25-701</name>")
				&& kml.get(0).endsWith("</kml>')"));
		List<String> storages = calls(scripts, "addStoragePoint");
		assertEquals(1, storages.size());
		assertTrue(storages.get(0).endsWith("29.8001, 62.5880, '10')"));
		assertTrue(calls(scripts, "addTaskPoint").isEmpty());
		assertPageDefinesTheCalledFunctions(map, scripts);
	}
}
