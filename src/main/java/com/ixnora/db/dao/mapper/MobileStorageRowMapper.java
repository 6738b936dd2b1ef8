/*
 * Maps one cursor row to a MobileStorage via the inherited reflective mapping, logging and
 * rethrowing any failure as Android's unchecked SQLException with the same message.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileStorage;

public class MobileStorageRowMapper extends BaseRowMapper implements RowMapper<MobileStorage> {

	public static final String TAG = "MobileStorageRowMapper";	
	
	@Override
	public MobileStorage mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileStorage) mapRow(MobileStorage.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
