package com.ixnora.db;

import android.database.SQLException;

import com.ixnora.db.dao.mapper.RowMapper;

import java.util.List;

public interface DbOperations {
	public long insert(Object entityBean) throws SQLException;
	
	public <T> List<T> list(String sql, RowMapper<T> mapper) throws SQLException;
	
	public <T> T get(String sql, RowMapper<T> mapper) throws SQLException;
	
	public int update(Object entityBean) throws SQLException;
	
	public int delete(Object entityBean) throws SQLException;
	
}
