/*
 * Keeps operational messages in a local table through a DAO and sends single messages to the
 * server over SOAP. Insert, update, delete and list share one pattern: a DAO result of -1 or zero
 * rows becomes an exception, and every exception is logged and turned into a failure response or
 * an empty list. Upload builds a request with the operational-message action constant, sends it,
 * and leaves judging the reply to checkServerAnswer.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.OperationalMessageDao;
import com.ixnora.model.OperationalMessage;
import com.ixnora.model.StorageLoading;
import com.ixnora.soap.SOAPRequestFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class OperationalMessageLogic extends BaseLogic {

    private static final String TAG = OperationalMessageLogic.class.getSimpleName();
    /**
     * Initialised after the BaseLogic constructor returns, so the DAO receives the context
     * BaseLogic has set by then.
     */
    private OperationalMessageDao dao = new OperationalMessageDao(context);

    public LogicResponse insert(OperationalMessage operationalMessage) {
        try {
            long id = dao.insert(operationalMessage);
            if (id == -1) {
                throw new Exception("Insert failed");
            } else {
                // On success the response carries the new row id from the DAO.
                return new LogicResponse(true, "", OperationalMessage.class, id);
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), OperationalMessage.class);
        }
    }

    public LogicResponse update(OperationalMessage operationalMessage){
        try {
            int rowsUpdated = dao.update(operationalMessage);

            if (rowsUpdated == 0) {
                throw new Exception("Update failed");
            }

            return new LogicResponse(true, "", OperationalMessage.class, null, rowsUpdated);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), OperationalMessage.class);
        }
    }

    public LogicResponse delete(OperationalMessage operationalMessage) {
        try {
            int deleted = dao.delete(operationalMessage);

            if (deleted == 0) {
                // The failure text carries the message id so the failed row can be found in the
                // log.
                throw new Exception("Failed to delete operational message with id " + operationalMessage.getId());
            }

            return new LogicResponse(true, "", OperationalMessage.class, null, deleted);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), OperationalMessage.class);
        }
    }

    public List<OperationalMessage> list(OperationalMessage model, Map<String, String> extras){
        try {
            // The model and extras are passed through unchanged; StorageLoadingLogic calls this
            // with null for both and then filters the result itself.
            return dao.list(model, extras);
        } catch (Exception ex){
            ex.printStackTrace();
            Log.e(TAG, "getting of operational message list error " + ex.getMessage());
            return new ArrayList<>();
        }
    }

    public LogicResponse upload(OperationalMessage operationalMessage) {
        try {
            Log.d(TAG, "====================== uploading message");
            SOAPRequestFactory requestFactory = new SOAPRequestFactory(context);
            SoapSerializationEnvelope response = requestFactory.sendRequest(
                    requestFactory.buildOperationalMessageRequest(SOAPRequestFactory.OPERATIONAL_MESSAGE, operationalMessage));

            // The reply envelope is handed to checkServerAnswer as it is, including when it is
            // null.
            return checkServerAnswer(response);
        } catch (IOException | XmlPullParserException ex) {
            ex.printStackTrace();
            Log.d(TAG, "=================== Failed to send operational message");
            // A send failure gives an unsuccessful response with an empty message.
            return new LogicResponse(false, "", StorageLoading.class, null);
        }
    }
}
