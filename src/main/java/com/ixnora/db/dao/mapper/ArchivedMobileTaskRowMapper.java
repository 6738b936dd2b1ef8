/*
 * Maps the cursor's current row to an ArchivedMobileTask through BaseRowMapper's reflective
 * mapping, using any prefix set earlier, and logs any failure before rethrowing it as Android's
 * unchecked SQLException.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.ArchivedMobileTask;

public class ArchivedMobileTaskRowMapper extends BaseRowMapper implements RowMapper<ArchivedMobileTask> {

	public static final String TAG = "ArchivedMobileTaskRowMapper";	
	
	@Override
	public ArchivedMobileTask mapRow(final Cursor cursor) throws SQLException {
		try {
			return (ArchivedMobileTask) mapRow(ArchivedMobileTask.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
