/*
 * Inserts rows through MobileTaskDao and MoistureMeasurementDao into DbOpenHelper's real tables,
 * then queries them with template objects. list matches only the fields set on the template, all
 * of them together, and a null template lists every row. get reads a single row by the id that
 * insert returned.
 */
package com.ixnora.db.sql;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixnora.db.dao.MobileTaskDao;
import com.ixnora.db.dao.MoistureMeasurementDao;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MoistureMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** SQLFactory's statements run by the DAOs against DbOpenHelper's real tables. */
@RunWith(RobolectricTestRunner.class)
public class SQLFactoryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static MobileTask task(String code, String name, String type) {
		MobileTask task = new MobileTask();
		// The task id is taken from the code's hash, so the three codes here give three distinct
		// ids.
		task.setMobileTaskId(code.hashCode());
		task.setCode(code);
		task.setName(name);
		task.setType(type);
		task.setTaskDownloaded(true);
		task.setTimestamp("2025-01-10T08:00:00Z");
		return task;
	}

	private static MoistureMeasurement measurement(long storageId, String recordType) {
		MoistureMeasurement measurement = new MoistureMeasurement();
		measurement.setStorageId(storageId);
		measurement.setRecordType(recordType);
		// The moisture value carries the storage id: storage 7 gives "47", and the second test
		// identifies its row by that value.
		measurement.setMoisture("4" + storageId);
		measurement.setTimestamp("2025-01-10T08:00:00Z");
		return measurement;
	}

	@Test
	public void listMatchesOnlyTheFieldsTheTemplateSetsAndGetReadsOneRow() throws Exception {
		MobileTaskDao dao = new MobileTaskDao(context);
		// The apostrophe checks that a quoted value does not break the statement built from the
		// template.
		dao.insert(task("WO-1", "Stand at O'Brien's", "work_order"));
		long id = dao.insert(task("DC-1", "Damage", "common"));
		dao.insert(task("WO-2", "Clearing", "work_order"));

		MobileTask filter = new MobileTask();
		filter.setName("Stand at O'Brien's");
		assertEquals("WO-1", dao.list(filter, null).get(0).getCode());
		filter = new MobileTask();
		filter.setType("work_order");
		List<MobileTask> workOrders = dao.list(filter, null);
		assertEquals(2, workOrders.size());
		// WO-2 was inserted after WO-1 and is expected second, so this relies on list returning
		// rows in insertion order.
		assertEquals("WO-2", workOrders.get(1).getCode());
		// A null template adds no condition, so all three tasks come back.
		assertEquals(3, dao.list(null, null).size());
		assertEquals("Damage", dao.get(id).getName());
	}

	@Test
	public void twoTemplateFieldsMustBothMatch() throws Exception {
		MoistureMeasurementDao dao = new MoistureMeasurementDao(context);
		dao.insert(measurement(7, "exist"));
		dao.insert(measurement(7, "new"));
		dao.insert(measurement(8, "exist"));

		MoistureMeasurement filter = new MoistureMeasurement();
		// Storage 7 together with "exist" matches only the first row. The other two rows each
		// match just one of the fields, so they show that both conditions apply.
		filter.setStorageId(7L);
		filter.setRecordType("exist");
		List<MoistureMeasurement> found = dao.list(filter, null);

		assertEquals(1, found.size());
		assertEquals("47", found.get(0).getMoisture());
	}
}
