/*
 * Manages storage loadings locally and uploads them over SOAP together with their moisture
 * measurements and operational messages. An upload sends the loading with a list of measurements
 * and reads back an object id. It then sends each stored operational message whose parent id
 * equals the loading id, stamped with that object id, and deletes each message the server accepts.
 * The variant without a measurement argument collects the stored measurements marked "new" for the
 * loading and deletes them once an object id comes back. Paired send and save methods build a
 * status message for a loading and either upload it at once or insert it locally, where the next
 * upload of that loading picks it up by parent id.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.DateFormat;
import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.StorageLoadingDao;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.model.OperationalMessage;
import com.ixnora.model.StorageLoading;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;
import com.ixnora.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class StorageLoadingLogic extends BaseLogic {

    private static final String TAG = StorageLoadingLogic.class.getSimpleName();
    /**
     * Initialised after the BaseLogic constructor, so the DAO gets whatever context BaseLogic
     * holds at that point.
     */
    private StorageLoadingDao dao = new StorageLoadingDao(context);

    /**
     * Unlike the other write methods, this returns the raw id: the DAO's id on success, and -1 on
     * any failure, including an exception.
     */
    public long insert(StorageLoading storageLoading) {
        try {
            long id = dao.insert(storageLoading);
            if (id == -1) {
                throw new Exception("Insert failed");
            } else {
                return id;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Insert loading to db error: " + ex.getMessage());
            return -1;
        }
    }

    public LogicResponse update(StorageLoading storageLoading){
        try {
            int rowsUpdated = dao.update(storageLoading);
            // Zero affected rows is rethrown so it is reported as a failure with the message
            // "Update failed".
            if (rowsUpdated == 0) {
                throw new Exception("Update failed");
            }
            return new LogicResponse(true, "", StorageLoading.class, null, rowsUpdated);
        } catch (Exception ex) {
            Log.e(TAG, "Update loading in db error: " + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), StorageLoading.class);
        }
    }

    public LogicResponse delete(StorageLoading storageLoading) {
        try {
            int deleted = dao.delete(storageLoading);

            if (deleted == 0) {
                // The failure text shows the loading message id of the row that could not be
                // deleted.
                throw new Exception("Failed to delete task " + storageLoading.getLoadingMessageId());
            }

            return new LogicResponse(true, "", StorageLoading.class, null, deleted);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Storage deleting error: " + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), StorageLoading.class);
        }
    }

    public StorageLoading get(long id) {
        try {
            return dao.get(id);
        } catch (Exception ex) {
            Log.e(TAG, "Get storage from db error: " + ex.getMessage());
            return null;
        }
    }

    public List<StorageLoading> list(StorageLoading model, Map<String, String> map) {
        try {
            return dao.list(model, map);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Get storage list from db error: " + ex.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Returns the object id parsed from the server reply, or null when no envelope came back, when
     * the parser gives none, or when any exception occurs.
     */
    public String upload(StorageLoading storageLoading) {
        Log.d(TAG, "====================== uploading loading");
        try {
            SOAPRequestFactory requestFactory = new SOAPRequestFactory(context);
            // This measurement serves only as a query model: the loading id plus the record type
            // "new" select which measurements are sent with this loading.
            MoistureMeasurement measurement = new MoistureMeasurement();
            measurement.setLoadingId(storageLoading.getId());
            measurement.setRecordType("new");
            MoistureMeasurementLogic measurementLogic = new MoistureMeasurementLogic();
            // Null extras leave the selection to the model's fields alone.
            List<MoistureMeasurement> measurements = measurementLogic.list(measurement, null);
            SoapSerializationEnvelope response = requestFactory.sendRequest(
                    requestFactory.buildStorageLoadingStartedRequest(
                            SOAPRequestFactory.STORAGE_LOADING, storageLoading, measurements));

            String objectId = null;
            if (response != null) {
                SOAPResponseParser parser = new SOAPResponseParser();
                objectId = parser.objectIdAnswerParser(response);
                Log.d(TAG, "====================== loadingId is " + storageLoading.getId());
                // Operational messages are sent with the parsed objectId even when it is null,
                // while the measurement deletion below waits for a non-null id.
                uploadOperationalMessages(objectId, storageLoading.getId());

                // The sent measurements are deleted locally only after the server has returned an
                // object id, so a failed upload leaves them in place for a later attempt.
                if (objectId != null) {
                    for (MoistureMeasurement item : measurements) {
                        measurementLogic.delete(item);
                    }
                }
            }
            return objectId;
        } catch (Exception ex) {
            Log.e(TAG, "Loading upload without moisture measurement error: " + ex);
        }
        return null;
    }

    /**
     * Sends the loading with at most the one measurement given. A null measurement sends an empty
     * list, and no measurement is deleted afterwards.
     */
    public String upload(StorageLoading storageLoading, MoistureMeasurement moistureMeasurement) {

        Log.d(TAG, "====================== uploading loading with moisture");
        try {
            SOAPRequestFactory requestFactory = new SOAPRequestFactory(context);

            List<MoistureMeasurement> moistureMeasurementList = new ArrayList<>();
            if (moistureMeasurement != null) {
                moistureMeasurementList.add(moistureMeasurement);
            }

            SoapSerializationEnvelope response = requestFactory.sendRequest(
                    requestFactory.buildStorageLoadingStartedRequest(
                            SOAPRequestFactory.STORAGE_LOADING, storageLoading, moistureMeasurementList));

            String objectId = null;
            if (response != null) {
                SOAPResponseParser parser = new SOAPResponseParser();
                objectId = parser.objectIdAnswerParser(response);

                Log.d(TAG, "====================== loadingId is " + storageLoading.getId());
                uploadOperationalMessages(objectId, storageLoading.getId());
            }

            return objectId;
        } catch (Exception ex) {
            Log.e(TAG, "Loading upload with moisture measurement error: " + ex);
        }
        return null;
    }

    private void uploadOperationalMessages(String loadingMessageId, long loadingId) {

        OperationalMessageLogic operationalMessageLogic = new OperationalMessageLogic();

        OperationalMessage parent = new OperationalMessage();
        parent.setParentId(loadingId);

        // Null model and extras go to the list call, and matching happens here in memory by
        // comparing each message's parent id with loadingId.
        List<OperationalMessage> storageOperationalMessages = operationalMessageLogic.list(null, null);
        int messagesSize = storageOperationalMessages.size();
        for (int i = 0; i < messagesSize; i++) {
            if (storageOperationalMessages.get(i).getParentId() == loadingId) {
                // Each matching message is stamped with the server object id before it is
                // uploaded.
                storageOperationalMessages.get(i).setLoadingMessageId(loadingMessageId);
                LogicResponse operationalMessageResponse = operationalMessageLogic.upload(storageOperationalMessages.get(i));
                // Only accepted messages are deleted. A rejected one stays in the table, where a
                // later upload of the same loading can match it again.
                if (operationalMessageResponse.isSucceeded()) {
                    operationalMessageLogic.delete(storageOperationalMessages.get(i));
                }
            }
        }
    }

    /**
     * Sends the completed-loading request with the optional single measurement. The result comes
     * from checkServerAnswer, and any exception gives a failure response.
     */
    public LogicResponse uploadCompletedLoading(StorageLoading loading, MoistureMeasurement moistureMeasurement) {
        try {
            SOAPRequestFactory requestFactory = new SOAPRequestFactory(context);

            List<MoistureMeasurement> measurements = new ArrayList<>();
            if (moistureMeasurement != null) {
                measurements.add(moistureMeasurement);
            }

            SoapSerializationEnvelope response = requestFactory.sendRequest(
                    requestFactory.buildStorageLoadingCompletedRequest(SOAPRequestFactory.STORAGE_LOADING,
                            loading,
                            measurements));
            return checkServerAnswer(response);
        } catch (Exception ex) {
            Log.e(TAG, "Upload storage error: " + ex);
            return new LogicResponse(false, "", StorageLoading.class, null);
        }
    }

    public List<StorageLoading> getByStorageId(int mobileStorageId) {
        StorageLoading storageLoading = new StorageLoading();
        storageLoading.setMobileStorageId(mobileStorageId);
        // Only the mobile storage id is set on the model, so it alone filters the list; a DAO
        // failure gives an empty list.
        return list(storageLoading, null);
    }

    public LogicResponse sendChippingStartedRequest(StorageLoading storageLoading) {
        // The status code is both the message type and the prefix of its text; for example, 11
        // gives "11:" followed by the localised chipping string.
        OperationalMessage operationalMessage = makeMessage(11, storageLoading.getId(),
                storageLoading.getLoadingMessageId(), "11:" + context.getText(R.string.chipping));
        return new OperationalMessageLogic().upload(operationalMessage);
    }

    /**
     * Fills a new message with the given fields. The timestamp is taken when this method runs, not
     * when the message is later uploaded.
     */
    private OperationalMessage makeMessage(int status, long parentId, String loadingMessageId, String message) {
        OperationalMessage request = new OperationalMessage();
        request.setType(status);
        request.setParentId(parentId);
        request.setMessage(message);
        request.setLoadingMessageId(loadingMessageId);
        request.setTimestamp(new DateFormat().getTimestamp());
        return request;
    }

    /**
     * Stores the same message that sendChippingStartedRequest would send, so that
     * uploadOperationalMessages sends it with the next upload of this loading.
     */
    public LogicResponse saveChippingStartedRequest(StorageLoading storageLoading) {
        return insertOperationalMessage(11, storageLoading.getId(),
                storageLoading.getLoadingMessageId(), "11:" + context.getText(R.string.chipping));
    }

    /**
     * loadingId is stored as the message's parent id, which uploadOperationalMessages matches against
     * the loading id.
     */
    private LogicResponse insertOperationalMessage(int status, long loadingId, String loadingMessageId, String message) {
        OperationalMessage operationalMessage = makeMessage(status, loadingId, loadingMessageId, message);
        return new OperationalMessageLogic().insert(operationalMessage);
    }

    /**
     * Works like sendChippingStartedRequest but uses code 12 and the stop-chipping text, uploaded
     * at once.
     */
    public LogicResponse sendChippingStoppedRequest(StorageLoading storageLoading) {
        OperationalMessage operationalMessage = makeMessage(12, storageLoading.getId(),
                storageLoading.getLoadingMessageId(), "12:" + context.getText(R.string.stopChipping));
        return new OperationalMessageLogic().upload(operationalMessage);
    }

    /**
     * Stores the code-12 message locally for the next upload of this loading.
     */
    public LogicResponse saveChippingStoppedRequest(StorageLoading storageLoading) {
        return insertOperationalMessage(12, storageLoading.getId(),
                storageLoading.getLoadingMessageId(), "12:" + context.getText(R.string.stopChipping));
    }

    /**
     * Builds the code-20 transportation message and uploads it immediately.
     */
    public LogicResponse sendStartTransportRequest(StorageLoading storageLoading) {
        OperationalMessage operationalMessage = makeMessage(20, storageLoading.getId(),
                storageLoading.getLoadingMessageId(), "20:" + context.getText(R.string.transportation));
        return new OperationalMessageLogic().upload(operationalMessage);
    }

    /**
     * Stores the code-20 transportation message locally instead of sending it, for pickup by
     * parent id on the next loading upload.
     */
    public LogicResponse saveStartTransportRequest(StorageLoading storageLoading) {
        return insertOperationalMessage(20, storageLoading.getId(),
                storageLoading.getLoadingMessageId(), "20:" + context.getText(R.string.transportation));
    }
}
