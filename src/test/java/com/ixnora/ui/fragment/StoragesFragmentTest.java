package com.ixnora.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.ui.AppDriver;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: long press and taps select storages, delete removes them. */
@RunWith(RobolectricTestRunner.class)
public class StoragesFragmentTest {

	@Rule
	public AppDriver app = new AppDriver();

	@Test
	public void longPressAndTapSelectStoragesThatDeleteRemoves() {
		MainActivity main = AppDriver.loginToMain();
		// the work-order screen syncs twice before it settles
		AppDriver.waitUntil(() -> app.server.getState().getRequests().stream()
				.filter(r -> "getTaskList".equals(r.operation)).count() >= 2);
		NavigationView navigation = main.findViewById(R.id.navigation);
		navigation.getMenu().performIdentifierAction(R.id.navigation_storages, 0);
		AppDriver.waitUntil(() -> main.findViewById(R.id.storages_list) != null);
		ListView list = main.findViewById(R.id.storages_list);
		TextView progress = main.findViewById(R.id.progress_title);
		AppDriver.waitUntil(() -> list.getCount() == 2 && !progress.isShown());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		list.performItemClick(null, 1, 1);
		View delete = main.findViewById(R.id.menu_delete);
		assertNotNull("no action mode", delete);
		delete.performClick();
		AppDriver.waitUntil(() -> list.getCount() == 0);

		assertEquals(0, new MobileStorageLogic().list(null, null).size());
	}
}
