/*
 * Maps the cursor's current row to a MoistureMeasurement via BaseRowMapper, wrapping any checked
 * reflection or SQL error in Android's runtime SQLException after logging it.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MoistureMeasurement;

public class MoistureMeasurementRowMapper extends BaseRowMapper implements RowMapper<MoistureMeasurement> {

	public static final String TAG = "MoistureMeasurementRowMapper";	
	
	@Override
	public MoistureMeasurement mapRow(Cursor cursor) throws SQLException {
		try {
			return (MoistureMeasurement) mapRow(MoistureMeasurement.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
