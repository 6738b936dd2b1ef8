/*
 * Converts one cursor row into a MobileTaskWorkSort through the inherited mapping; whatever goes
 * wrong is logged under this class's tag and rethrown as Android's unchecked SQLException.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileTaskWorkSort;

public class MobileTaskWorkSortRowMapper extends BaseRowMapper implements RowMapper<MobileTaskWorkSort> {

	public static final String TAG = "MobileTaskWorkSortRowMapper";	
	
	@Override
	public MobileTaskWorkSort mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileTaskWorkSort) mapRow(MobileTaskWorkSort.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
