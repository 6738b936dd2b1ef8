/*
 * Wraps a work-sort DAO and one SOAP download behind methods that do not throw. Each method
 * catches any exception, logs it, and reports failure as a LogicResponse, an empty list or null.
 * Insert, update and delete turn a DAO result that means nothing happened (an id of -1, or zero
 * affected rows) into a thrown exception, so it takes the same failure path as a real error. The
 * download builds a request, sends it, and hands the returned envelope to the parser, which
 * produces the models.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.MobileTaskWorkSortDao;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class MobileTaskWorkSortLogic extends BaseLogic {

    private static final String TAG = MobileTaskWorkSortLogic.class.getSimpleName();

    /**
     * Field initialisers run after the BaseLogic constructor returns, so the DAO receives whatever
     * context BaseLogic has set by then.
     */
    private MobileTaskWorkSortDao dao = new MobileTaskWorkSortDao(context);

    public LogicResponse insert(MobileTaskWorkSort workSort) {
        try {
            long id = dao.insert(workSort);
            if (id == -1) {
                throw new Exception("Insert failed");
            } else {
                // The new row id from the DAO is carried back in the success response.
                return new LogicResponse(true, "", MobileTaskWorkSort.class, id);
            }
        } catch (Exception ex) {
            // Concatenating with "" turns a null exception message into the text "null", so the
            // log call always receives a string.
            Log.e(TAG, "" + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), MobileTaskWorkSort.class);
        }
    }

    public LogicResponse update(MobileTaskWorkSort workSort) {
        try {
            int rowsUpdated = dao.update(workSort);

            if (rowsUpdated == 0) {
                throw new Exception("Update failed");
            }

            // A success reports the number of updated rows, for example 1 when a single stored row
            // matched.
            return new LogicResponse(true, "", MobileTaskWorkSort.class, null, rowsUpdated);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), MobileTaskWorkSort.class);
        }
    }

    public LogicResponse delete(MobileTaskWorkSort workSort) {
        try {
            int deleted = dao.delete(workSort);

            if (deleted == 0) {
                // The failure text includes the mobile task id so a failed delete can be traced in
                // the log.
                throw new Exception("Failed to delete task " + workSort.getMobileTaskId());
            }

            return new LogicResponse(true, "", MobileTaskWorkSort.class, null, deleted);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "" + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), MobileTaskWorkSort.class);
        }
    }

    public List<MobileTaskWorkSort> list(MobileTaskWorkSort model, Map<String, String> extras) {
        try {
            return dao.list(model, extras);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return new ArrayList<>();
        }
    }

    public List<MobileTaskWorkSort> downloadOrganizationWorkSortList() {
        // Starting with an empty list means that a failure while building, sending or parsing
        // returns an empty list rather than null.
        List<MobileTaskWorkSort> models = new ArrayList<>();

        try {
            SOAPRequestFactory requestFactory = new SOAPRequestFactory(context);

            SoapSerializationEnvelope response = requestFactory.sendRequest(requestFactory.buildGetOrganizationWorkOrderListRequest());

            SOAPResponseParser parser = new SOAPResponseParser();
            models = parser.organizationWorkSortListParser(response);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
        }

        return models;
    }

    public MobileTaskWorkSort get(long id) {
        try {
            return dao.get(id);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return null;
        }
    }

    public MobileTaskWorkSort getByCode(String code) {
        try {
            return dao.getByCode(code);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return null;
        }
    }
}
