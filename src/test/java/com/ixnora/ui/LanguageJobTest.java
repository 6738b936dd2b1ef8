package com.ixnora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.fragment.WorkOrderFragment;
import com.ixnora.user.UserLogic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 3: choose a language from the flag grid; the main screen opens and the first start downloads the lists. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {

	@Rule
	public AppDriver app = new AppDriver();

	@Test
	public void choosingAFlagOpensTheMainScreenAndDownloadsTheLists() {
		MainActivity main = AppDriver.loginToMain();

		assertEquals("en", new UserLogic().get().getLanguage());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.CURRENT_FRAGMENT_TAG)
				instanceof WorkOrderFragment);
		File files = main.getFilesDir();
		AppDriver.waitUntil(() -> new File(files, "harvesting_method_list").exists());
		for (String list : new String[] {"tree_types", "material_type_list", "harvesting_method_list"}) {
			assertTrue(list, new File(files, list).length() > 0);
		}
	}
}
