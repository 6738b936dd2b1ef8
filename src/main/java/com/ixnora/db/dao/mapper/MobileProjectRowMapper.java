/*
 * Reads the cursor's current row into a MobileProject with BaseRowMapper, converting the checked
 * reflection and SQL errors into Android's runtime SQLException after logging.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileProject;

public class MobileProjectRowMapper extends BaseRowMapper implements RowMapper<MobileProject> {

	public static final String TAG = "MobileProjectRowMapper";	
	
	@Override
	public MobileProject mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileProject) mapRow(MobileProject.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
