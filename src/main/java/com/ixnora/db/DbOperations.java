/*
 * Persistence contract that DbOpenHelper fulfils: beans are inserted, updated and deleted by their
 * key, reads are mapped through a RowMapper, and failures surface as
 * android.database.SQLException.
 */
package com.ixnora.db;

import android.database.SQLException;

import com.ixnora.db.dao.mapper.RowMapper;
import com.ixnora.db.sql.SQLFactory.Query;

import java.util.List;

public interface DbOperations {
	public long insert(Object entityBean) throws SQLException;
	
	public <T> List<T> list(Query query, RowMapper<T> mapper) throws SQLException;
	
	public <T> T get(String sql, RowMapper<T> mapper) throws SQLException;
	
	public <T> T get(Query query, RowMapper<T> mapper) throws SQLException;
	
	public int update(Object entityBean) throws SQLException;
	
	public int delete(Object entityBean) throws SQLException;
	
}
