/*
 * Builds a MobileTask from the cursor's current row through BaseRowMapper, turning any exception
 * into Android's unchecked SQLException after logging its message.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileTask;

public class MobileTaskRowMapper extends BaseRowMapper implements RowMapper<MobileTask> {

	public static final String TAG = "MobileTaskRowMapper";	
	
	@Override
	public MobileTask mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileTask) mapRow(MobileTask.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
