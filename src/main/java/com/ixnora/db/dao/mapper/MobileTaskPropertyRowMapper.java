/*
 * Maps the cursor's current row to a MobileTaskProperty with the inherited reflective mapping, so
 * the row must hold a column for each @Column field; failures are logged and rethrown.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileTaskProperty;

public class MobileTaskPropertyRowMapper extends BaseRowMapper implements RowMapper<MobileTaskProperty> {

	public static final String TAG = "MobileTaskPropertyRowMapper";	
	
	@Override
	public MobileTaskProperty mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileTaskProperty) mapRow(MobileTaskProperty.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
