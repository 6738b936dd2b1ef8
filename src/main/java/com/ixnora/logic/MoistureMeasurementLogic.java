/*
 * Stores moisture measurements through a DAO and uploads single measurements to the server over
 * SOAP. The local methods follow one pattern: a DAO result of -1 or zero rows is rethrown as an
 * exception, and every exception is logged and becomes a failure response, an empty list or null.
 * Upload builds the request with the upload-measurement action constant and sends it. It reads the
 * server's answer only when an envelope came back, and a missing envelope counts as a negative
 * answer.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.MoistureMeasurementDao;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class MoistureMeasurementLogic extends BaseLogic{

    private static final String TAG = MoistureMeasurementLogic.class.getSimpleName();
    /**
     * Initialised after the BaseLogic constructor has run, so the DAO gets the context that
     * BaseLogic holds at that point.
     */
    private MoistureMeasurementDao dao = new MoistureMeasurementDao(context);

    /**
     * Insert measurement to the database
     */
    public LogicResponse insert(MoistureMeasurement model){
        try {
            long id = dao.insert(model);
            if (id == -1) {
                throw new Exception("Insert failed");
            } else {
                // On success the new row id from the DAO is carried in the response.
                return new LogicResponse(true, "", MoistureMeasurement.class, id);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Insert loading to db error: " + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), MoistureMeasurement.class);
        }
    }

    /**
     * Updating measurement data in the databse
     */
    public LogicResponse update(MoistureMeasurement model){
        try {
            int rowsUpdated = dao.update(model);
            // Zero affected rows, for example when no stored row matches the model, is reported as
            // a failure with the message "Update failed".
            if (rowsUpdated == 0) {
                throw new Exception("Update failed");
            }
            return new LogicResponse(true, "", MoistureMeasurement.class, null, rowsUpdated);
        } catch (Exception ex) {
            Log.e(TAG, "Update measurement in db error: " + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), MoistureMeasurement.class);
        }
    }

    /**
     * Deleting measurement from the database
     */
    public LogicResponse delete(MoistureMeasurement model){
        try {
            int deleted = dao.delete(model);
            if (deleted == 0) {
                // The failure text carries the measurement's storage id for the log.
                throw new Exception("Failed to delete moisture measurement " + model.getStorageId());
            }

            return new LogicResponse(true, "", MoistureMeasurement.class, null, deleted);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Moisture measurement deleting error: " + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), MoistureMeasurement.class);
        }
    }

    public MoistureMeasurement get(long id) {
        try {
            return dao.get(id);
        } catch (Exception ex) {
            Log.e(TAG, "Get storage from db error: " + ex.getMessage());
            return null;
        }
    }


    public LogicResponse upload(MoistureMeasurement moistureMeasurement) {
        try {
            SOAPRequestFactory requestFactory = new SOAPRequestFactory(context);
            SoapSerializationEnvelope response = requestFactory.sendRequest(
                    requestFactory.buildUploadMoistureMeasurementRequest(SOAPRequestFactory.UPLOAD_MOISTURE_MEASUREMENT, moistureMeasurement));

            SOAPResponseParser parser = new SOAPResponseParser();

            // The answer stays false when the response is null, so a missing envelope gives a
            // failure response without calling the parser.
            boolean answer = false;
            if (response != null) {
                Log.d(TAG, "upload Response is not null");
                answer = parser.messageAnswerParser(response);
            }

            // The outcome is reported only through the success flag; the message is empty in both
            // branches.
            if (answer) {
                return new LogicResponse(true, "", MobileTask.class, null);
            } else {
                return new LogicResponse(false, "", MobileTask.class, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Loading upload error: " + e);
            // Any exception here yields null instead of a LogicResponse, so callers must check for
            // null before reading the result.
            return null;
        }
    }

    /**
     * Generation list of measurements based on parameters
     * @param model - measurement with parameters for select
     * @return - list of measurements
     */
    public List<MoistureMeasurement> list(MoistureMeasurement model, Map<String, String> map) {
        try {
            // The fields set on the model and the map are handed to the DAO as the selection; any
            // exception yields an empty list.
            return dao.list(model, map);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return new ArrayList<>();
        }
    }
}
