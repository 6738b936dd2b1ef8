/*
 * Contract for turning a cursor's current row into one object of type T.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;
import android.database.SQLException;

public interface RowMapper<T> {

	public T mapRow(Cursor cursor) throws SQLException;
}
