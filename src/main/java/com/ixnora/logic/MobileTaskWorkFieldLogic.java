/*
 * Stores task work fields through MobileTaskWorkFieldDao and fetches status options from the SOAP
 * service. The local insert, update, delete, list and get methods catch exceptions and report them
 * as a failed LogicResponse, an empty list or null. getStatusOptions is the only network call
 * here. It sends a status options request through SOAPRequestFactory, parses the reply with
 * SOAPResponseParser, and returns an empty work field when that fails. MobileTaskLogic lists a
 * task's work fields by mobile task id and deletes them one at a time through this class when the
 * task is deleted.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.MobileTaskWorkFieldDao;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Mobile task work field logic
 * 
 * 
 */
public class MobileTaskWorkFieldLogic extends BaseLogic {
    private final static String TAG = MobileTaskWorkFieldLogic.class.getSimpleName();

    /**
     * Built from the context field inherited from BaseLogic when the instance is created; all
     * local reads and writes here go through it.
     */
    private MobileTaskWorkFieldDao dao = new MobileTaskWorkFieldDao(context);

    /**
     * Insert task work field
     * 
     * @param MobileTaskWorkField
     *            workField
     * @return LogicResponse
     */
    public LogicResponse insert(MobileTaskWorkField workField) {
        try {
            long id = dao.insert(workField);

            // The DAO's id of -1 is treated as a failed insert; any other id is returned as the
            // response's data.
            if (id == -1) {
                throw new Exception("Insert failed");
            }

            return new LogicResponse(true, "", MobileTaskWorkField.class, Long.valueOf(id));

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskWorkField.class);
        }
    }

    /**
     * Update task work field
     * 
     * @param MobileTaskWorkField
     *            workField
     * @return LogicResponse
     */
    public LogicResponse update(MobileTaskWorkField workField) {
        try {
            long rows = dao.update(workField);

            // Zero affected rows means no stored work field matched, so the update is reported as
            // failed.
            if (rows == 0) {
                throw new Exception("Update failed");
            }

            return new LogicResponse(true, "", MobileTaskWorkField.class, null, Integer.valueOf((int) rows));

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskWorkField.class);
        }
    }

    /**
     * Delete task work field
     * 
     * @param MobileTaskWorkField
     *            workField
     * @return LogicResponse
     */
    public LogicResponse delete(MobileTaskWorkField workField) {
        try {
            long rows = dao.delete(workField);

            // The failure message names the work field. MobileTaskLogic only logs failed results,
            // so a failure here does not stop the rest of a task's work fields from being deleted.
            if (rows == 0) {
                throw new Exception("Failed to delete task " + workField.getName());
            }

            return new LogicResponse(true, "", MobileTaskWorkField.class, null, Integer.valueOf((int) rows));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskWorkField.class);
        }
    }

    /**
     * List task work fields
     * 
     * @param MobileTaskWorkField
     *            workField
     * @param Map
     *            filterRules
     * @return List
     */
    public List<MobileTaskWorkField> list(MobileTaskWorkField workField, Map filterRules) {
        try {
            // filterRules goes to the DAO unchanged. Any exception gives an empty list rather than
            // null, so callers can loop over the result directly.
            return dao.list(workField, filterRules);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new ArrayList<MobileTaskWorkField>();
        }
    }
    
    
    /**
     * retrieve status options with SOAP protocol
     * @param task
     *  not used by the request
     * @return MobileTaskWorkField
     * 		holding the status options, empty if the request fails
     */
    public MobileTaskWorkField getStatusOptions(MobileTask task){
    	// Starts as an empty work field so that an exception still leaves a non-null object to
    	// return.
    	MobileTaskWorkField workField = new MobileTaskWorkField();
    	try {
    		SOAPRequestFactory factory = new SOAPRequestFactory(context);
    		// The envelope goes to the parser without a null check. Any exception from sending or
    		// parsing is caught and only printed, and the empty work field is returned. The
    		// parser's result is returned as-is otherwise.
    		SoapSerializationEnvelope serialized = factory.sendRequest(factory.buildGetStatusOptionsRequest());
    		
    		SOAPResponseParser responseParser = new SOAPResponseParser();
    		workField = responseParser.getStatusOptions(serialized);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return workField;
    }

	/**
     * Get task work field
     * 
     * @param long id
     * @return MobileTaskWorkField
     */
    public MobileTaskWorkField get(long id) {
        try {
            // Any DAO exception is logged and turned into a null return.
            return dao.get(id);
        }
        catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return null;
    }

}
