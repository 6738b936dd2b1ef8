package com.ixnora.db.sql;

import com.ixnora.common.BeanWrapper;
import com.ixnora.db.DbUtils;
import com.ixnora.db.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds the DAOs' SELECT statements from the @Table and @Column annotations of a model class.
 * Values are never written into the SQL: each one is a "?" bound from the query's arguments.
 */
public class SQLFactory {

	/**
	 * A statement and its selection arguments, one for each "?" in order.
	 */
	public static class Query {
		private final String sql;
		private final String[] args;

		public Query(String sql, String... args) {
			this.sql = sql;
			this.args = args;
		}

		public String getSql() {
			return sql;
		}

		public String[] getArgs() {
			return args;
		}
	}

	/**
	 * Selects every column of the row whose primary key is id.
	 */
	public static Query generateGetSql(Class<?> beanClass, long id) {
		return new Query(getSelect(beanClass) + " WHERE " + DbUtils.getIdColumnName(beanClass) + " = ?;", Long.toString(id));
	}

	/**
	 * Selects every column of the rows that match each column the template sets, in primary key
	 * order. A field counts as set when it is not null and, if primitive, not 0 or false, so a
	 * template made with new and given only a filter value matches on that value alone. A null
	 * template selects all rows.
	 */
	public static <T> Query generateListSql(Class<T> beanClass, T template) {
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();

		if (template != null) {
			BeanWrapper bean = new BeanWrapper(template);
			for (Field f : beanClass.getDeclaredFields()) {
				Column column = f.getAnnotation(Column.class);
				if (column == null)
					continue;

				Object value = getValue(bean, f);
				if (value == null || (f.getType().isPrimitive() && isDefault(value)))
					continue;

				where.append(args.isEmpty() ? " WHERE " : " AND ").append(column.name()).append(" = ?");
				args.add(toArgument(value));
			}
		}
		return new Query(getSelect(beanClass) + where + " ORDER BY " + DbUtils.getIdColumnName(beanClass) + ";",
				args.toArray(new String[args.size()]));
	}

	/**
	 * "SELECT <every @Column> FROM <@Table>", primary key and timestamp columns included, as the
	 * row mappers read them all.
	 */
	private static String getSelect(Class<?> beanClass) {
		StringBuilder columns = new StringBuilder();
		for (Field f : beanClass.getDeclaredFields()) {
			Column column = f.getAnnotation(Column.class);
			if (column == null)
				continue;
			if (columns.length() > 0)
				columns.append(", ");
			columns.append(column.name());
		}
		return "SELECT " + columns + " FROM " + DbUtils.getTableName(beanClass);
	}

	private static Object getValue(BeanWrapper bean, Field f) {
		try {
			return bean.getPropertyValue(f.getName());
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new IllegalStateException(e.getLocalizedMessage());
		}
	}

	private static boolean isDefault(Object value) {
		if (value instanceof Boolean)
			return !((Boolean) value);
		return ((Number) value).doubleValue() == 0;
	}

	/**
	 * The value as it is stored: booleans as 1/0, dates as seconds like DbUtils writes them, the
	 * rest as text, which SQLite compares as a number against numeric columns.
	 */
	private static String toArgument(Object value) {
		if (value instanceof Boolean)
			return ((Boolean) value) ? "1" : "0";
		if (value instanceof Date)
			return Long.toString(((Date) value).getTime() / 1000);
		return value.toString();
	}
}
