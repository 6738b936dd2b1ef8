/*
 * Shared database settings: two flags and the list of table names that DbOpenHelper.onUpgrade
 * drops, one by one, before it rebuilds the schema through onCreate.
 */
package com.ixnora.db;

/**
 * Contains the database constants
 */
public interface Constants {
	public static final boolean DROP_EXISTING_TABLES = false;
	public static final boolean DELETE_EXISTING_DATABASE = false;
	
	public static final String[] TABLES = {
		"mobile_task",
		"mobile_task_record",
		"mobile_task_data",
		"mobile_task_map",
		"mobile_task_description",
		"mobile_task_properties",
		"mobile_task_log_work_fields",
		"mobile_task_sample_plots",
		"mobile_storage",
		"archived_mobile_task",
		"storage_loading",
		"moisture_measurements"
	};
	
	public static final String CREATE_TABLE_MOBILE_TASK = "";
}
