package com.ixnora.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnora.common.DateFormat;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskSamplePlotLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.ui.AppDriver;
import com.ixnora.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 6/8/9: recording work on a started work order in TaskActivity. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

	private long taskId;

	/** A logged-in user with two downloaded work orders; the second one is started. */
	@Before
	public void startedWorkOrder() {
		AppDriver.storeLoggedInUser();
		insertTask(10);
		taskId = insertTask(11);
	}

	private static long insertTask(int mobileTaskId) {
		MobileTask task = new MobileTask();
		task.setMobileTaskId(mobileTaskId);
		task.setCode("T" + mobileTaskId);
		task.setName("Work order " + mobileTaskId);
		task.setType("work_order");
		task.setTaskDownloaded(true);
		task.setStarted(mobileTaskId == 11);
		task.setTimestamp(new DateFormat().getTimestamp());
		return new MobileTaskLogic().insert(task).getObjectId();
	}

	/** The unfinished data record that starting the work order leaves. */
	private static void insertOpenData(String gpsMeasurements) {
		MobileTaskData data = new MobileTaskData();
		data.setMobileTaskId(11);
		data.setStartTimestamp(new DateFormat().getTimestamp());
		data.setFinished(false);
		data.setGpsMeasurements(gpsMeasurements);
		new MobileTaskDataLogic().insert(data);
	}

	private TaskActivity openTask() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("id", taskId);
		TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void reopenedWorkOrderShowsTheAreaMeasuredBefore() {
		insertOpenData("area,1.5,60.1 24.9,1400;");

		TaskActivity activity = openTask();

		String area = ((TextView) activity.findViewById(R.id.txt_area)).getText().toString();
		assertTrue(area, area.contains("1.5"));
	}

	@Test
	public void samplePlotsAddedFromTheQuickMenuAreListedOnceEach() {
		insertOpenData(null);
		TaskActivity activity = openTask();
		ShadowActivity shadow = shadowOf(activity);

		for (int added = 1; added <= 2; added++) {
			shadow.clickMenuItem(R.id.menu_quick_task_menu);
			shadowOf(Looper.getMainLooper()).idle();
			Fragment quickMenu = activity.getSupportFragmentManager().findFragmentByTag("quick_menu");
			quickMenu.getView().findViewById(R.id.popup_sample_plot).performClick();
			Intent samplePlot = shadow.getNextStartedActivityForResult().intent;
			// SamplePlotActivity saves the plot under the data record id it was given
			MobileTaskSamplePlot plot = new MobileTaskSamplePlot();
			plot.setMobileTaskId(11);
			plot.setMobileTaskDataId(samplePlot.getLongExtra("mobileTaskDataId", -1));
			plot.setTimestamp(new DateFormat().getTimestamp());
			plot.setTreeData("MA,12;KU,20");
			new MobileTaskSamplePlotLogic().insert(plot);
			shadow.receiveResult(samplePlot, Activity.RESULT_OK, new Intent());
			shadowOf(Looper.getMainLooper()).idle();

			LinearLayout plots = activity.findViewById(R.id.show_sample_plot_layout);
			assertEquals(added, plots.getChildCount());
		}
	}

	@Test
	public void taskThatIsNoLongerStoredClosesTheEditor() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("id", taskId + 1);

		TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();

		assertTrue(activity.isFinishing());
	}
}
