/*
 * Reads the cursor's current row into a MobileTaskWorkField with BaseRowMapper's reflective
 * mapping and the mapper's prefix, logging any failure and rethrowing it as Android's
 * SQLException.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileTaskWorkField;

public class MobileTaskWorkFieldRowMapper extends BaseRowMapper implements RowMapper<MobileTaskWorkField> {

	public static final String TAG = "MobileTaskWorkFieldRowMapper";	
	
	@Override
	public MobileTaskWorkField mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileTaskWorkField) mapRow(MobileTaskWorkField.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
