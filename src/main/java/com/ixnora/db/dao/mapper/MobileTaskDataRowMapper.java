/*
 * Converts the cursor's current row into a MobileTaskData using BaseRowMapper and the mapper's
 * current prefix; every failure is logged and rethrown as Android's SQLException.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileTaskData;

public class MobileTaskDataRowMapper extends BaseRowMapper implements RowMapper<MobileTaskData> {

	public static final String TAG = "MobileTaskDataRowMapper";	
	
	@Override
	public MobileTaskData mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileTaskData) mapRow(MobileTaskData.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
