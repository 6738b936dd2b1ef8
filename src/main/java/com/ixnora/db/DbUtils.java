/*
 * Reflection helpers that read the Table and Column annotations on a bean's class to give
 * DbOpenHelper a table name, a column-to-value map for insert and update, and a primary-key where
 * clause. Only fields declared on the bean's own class are examined, so inherited fields are never
 * seen.
 */
package com.ixnora.db;

import android.content.ContentValues;

import com.ixnora.common.BeanWrapper;
import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

import java.lang.reflect.Field;
import java.util.Date;

public class DbUtils {
	public static String getTableName (Object bean) {
		if (bean == null) {
			return null;
		}
		return getTableName(bean.getClass());
	}
	
	public static String getTableName (Class beanClass) {
		Table table = (Table) beanClass.getAnnotation(Table.class);
		// A class without a Table annotation yields null, which DbOpenHelper turns into "Cannot
		// find table name".
		if (table == null) {
			return null;
		}
		return table.name();
	}
	
	/**
	 * Creates the content values for given bean, skipping primary key and timestamp columns
	 */
	public static ContentValues getContentValues(Object bean) throws NoSuchFieldException, IllegalAccessException {
		Field[] fields = bean.getClass().getDeclaredFields();
		BeanWrapper beanWrapper = new BeanWrapper(bean);
		ContentValues values = new ContentValues();
		
		for (Field f : fields) {
			Column column = (Column)f.getAnnotation(Column.class);
			// The key is left out so AUTOINCREMENT assigns _id on insert and update never rewrites
			// it; timestamp columns are left out so the table default fills them on insert and
			// update leaves them as they are.
			if (column == null || column.primaryKey() || column.timestamp())
				continue;

			//take care of the type; Date values are stored as seconds since epoch
			Class<?> fieldType = f.getType();
			
			if (fieldType == String.class) {
				String value = (String) beanWrapper.getPropertyValue(f.getName());
				// A null String is stored as SQL NULL rather than skipped.
				values.put(column.name(), value);
			} else if (fieldType == Integer.class || fieldType == int.class) {
				Integer value = (Integer) beanWrapper.getPropertyValue(f.getName());
				values.put(column.name(), value);
			}else if (fieldType == Long.class || fieldType == long.class) {
				Long value = (Long) beanWrapper.getPropertyValue(f.getName());
				values.put(column.name(), value);
			} else if (fieldType == Date.class) {
				Date value = (Date) beanWrapper.getPropertyValue(f.getName());
				if (value == null) {
					values.putNull(column.name());
				} else {
					Long timestamp = value.getTime();
					// Integer division truncates, so a getTime() of 12,345 ms is stored as 12 and
					// the 345 ms are lost.
					timestamp = timestamp/1000;
					values.put(column.name(), timestamp);
				}
			} else if (fieldType == Boolean.class || fieldType == boolean.class) {
				Boolean value = (Boolean) beanWrapper.getPropertyValue(f.getName());
				values.put(column.name(), value);
			} else if (fieldType == Double.class || fieldType == double.class) {
				Double value = (Double) beanWrapper.getPropertyValue(f.getName());
				values.put(column.name(), value);
			} else if (fieldType == Float.class || fieldType == float.class) {
				Float value = (Float) beanWrapper.getPropertyValue(f.getName());
				values.put(column.name(), value);
			} else {
				// Any other field type, such as a List, aborts the whole map; insert and update
				// report it as SQLException.
				throw new NoSuchFieldException("Unsupported type: " + fieldType.getSimpleName());
			}
		}
		return values;
	}
	
	
	/**
	 * Returns the "table_name." for given bean class
	 */
	public static String getPrefix (Class beanClass) {
		Table table = (Table) beanClass.getAnnotation(Table.class);
		// A class whose table is mobile_task gives "mobile_task.", which can qualify column names;
		// a class without a Table annotation gives null.
		if (table != null) {
			return table.name() + ".";
		}
		return null;
	}
	
	public static String getIdColumnName(Object bean) {
		if (bean == null) {
			return null;
		}
		return getIdColumnName(bean.getClass());
	}
	
	public static String getIdColumnName (Class beanClass) {
		Field[] fields = beanClass.getDeclaredFields();
		
		for (Field f : fields) {
			Column column = f.getAnnotation(Column.class);
			
			if (column == null) {
				continue;
			}
			// The first declared field marked primaryKey wins; null is returned when none is
			// marked.
			if (column.primaryKey()) {
				return column.name();
			}
		}
		
		return null;
	}
	
	public static String getIdClause (Object bean) throws NoSuchFieldException, IllegalAccessException {
		String idColumnName = getIdColumnName(bean);
		
		if (idColumnName == null) {
			// A null bean also ends here, since getIdColumnName returns null for it.
			throw new NoSuchFieldException("Cannot find id column.");
		}
		
		Field[] fields = bean.getClass().getDeclaredFields();
		for (Field f : fields) {
			Column column = f.getAnnotation(Column.class);
			
			if (column == null) {
				continue;
			}
			if (column.name().equals(idColumnName)) {
				// The key field's value must be a Long or a boxed long; an id of 42 with key
				// column _id gives "_id=42".
				Long id = (Long) new BeanWrapper(bean).getPropertyValue(f.getName());
				return idColumnName + "=" + id;
			}
		}
		throw new NoSuchFieldException("Cannot create id clause.");
	}
}
