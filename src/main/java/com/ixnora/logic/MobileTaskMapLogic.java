/*
 * Wraps MobileTaskMapDao to insert, list and delete task maps, turning exceptions into failed
 * LogicResponse objects or empty lists. Deleting a map removes its database row first and then the
 * file its path points to on external storage.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.Config;
import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.MobileTaskMapDao;
import com.ixnora.file.ExternalStorageAccess;
import com.ixnora.file.FileAccessFactory;
import com.ixnora.model.MobileTaskMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mobile task map logic
 * 
 * 
 */
public class MobileTaskMapLogic extends BaseLogic {
    private final static String TAG = MobileTaskMapLogic.class.getSimpleName();

    private MobileTaskMapDao dao = new MobileTaskMapDao(context);

    public LogicResponse insert(MobileTaskMap map) {
        try {
        	
            long id = dao.insert(map);

            // An id of -1 from the DAO is reported as a failed insert; any other id is returned as
            // the response's data.
            if (id == -1) {
                throw new Exception("Insert failed");
            }

            return new LogicResponse(true, "", MobileTaskMap.class, Long.valueOf(id));

        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskMap.class);
        }
    }


    public List<MobileTaskMap> list(MobileTaskMap map, Map filterRules) {
        try {
            // Any DAO exception yields an empty list, so callers such as MobileTaskLogic can loop
            // over the result without a null check.
            return dao.list(map, filterRules);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new ArrayList<MobileTaskMap>();
        }
    }
    

    public LogicResponse delete(MobileTaskMap map) {
        try {
            long rows = dao.delete(map);

            // Zero rows means no stored map matched. In that case the file is left alone and a
            // failed response is returned.
            if (rows == 0) {
                throw new Exception("Failed to delete task map with path " + map.getPath());
            }
            
            
            // The file is deleted only if external storage is available. A failed file delete is
            // only logged, and the response still reports success with the row count.
            ExternalStorageAccess externalStorageAccess = FileAccessFactory.getInstance();
            
            if (externalStorageAccess.isExternalStorageAvailable()) {
            	// The full path is built by plain concatenation, so any separator must already be
            	// part of Config.EXTERNAL_PATH or the stored path.
            	String mapFilePath = Config.EXTERNAL_PATH + map.getPath();
            	if (!externalStorageAccess.delete(mapFilePath)) {
            		Log.e(TAG,"Unable to delete file: "+map.getPath());
            	}
            	
            }
            
            
            return new LogicResponse(true, "", MobileTaskMap.class, null, Integer.valueOf((int) rows));

        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskMap.class);
        }
    }

}
