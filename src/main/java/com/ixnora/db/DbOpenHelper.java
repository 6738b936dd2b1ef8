/*
 * Owns the SQLite database file and implements DbOperations on top of it. The schema is built by
 * onCreate on a fresh install and stepped forward by onUpgrade from stored versions 7 to 10; any
 * other stored version has its listed tables dropped and rebuilt. The CRUD methods turn annotated
 * beans into SQL through DbUtils and map query rows through a RowMapper, rewrapping every failure
 * as android's SQLException. Each of them closes the helper's database when it finishes, so no
 * connection is held between calls.
 */
package com.ixnora.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixnora.db.dao.mapper.RowMapper;
import com.ixnora.db.sql.SQLFactory.Query;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class DbOpenHelper extends SQLiteOpenHelper implements DbOperations {
	
	public static final String DATABASE_NAME = "mhg_mobile";
	//should be changed when changing database !!!!
	private static final int DATABASE_VERSION = 11;
	
	/**
	 * Context given to the constructor; kept so the version 8 to 9 upgrade step can build its SOAP
	 * request and hand the response to the parser.
	 */
	Context mContext;
	
	public DbOpenHelper(Context ctx) {
		// The null cursor factory selects the default cursors; the file is opened, and onCreate or
		// onUpgrade run, only on the first getWritableDatabase or getReadableDatabase call, not
		// here.
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when no database file exists yet, and must give the same tables and columns as
		// a version 7 database taken through every onUpgrade step; a column added in an upgrade
		// step has to be added here too, or fresh installs and upgraded devices end up with
		// different schemas.
		Log.d(TAG, "onCreate(SQLiteDatabase db)");
		
		// code is UNIQUE, so inserting a second task with an existing code makes insertOrThrow
		// fail and insert reports it as SQLException; SQLite still allows several rows whose code
		// is NULL.
		db.execSQL("CREATE TABLE mobile_task (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_task_id INTEGER NOT NULL, " +
				"code TEXT UNIQUE, " +
				"name TEXT NOT NULL, " +
				"type TEXT, " +
				"timestamp TEXT NOT NULL DEFAULT current_timestamp, " +
				"lat TEXT, " +
				"lon TEXT, " +
				"deadline TEXT, " +
				"task_downloaded BOOLEAN, " +
				"description TEXT, " +
				"last_upload TEXT, " +
				"kml TEXT, " +
				"started BOOLEAN, " +
				"work_flow_active BOOLEAN" +
				");");
		
		// The timestamp columns default to current_timestamp, which SQLite writes as UTC text
		// "YYYY-MM-DD HH:MM:SS"; DbUtils leaves out columns marked as timestamp, so these defaults
		// fill them when a bean is inserted.
		db.execSQL("CREATE TABLE mobile_task_data (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_task_id INTEGER NOT NULL, " +
				"lat TEXT, " +
				"lon TEXT, " +
				"alt TEXT, " +
				"direction TEXT, " +
				"accuracy TEXT, " +
				"notice TEXT, " +
				"start_timestamp TEXT DEFAULT current_timestamp, " +
				"end_timestamp TEXT DEFAULT current_timestamp, " +
				"log_work_fields TEXT, " +
				"gps_measurements TEXT, " +
				"file_attachments TEXT, " +
				"finished BOOLEAN" +
				");");
		
		db.execSQL("CREATE TABLE mobile_task_map (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_task_id INTEGER NOT NULL, " +
				"path TEXT NOT NULL, " +
				"zoom_order INTEGER NOT NULL, " +
				"map_view_description TEXT NOT NULL" +
				");");
		
		db.execSQL("CREATE TABLE mobile_task_properties (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_task_id INTEGER NOT NULL, " +
				"key TEXT NOT NULL, " +
				"value TEXT NOT NULL" +
				");");
		
		db.execSQL("CREATE TABLE mobile_task_log_work_fields (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_task_id INTEGER, " +
				"work_sort_code TEXT, " +
				"type TEXT NOT NULL, " +
				"value_type TEXT NOT NULL, " +
				"code TEXT NOT NULL, " +
				"name TEXT, " +
				"required TEXT, " +
				"options TEXT, " +
				"tag TEXT" +
				");");
		
		db.execSQL("CREATE TABLE mobile_task_sample_plots (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_task_id INTEGER NOT NULL, " +
				"mobile_task_data_id INTEGER, " +
				"lat TEXT, " +
				"lon TEXT, " +
				"timestamp TEXT NOT NULL DEFAULT current_timestamp, " +
				"tree_data TEXT" +
				");");
		
		// storage_identifier is UNIQUE in the same way as mobile_task.code; the quantities here
		// are TEXT columns, so SQLite compares and sorts them as strings, e.g. "9" after "10".
		db.execSQL("CREATE TABLE mobile_storage (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_storage_id INTEGER, " +
				"project_number TEXT, " +
				"code TEXT, " +
				"storage_identifier TEXT UNIQUE, " +
				"project_name TEXT, " +
				"material_type TEXT, " +
				"state TEXT, " +
				"covered TEXT, " +
				"harvesting_method TEXT, " +
				"moisture TEXT, " +
				"pile_location TEXT, " +
				"road_condition TEXT, " +
				"initial_pile_count TEXT, " +
				"remaining_m3 TEXT, " +
				"remaining_lm3 TEXT, " +
				"remaining_kg TEXT, " +
				"mwh TEXT, " +
				"notice TEXT, " +
				"priority TEXT, " +
				"property_owner TEXT, " +
				"lat TEXT, " +
				"lon TEXT, " +
				"file_attachments TEXT, " +
				"kml TEXT, " +
				"timestamp TEXT " +
				");");
		
		db.execSQL("CREATE TABLE archived_mobile_task (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"code TEXT UNIQUE, " +
				"name TEXT NOT NULL, " +
				"timestamps TEXT, " +
				"description TEXT, " +
				"log_work_fields TEXT, " +
				"sample_plots TEXT, " +
				"measurements TEXT" +
				");");
		
		// next_action is the column the version 9 to 10 step adds with ALTER TABLE; rows created
		// before that upgrade hold NULL there.
		db.execSQL("CREATE TABLE storage_loading (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_storage_id INTEGER, " +
				"loading_message_id TEXT, " +
				"destination_id TEXT, " +
				"destination TEXT, " +
				"loose_m3 TEXT, " +
				"kg TEXT, " +
				"km TEXT, " +
				"moisture TEXT, " +
				"storage_empty BOOLEAN, " +
				"completed BOOLEAN, " +
				"next_action INTEGER, " +
				"timestamp TEXT NOT NULL DEFAULT current_timestamp " +
				");");

		db.execSQL("CREATE TABLE moisture_measurements (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"storage_id INTEGER, " +
				"loading_id TEXT, " +
				"delivery_note_id TEXT, " +
				"type TEXT, " +
				"moisture TEXT, " +
				"temperature TEXT, " +
				"measurement_time TEXT, " +
				"record_type TEXT, " +
				"timestamp TEXT NOT NULL DEFAULT current_timestamp" +
				");");
		
		// timestamp is NOT NULL with no default, unlike the other tables, so every insert into
		// operational_message must supply it or fail.
		db.execSQL("CREATE TABLE operational_message (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"type INTEGER NOT NULL, " +
				"parent_id INTEGER NOT NULL, " +
				"loading_message_id TEXT, " +
				"message TEXT, " +
				"lat TEXT, " +
				"lon TEXT, " +
				"timestamp TEXT NOT NULL" +
				");");

		// mobile_project and mobile_task_work_sorts first appear in version 11; these definitions
		// must stay identical to the ones in the 10 to 11 step.
		db.execSQL("CREATE TABLE mobile_project (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"project_id TEXT, " +
				"project_name TEXT, " +
				"code TEXT, " +
				"number TEXT" +
				");");

		db.execSQL("CREATE TABLE mobile_task_work_sorts (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"mobile_task_id INTEGER, " +
				"name TEXT, " +
				"code TEXT NOT NULL, " +
				"state TEXT, " +
				"timestamp TEXT NOT NULL DEFAULT current_timestamp, " +
				"org_work_sort BOOLEAN, " +
				"main_work_sort BOOLEAN" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//kept for each version upgrade, so by using "if" we can have more specific run of commands for specific version
		Log.d(TAG, "==================== onUpgrade ========================");
		
		// Each branch matches one exact step, from oldVersion to oldVersion + 1. The framework
		// passes the stored version and DATABASE_VERSION, so a device at 9 opening version 11
		// arrives as (9, 11) and is taken through those steps one at a time.
		if (oldVersion == 7 && newVersion == 8) {
			// Version 8 introduces this table; its definition must stay identical to the one in
			// onCreate.
			db.execSQL("CREATE TABLE moisture_measurements (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"storage_id INTEGER, " +
					"loading_id TEXT, " +
					"delivery_note_id TEXT, " +
					"type TEXT, " +
					"moisture TEXT, " +
					"temperature TEXT, " +
					"measurement_time TEXT, " +
					"record_type TEXT, " +
					"timestamp TEXT NOT NULL DEFAULT current_timestamp" +
					");");
		} else if (oldVersion == 8 && newVersion == 9) {
			// ADD COLUMN appends nullable columns with no default, so existing rows read NULL in
			// tag, direction, accuracy and harvesting_method.
			db.execSQL("ALTER TABLE mobile_task_log_work_fields ADD COLUMN tag TEXT");
			db.execSQL("ALTER TABLE mobile_task_data ADD COLUMN direction TEXT");
			db.execSQL("ALTER TABLE mobile_task_data ADD COLUMN accuracy TEXT");
			db.execSQL("ALTER TABLE mobile_storage ADD COLUMN harvesting_method TEXT");

			// The harvesting-method list is fetched over SOAP while the upgrade is still running;
			// SQLiteOpenHelper runs onUpgrade inside a transaction, so any exception other than
			// the two caught below aborts the upgrade and rolls back the ALTER statements above.
			try {
				SOAPRequestFactory factory = new SOAPRequestFactory(mContext);
				SOAPResponseParser responseParser = new SOAPResponseParser();
				SoapSerializationEnvelope request = factory.buildHarvestingMethodListRequest();
				SoapSerializationEnvelope resultEnvelope = factory.sendRequest(request);
				// A null envelope is skipped without a message; with either caught exception the
				// failure is only logged and the step still counts as done, so a later upgrade,
				// which starts from version 9, does not fetch the list again.
				if (resultEnvelope != null) {
					responseParser.harvestingMethodParser(resultEnvelope, mContext);
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException during downloading of harvesting methods on dbUpgrade");
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException during downloading of harvesting methods on dbUpgrade");
				e.printStackTrace();
			}

		} else if (oldVersion == 9 && newVersion == 10) {
			db.execSQL("ALTER TABLE storage_loading ADD COLUMN next_action INTEGER");

			db.execSQL("CREATE TABLE operational_message (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"type INTEGER NOT NULL, " +
					"parent_id INTEGER NOT NULL, " +
					"loading_message_id TEXT, " +
					"message TEXT, " +
					"lat TEXT, " +
					"lon TEXT, " +
					"timestamp TEXT NOT NULL" +
					");");
		} else if (oldVersion == 10 && newVersion == 11) {

			db.execSQL("CREATE TABLE mobile_project (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"project_id TEXT, " +
					"project_name TEXT, " +
					"code TEXT, " +
					"number TEXT" +
					");"
			);

			db.execSQL("CREATE TABLE mobile_task_work_sorts (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"mobile_task_id INTEGER, " +
					"name TEXT, " +
					"code TEXT NOT NULL, " +
					"state TEXT, " +
					"timestamp TEXT NOT NULL DEFAULT current_timestamp, " +
					"org_work_sort BOOLEAN, " +
					"main_work_sort BOOLEAN" +
					");"
			);

			// Tasks that already exist get NULL in work_flow_active until they are written again.
			db.execSQL("ALTER TABLE mobile_task ADD COLUMN "
					+ "work_flow_active BOOLEAN"
			);

			// Dropping and recreating discards every row of mobile_task_log_work_fields; the new
			// definition matches onCreate, with a nullable mobile_task_id and the work_sort_code
			// column.
			db.execSQL("DROP TABLE IF EXISTS mobile_task_log_work_fields");

			db.execSQL("CREATE TABLE mobile_task_log_work_fields (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"mobile_task_id INTEGER, " +
					"work_sort_code TEXT, " +
					"type TEXT NOT NULL, " +
					"value_type TEXT NOT NULL, " +
					"code TEXT NOT NULL, " +
					"name TEXT, " +
					"required TEXT, " +
					"options TEXT, " +
					"tag TEXT" +
					");");
            
		} else if (oldVersion >= 7 && newVersion > oldVersion + 1) {
			// Example: (8, 11) calls onUpgrade(8, 9), (9, 10) and (10, 11) in order, each hitting
			// one exact branch above. A version step with no branch of its own, such as 11 to 12,
			// is not caught by this loop condition because its gap is 1, so it falls into the
			// drop-and-rebuild branch below.
			for (int version = oldVersion; version < newVersion; version++) {
				onUpgrade(db, version, version + 1);
			}
		} else {
			// This handles every version pair not matched above, e.g. 6 to 11. It drops the listed
			// tables, losing their rows, and rebuilds through onCreate.
			for (int i = 0; i < Constants.TABLES.length; i++) {
				// Only names in Constants.TABLES are dropped; IF EXISTS lets names that have no
				// table pass without error.
				db.execSQL("DROP TABLE IF EXISTS " + Constants.TABLES[i]);
			}
			onCreate(db);
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public long insert(Object bean) throws SQLException {
		try 
		{
			// A null bean and a class without a Table annotation both give a null name here.
			String tableName = DbUtils.getTableName(bean);
			if (tableName == null) throw new Exception ("Cannot find table name");
			
			ContentValues values = DbUtils.getContentValues(bean);
			
			// An empty map, e.g. a bean whose only annotated fields are its key and timestamp
			// columns, is rejected before the database is opened.
			if (values != null && values.size() == 0) 
				throw new Exception("No values to insert");
			
			SQLiteDatabase db = this.getWritableDatabase();
			// insertOrThrow returns the new row's _id and throws on a constraint failure such as a
			// duplicate code, instead of returning -1.
			return db.insertOrThrow(tableName, null, values);
		} catch (Exception e) {
			// Every failure, including reflection errors from DbUtils, leaves as
			// android.database.SQLException carrying only the original message.
			throw new SQLException(e.getLocalizedMessage());
		} finally {
			// close() runs after the row id has been computed, so the id is already in hand; the
			// next call opens the database again.
			close();
		}
	}

	@Override
	public <T> List<T> list(Query query, RowMapper<T> mapper) throws SQLException {
		
		// An empty result leaves this list empty, never null.
		List<T> beans = new ArrayList<T>();
		Cursor cursor = null;
		try 
		{
			SQLiteDatabase db = this.getReadableDatabase();			
			// The query's values are bound to its "?" placeholders as selection arguments.
			cursor = db.rawQuery(query.getSql(), query.getArgs());
			
			// Rows are mapped in cursor order; the mapper reads the current row and must not move
			// the cursor, or rows are skipped.
			while (cursor.moveToNext())
				beans.add(mapper.mapRow(cursor));
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getLocalizedMessage());
		} finally {
			// The cursor is closed before the helper's database, on success and on failure.
			if (cursor != null)
				cursor.close();
			close();
		}
		
		return beans;
	}

	@Override
	public int update(Object bean) throws SQLException {
		
		int rows = 0;
		try 
		{
			String tableName = DbUtils.getTableName(bean);
			if (tableName == null) throw new Exception ("Cannot find table name");

			// Every non-key, non-timestamp field is written, so a null field overwrites its column
			// with NULL; this is a full overwrite of the row, not a partial one.
			ContentValues values = DbUtils.getContentValues(bean);

			SQLiteDatabase db = this.getWritableDatabase();
			
			// A bean with id 5 and key column _id gives "_id=5"; the id is written into the clause
			// itself, so no selection arguments are passed.
			String where = DbUtils.getIdClause(bean);
			// Returns the number of rows changed, 0 when no row has that id; SQLiteDatabase.update
			// rejects an empty value map itself, and that error is rewrapped like the others.
			rows = db.update(tableName, values, where, null);
		} catch (Exception e) {
			throw new SQLException(e.getLocalizedMessage());
		} finally {
			close();
		}
		
		return rows;
	}

	@Override
	public <T> T get(String sql, RowMapper<T> mapper) throws SQLException {
		// Delegates to get(Query), so the same exactly-one-row rule applies.
		return get(new Query(sql), mapper);
	}

	@Override
	public <T> T get(Query query, RowMapper<T> mapper) throws SQLException {
		
		T bean = null;
		Cursor cursor = null;
		
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			cursor = db.rawQuery(query.getSql(), query.getArgs());
			
			// Zero rows and several rows are both errors, e.g. two matches give "Incorrect result
			// size for get operation: 2"; the catch below rewraps it with the same message.
			if (cursor.getCount() != 1)
				throw new SQLException("Incorrect result size for get operation: " + cursor.getCount());
			
			// A new cursor sits before its first row, so it has to be moved before mapRow can read
			// it.
			cursor.moveToFirst();
			bean = mapper.mapRow(cursor);
		} catch (Exception e) {
			throw new SQLException(e.getLocalizedMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			close();
		}
		
		return bean;
	}

	@Override
	public int delete(Object bean) throws SQLException {

		try 
		{
			String tableName = DbUtils.getTableName(bean);
			if (tableName == null) throw new Exception ("Cannot find table name");
			
			SQLiteDatabase db = this.getWritableDatabase();
			
			// The row is found only by its key column; the bean's other field values play no part.
			String where = DbUtils.getIdClause(bean);
		
			// Returns the number of deleted rows, 0 if no row has that id any more.
			return db.delete(tableName, where, null);
		} catch (Exception e) {
			throw new SQLException(e.getLocalizedMessage());
		} finally {
			close();
		}
	}
	
	/**
	 * Tag used on log messages.
	 */
	private static final String TAG = DbOpenHelper.class.getSimpleName();

}
