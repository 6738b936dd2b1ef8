/*
 * Keeps archived tasks in the local database through ArchivedMobileTaskDao and fetches work orders
 * from the server over SOAP. Write methods turn DAO results into LogicResponse objects: on failure
 * they log and return an unsuccessful response instead of throwing. Read methods return null or an
 * empty list on any exception. Downloads build a request with SOAPRequestFactory, send it, and
 * pass the returned envelope to SOAPResponseParser. The dao field is built from the inherited
 * context while the object is constructed, so a later setContext call does not change the context
 * the DAO uses.
 */
package com.ixnora.logic;

import android.content.Context;
import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.ArchivedMobileTaskDao;
import com.ixnora.model.ArchivedMobileTask;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ArchivedMobileTaskLogic extends BaseLogic {
	private static final String TAG = ArchivedMobileTaskLogic.class.getSimpleName();
	private ArchivedMobileTaskDao dao = new ArchivedMobileTaskDao(this.context);

	public ArchivedMobileTaskLogic() {
	}

	public LogicResponse insert(ArchivedMobileTask instance) {
		try {
			// Tasks with code "DN" are rejected before anything is written; the RuntimeException
			// is caught below, so the caller gets a failed response carrying its message.
			this.throwExceptionIfLoadingTask(instance);

			long rowId = this.dao.insert(instance);
			// The code treats -1 as a failed insert; any other value is returned in the response
			// as the new row id.
			if(rowId == -1L) {
				throw new Exception("Insert failed");
			} else {
				return new LogicResponse(true, "", ArchivedMobileTask.class, Long.valueOf(rowId));
			}
		} catch (Exception e) {
			// Concatenating "" turns a null exception message into the text "null" before logging.
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), ArchivedMobileTask.class);
		}
	}

	private void throwExceptionIfLoadingTask(ArchivedMobileTask instance) {
		if("DN".equals(instance.getCode())) {
			throw new RuntimeException("Loading task is not welcome here!");
		}
	}

	public LogicResponse update(ArchivedMobileTask instance) {
		try {
			int rows = this.dao.update(instance);
			// Zero affected rows counts as failure, so updating a task whose row is gone returns a
			// failed response rather than a successful one.
			if(rows == 0) {
				throw new Exception("Update failed");
			} else {
				return new LogicResponse(true, "", ArchivedMobileTask.class, null, Integer.valueOf(rows));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), ArchivedMobileTask.class);
		}
	}

	public LogicResponse delete(ArchivedMobileTask instance) {
		try {
			int rows = this.dao.delete(instance);
			if(rows == 0) {
				throw new Exception("Failed to delete task " + instance.getName());
			} else {
				return new LogicResponse(true, "", ArchivedMobileTask.class, null, Integer.valueOf(rows));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), ArchivedMobileTask.class);
		}
	}

	public ArchivedMobileTask get(long id) {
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
	public List<ArchivedMobileTask> list(ArchivedMobileTask instance, Map map) {
		try {
			return this.dao.list(instance, map);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			return new ArrayList();
		}
	}

	public List<ArchivedMobileTask> downloadList() {
		try {
			SOAPRequestFactory factory = new SOAPRequestFactory(this.context);
			SoapSerializationEnvelope envelope = factory.sendRequest(factory.buildGetWorkOrderListRequest());
			return (new SOAPResponseParser()).getWorkOrderListParser(envelope, this.context);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e + "");
			return new ArrayList();
		}
	}

	/**
	 * The context argument is passed only to the parser; the request factory is built from the
	 * inherited context field.
	 */
	public ArchivedMobileTask downloadWorkOrder(int workOrderId, Context context) {
		try {
			SOAPRequestFactory factory = new SOAPRequestFactory(this.context);
			SoapSerializationEnvelope envelope = factory.sendRequest(factory.buildDownloadWorkOrderRequest(SOAPRequestFactory.DOWNLOAD_WORK_ORDER, workOrderId));
			return (new SOAPResponseParser()).workOrderParser(envelope, context);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e + "");
			return null;
		}
	}
}
