/*
 * Builds a bean from one cursor row by reflection: each @Column field of the class is read from
 * the column named by the annotation, optionally qualified by a prefix, and converted by the
 * field's declared type. The short overloads used by the subclasses all lead into the
 * four-argument mapRow, and the prefix field persists, so a prefix set once applies to every later
 * call on that mapper.
 */
package com.ixnora.db.dao.mapper;

import android.database.Cursor;

import com.ixnora.common.BeanWrapper;
import com.ixnora.db.annotation.Column;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Date;

public abstract class BaseRowMapper {
	
	/**
	 * Column qualifier ending in a dot, or null for bare column names.
	 */
	protected String prefix;
	
	/**
	 * Adds the missing dot, so "task" and "task." both give columns like "task.name"; null clears
	 * the prefix.
	 */
	public void setPrefix(final String prefix) {
		if (prefix != null && ! prefix.endsWith(".")) {
			this.prefix = prefix.concat(".");
		} else {
			this.prefix = prefix;
		}
	}
	
	
	/**
	 * Uses the given prefix for this call only and leaves the prefix field unchanged.
	 */
	protected Object mapRow(final String prefix, final Class<?> clazz, final Cursor cursor) throws NoSuchFieldException, IllegalAccessException, SQLException {
		return mapRow(prefix, clazz, cursor, null);
	}
	
	protected Object mapRow(final Class<?> clazz, final Cursor cursor) throws NoSuchFieldException, IllegalAccessException, SQLException {
		return mapRow(prefix, clazz, cursor, null);
	}
	
	protected Object mapRow(final Class<?> clazz, final Cursor cursor, final Object existingObj) throws NoSuchFieldException, IllegalAccessException, SQLException {
		return mapRow(prefix, clazz, cursor, existingObj);
	}
	
	/**
	 * A null existingObj needs a no-argument constructor on clazz; an existingObj that is not a
	 * clazz instance fails the cast, and both failures become SQLException.
	 */
	protected Object mapRow(final String prefix, final Class<?> clazz, 
			final Cursor cursor, final Object existingObj) throws NoSuchFieldException, IllegalAccessException, SQLException {
		
		BeanWrapper bw = null;
		
		try {
			if (existingObj == null) {
				bw = new BeanWrapper(clazz.newInstance());
			} else {
				bw = new BeanWrapper(clazz.cast(existingObj));
			}
		} catch (Exception e) {
			throw new SQLException("Could not access bean properties: " + e.getLocalizedMessage());
		}
		
		Field fld;
		Column col;
		int idx;
		
		// Only fields declared on clazz itself are read, so @Column fields of a superclass stay
		// unset.
		Field fields[] = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			fld = fields[i];
			col = fld.getAnnotation(Column.class);
			if (col != null) {
				// The cursor must hold a column named exactly prefix + col.name() for every
				// annotated field.
				idx = cursor.getColumnIndex(prefix != null ? prefix + col.name() : col.name());
				Class<?> clazzProp = fld.getType();
				
				if (clazzProp == String.class) {
					bw.setPropertyValue(fld.getName(), cursor.getString(idx));
				} else if (clazzProp == int.class) {
					bw.setPropertyValue(fld.getName(), cursor.getInt(idx));
				} else if (clazzProp == Integer.class) {
					// Wrapper types check isNull first, so a NULL column leaves the property null
					// rather than a number.
					if (cursor.isNull(idx)) {
						bw.setPropertyValue(fld.getName(), null);
					} else {
						bw.setPropertyValue(fld.getName(), cursor.getInt(idx));
					}
				} else if (clazzProp == long.class) {
					bw.setPropertyValue(fld.getName(), cursor.getLong(idx));
				} else if (clazzProp == Long.class) {
					if (cursor.isNull(idx)) {
						bw.setPropertyValue(fld.getName(), null);
					} else {
						bw.setPropertyValue(fld.getName(), cursor.getLong(idx));
					}
				} else if (clazzProp == Date.class) {
					if (cursor.isNull(idx)) {
						bw.setPropertyValue(fld.getName(), null);
					} else {
						// Dates are read as epoch milliseconds from an integer column.
						bw.setPropertyValue(fld.getName(), new Date(cursor.getLong(idx)));
					}
				} else if (clazzProp == boolean.class) {
					bw.setPropertyValue(fld.getName(), getBoolean(cursor.getInt(idx)));
				} else if (clazzProp == Boolean.class) {
					if (cursor.isNull(idx)) {
						bw.setPropertyValue(fld.getName(), null);
					} else {
						bw.setPropertyValue(fld.getName(), getBoolean(cursor.getInt(idx)));
					}
				} else if (clazzProp == Double.class) {
					if (cursor.isNull(idx)) {
						bw.setPropertyValue(fld.getName(), null);
					} else {
						bw.setPropertyValue(fld.getName(), cursor.getDouble(idx));
					}
				} else if (clazzProp == double.class) {
						bw.setPropertyValue(fld.getName(), cursor.getDouble(idx));
				} else if (clazzProp == Float.class) {
					if (cursor.isNull(idx)) {
						bw.setPropertyValue(fld.getName(), null);
					} else {
						bw.setPropertyValue(fld.getName(), cursor.getFloat(idx));
					}
				} else if (clazzProp == float.class) {
					bw.setPropertyValue(fld.getName(), cursor.getFloat(idx));
				} else {
					// Any other field type aborts the row, though earlier fields may already have
					// been set on the bean.
					throw new SQLException("Unsupported type: " + clazzProp.getSimpleName());
				}
			}
		}		
 	
		return bw.getBeanInstance();
	}
	
	
	/**
	 * Only exactly 1 is true; 0, 2 and -1 all give false.
	 */
	private boolean getBoolean(final int num) {
		if (num == 1) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
