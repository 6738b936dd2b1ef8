/*
 * Reads one cursor row into a MobileTaskMap through BaseRowMapper's annotation-driven mapping,
 * logging any error and rethrowing it as Android's runtime SQLException.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileTaskMap;

public class MobileTaskMapRowMapper extends BaseRowMapper implements RowMapper<MobileTaskMap> {

	public static final String TAG = "MobileTaskMapRowMapper";	
	
	@Override
	public MobileTaskMap mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileTaskMap) mapRow(MobileTaskMap.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
