/*
 * Covers the language choice that follows login and what the first main screen does. The first
 * test logs in to the main screen, checks that English was stored and that the work-order fragment
 * is current, and waits for the downloaded list files. It then rebuilds the expected file text
 * from the fake server's state and compares it with each file. The other tests rebind a recycled
 * flag cell, and press the menu key while the main screen's auth request is held back on
 * AsyncTask's serial executor.
 */
package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ixnora.backend.BackendState;
import com.ixnora.ui.activity.LanguageActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.fragment.WorkOrderFragment;
import com.ixnora.user.UserLogic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Job 3: choose a language from the flag grid; the main screen opens and the first start downloads the lists. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	/** The "code;name" lines the app writes for a list of the backend data file. */
	private static String lines(List<? extends BackendState.CodeName> items) {
		// Each item becomes code, a semicolon, the name and a newline, so the text ends in a
		// newline and an empty list gives an empty string.
		StringBuilder lines = new StringBuilder();
		for (BackendState.CodeName item : items) {
			lines.append(item.code).append(';').append(item.name).append('\n');
		}
		return lines.toString();
	}

	@Test
	public void choosingAFlagOpensTheMainScreenAndDownloadsTheLists() throws IOException {
		MainActivity main = AppDriver.loginToMain();

		assertEquals("en", new UserLogic().get().getLanguage());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.CURRENT_FRAGMENT_TAG)
				instanceof WorkOrderFragment);
		File files = main.getFilesDir();
		// The test waits for this one file to exist, then for all background tasks, so the other
		// files are complete before they are read.
		AppDriver.waitUntil(() -> new File(files, "harvesting_method_list").exists());
		AppDriver.waitForAsyncTasks();
		BackendState data = app.server.getState();
		StringBuilder destinations = new StringBuilder();
		for (BackendState.Destination destination : data.getDestinations()) {
			// A destination line is the id, a semicolon, the name, a space and a short type label.
			// Only the type "reception_site" gets the reception-site label; every other type gets
			// the terminal label.
			destinations.append(destination.id).append(';').append(destination.name).append(' ')
					.append(main.getString("reception_site".equals(destination.type)
							? R.string.shortReceptionSite : R.string.shortTerminal)).append('\n');
		}
		String[][] expected = {{"tree_types", lines(data.getTreeSpecies())},
				{"material_type_list", lines(data.getMaterialTypes())},
				{"destination_list", destinations.toString()},
				{"harvesting_method_list", lines(data.getHarvestingMethods())}};
		for (String[] list : expected) {
			// The file name is the assertion message, so a failure names the list that differs.
			assertEquals(list[0], list[1], new String(Files.readAllBytes(new File(files, list[0]).toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aRecycledFlagCellCarriesItsOwnLanguage() {
		LanguageActivity language = AppDriver.next(AppDriver.login(AppDriver.NETWORK, AppDriver.USER, AppDriver.PASSWORD),
				LanguageActivity.class);
		GridView grid = language.findViewById(R.id.grv_languages);
		ListAdapter adapter = grid.getAdapter();
		// The cell built for position 0 is passed back as the convert view for position 1, as a
		// grid does when it recycles a cell. The result is then checked for the tag "en" and for a
		// view with id 1.
		View cell = adapter.getView(1, adapter.getView(0, null, grid), grid);
		assertTrue(cell.findViewWithTag("en") != null);
		assertTrue(cell.findViewById(1) != null);
	}

	@Test
	public void menuKeyBeforeTheMainScreensAuthAnswerKeepsItOpen() {
		LanguageActivity language = AppDriver.next(AppDriver.login(AppDriver.NETWORK, AppDriver.USER, AppDriver.PASSWORD),
				LanguageActivity.class);
		// the main screen's auth request waits behind this task until the key was pressed
		CountDownLatch pressed = new CountDownLatch(1);
		// AsyncTask's serial executor runs one task at a time, so this task holds back every later
		// task until the latch is counted down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				pressed.await();
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the interruption is not lost.
				Thread.currentThread().interrupt();
			}
		});
		language.findViewById(R.id.grv_languages).findViewWithTag("en").performClick();
		MainActivity main = AppDriver.next(language, MainActivity.class);

		// The menu key arrives while the auth request is still blocked.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Releasing the latch lets the held-back auth request run after the key press.
		pressed.countDown();

		// The drawer layout appearing afterwards shows that the main screen stayed open and
		// finished setting up.
		AppDriver.waitUntil(() -> main.findViewById(R.id.drawer_layout) != null);
		AppDriver.waitForAsyncTasks();
	}
}
