/*
 * Maps one cursor row to a MobileTaskSamplePlot through BaseRowMapper, logging and rethrowing
 * errors as Android's SQLException.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.ixnora.model.MobileTaskSamplePlot;

public class MobileTaskSamplePlotRowMapper extends BaseRowMapper implements RowMapper<MobileTaskSamplePlot> {

	/**
	 * Taken from the class itself, so the log tag follows the class name if it is renamed.
	 */
	public static final String TAG = MobileTaskSamplePlotRowMapper.class.getSimpleName();	
	
	@Override
	public MobileTaskSamplePlot mapRow(Cursor cursor) throws SQLException {
		try {
			return (MobileTaskSamplePlot) mapRow(MobileTaskSamplePlot.class, cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			throw new SQLException(e.getLocalizedMessage());
		}
		
	}
}
