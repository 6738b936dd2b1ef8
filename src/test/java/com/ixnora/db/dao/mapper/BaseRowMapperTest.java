/*
 * Gives MobileProjectRowMapper a one-row cursor whose column names all begin with "p_" and checks
 * that it reads the id, code and name under that prefix.
 */
package com.ixnora.db.dao.mapper;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import com.ixnora.model.MobileProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BaseRowMapper reading the columns of a row whose names carry a prefix. */
@RunWith(RobolectricTestRunner.class)
public class BaseRowMapperTest {

	@Test
	public void prefixedColumnsAreReadWithTheGivenPrefix() throws Exception {
		// "p__id" is the prefix followed by "_id", hence the double underscore.
		MatrixCursor cursor = new MatrixCursor(new String[] {"p__id", "p_project_id", "p_project_name", "p_code", "p_number"});
		cursor.addRow(new Object[] {7, "501", "Energy wood 2025", "EW25", "2025-1"});
		// mapRow reads the current row, so the cursor must first be moved onto it.
		cursor.moveToFirst();

		MobileProject project = (MobileProject) new MobileProjectRowMapper().mapRow("p_", MobileProject.class, cursor);

		assertEquals(7, project.getId());
		assertEquals("EW25", project.getCode());
		assertEquals("Energy wood 2025", project.getName());
	}
}
