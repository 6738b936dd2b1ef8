/*
 * Sends a user's text message together with a location to the server over SOAP. It reports whether
 * the server acknowledged the message as a LogicResponse that has no model class.
 */
package com.ixnora.logic;

import android.location.Location;
import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class MessageLogic extends BaseLogic {
	private static final String TAG = MessageLogic.class.getSimpleName();

	public MessageLogic() {
	}

	/**
	 * A negative server answer gives a failed response with an empty message. An exception while
	 * building, sending or parsing gives a failed response with the exception's message.
	 */
	public LogicResponse send(String message, Location location) {
		try {
			SOAPRequestFactory factory = new SOAPRequestFactory(this.context);
			SoapSerializationEnvelope envelop = factory.sendRequest(factory.buildUserMessageRequest(SOAPRequestFactory.SEND_MESSAGE, message, location));
			SOAPResponseParser parser = new SOAPResponseParser();
			boolean messageSent = parser.messageAnswerParser(envelop);
			return messageSent?new LogicResponse(true, "", null):new LogicResponse(false, "", null);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return new LogicResponse(false, e.getMessage(), null);
		}
	}
}
