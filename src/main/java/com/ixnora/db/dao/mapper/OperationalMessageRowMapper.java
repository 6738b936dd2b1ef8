/*
 * Builds an OperationalMessage from one cursor row using the inherited reflective mapping, then
 * logs and rethrows any failure as Android's unchecked SQLException with the same message.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.OperationalMessage;

public class OperationalMessageRowMapper extends BaseRowMapper implements RowMapper<OperationalMessage> {

	public static final String TAG = "OperationalMessageRowMapper";	
	
	@Override
	public OperationalMessage mapRow(Cursor cursor) throws SQLException {
		try {
			return (OperationalMessage) mapRow(OperationalMessage.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
