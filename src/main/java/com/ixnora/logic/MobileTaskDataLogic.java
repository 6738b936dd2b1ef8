/*
 * Keeps task data records in the local database through MobileTaskDataDao, wrapping DAO results in
 * LogicResponse objects like the other logic classes. delete first removes the record's attached
 * image files from external storage and then deletes the row.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.Config;
import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.MobileTaskDataDao;
import com.ixnora.file.ExternalStorageAccess;
import com.ixnora.file.FileAccessFactory;
import com.ixnora.model.MobileTaskData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MobileTaskDataLogic extends BaseLogic {
	private static final String TAG = MobileTaskDataLogic.class.getSimpleName();
	private MobileTaskDataDao dao = new MobileTaskDataDao(this.context);

	public MobileTaskDataLogic() {
	}

	public LogicResponse insert(MobileTaskData instance) {
		try {
			long rowId = this.dao.insert(instance);
			if(rowId == -1L) {
				throw new Exception("Insert failed");
			} else {
				return new LogicResponse(true, "", MobileTaskData.class, Long.valueOf(rowId));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), MobileTaskData.class);
		}
	}

	public LogicResponse update(MobileTaskData instance) {
		try {
			int rows = this.dao.update(instance);
			if(rows == 0) {
				throw new Exception("Update failed");
			} else {
				return new LogicResponse(true, "", MobileTaskData.class, null, Integer.valueOf(rows));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), MobileTaskData.class);
		}
	}

	public LogicResponse delete(MobileTaskData instance) {
		try {
			ExternalStorageAccess storageAccess = FileAccessFactory.getInstance();
			// When external storage is unavailable the files are left in place, but the row is
			// still deleted.
			if(storageAccess.isExternalStorageAvailable()) {
				// Attachments are stored as a ';'-separated list of image names
				if(instance.getFileAttachments() != null && instance.getFileAttachments().length() > 0) {
					// Each name becomes Config.EXTERNAL_PATH + name + ".jpg". For example, "a;b"
					// deletes "a.jpg" and "b.jpg" under that path. An empty middle entry, as in
					// "a;;b", yields the path ending in ".jpg" alone.
					ArrayList fileNameList = new ArrayList(Arrays.asList(instance.getFileAttachments().split(";")));
					Iterator iterator = fileNameList.iterator();

					while(iterator.hasNext()) {
						String fileName = (String)iterator.next();
						boolean wasDeleted = storageAccess.delete(Config.EXTERNAL_PATH + fileName + ".jpg");
						// A file that cannot be deleted is only logged; the loop and the row
						// delete still go ahead.
						if(!wasDeleted) {
							Log.e(TAG, "Unable to delete file: " + fileName + " from record " + instance.getMobileTaskId());
						}
					}
				}
			}

			// The row is deleted after its files. If this delete affects zero rows, the files are
			// already gone and the caller gets a failed response.
			int affectedRows = this.dao.delete(instance);
			if(affectedRows == 0) {
				throw new Exception("Failed to delete record " + instance.getMobileTaskId());
			} else {
				return new LogicResponse(true, "", MobileTaskData.class, null, Integer.valueOf(affectedRows));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), MobileTaskData.class);
		}
	}

	public MobileTaskData get(long id) {
		try {
			return this.dao.get(id);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			return null;
		}
	}

	/**
	 * On an exception a fresh empty list is returned, so callers cannot tell a database error from
	 * no matches.
	 */
	public List<MobileTaskData> list(MobileTaskData instance, Map map) {
		try {
			return this.dao.list(instance, map);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			return new ArrayList();
		}
	}
}
