/*
 * Reads the cursor's current row into a StorageLoading through BaseRowMapper, logging any
 * exception and rethrowing it as Android's runtime SQLException.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.StorageLoading;

public class StorageLoadingRowMapper extends BaseRowMapper implements RowMapper<StorageLoading>{

	public static final String TAG = "StorageLoadingRowMapper";	
	
	@Override
	public StorageLoading mapRow(Cursor cursor) throws SQLException {
		try {
			
			return (StorageLoading) mapRow(StorageLoading.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}

}
