/*
 * Serves as the base of the logic classes: supplies a Context taken from the MainActivity instance
 * and a DataStore built on it. Also turns a server acknowledgement envelope into a LogicResponse.
 * Both fields are set when a subclass is constructed, so MainActivity.getInstance() must already
 * return an instance at that point.
 */
package com.ixnora.logic;

import android.content.Context;

import com.ixnora.common.DataStore;
import com.ixnora.common.LogicResponse;
import com.ixnora.model.StorageLoading;
import com.ixnora.soap.SOAPResponseParser;
import com.ixnora.ui.activity.MainActivity;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public abstract class BaseLogic {
	protected Context context = MainActivity.getInstance().getApplicationContext();
	protected DataStore dataStore = new DataStore(this.context);

	protected BaseLogic() {
	}

	/**
	 * A null envelope counts as failure without being parsed; otherwise the parser's boolean
	 * decides the response.
	 */
	protected LogicResponse checkServerAnswer(SoapSerializationEnvelope envelop) {
		boolean success = false;
		if(envelop != null) {
			SOAPResponseParser parser = new SOAPResponseParser();
			success = parser.messageAnswerParser(envelop);
		}

		return success?new LogicResponse(true, "", StorageLoading.class, (Integer)null):new LogicResponse(false, "", StorageLoading.class, (Integer)null);
	}

	/**
	 * Only this field changes; DAOs and the DataStore built during construction keep the earlier
	 * context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
}
