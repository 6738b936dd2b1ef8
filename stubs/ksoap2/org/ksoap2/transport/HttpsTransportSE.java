// Stands in for ksoap2-android (org.ksoap2), which no Maven registry serves: only what this app calls.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends a SOAP 1.1 envelope by HTTP POST to https://host:port/file and reads the answer back
 * into the envelope. When the system property ksoap2.baseUrl is set (e.g. http://127.0.0.1:8080),
 * it sends to that base plus the file path instead.
 */
public class HttpsTransportSE {

	public static final String BASE_URL_PROPERTY = "ksoap2.baseUrl";

	private final String host;
	private final int port;
	private final String file;
	private final int timeout;

	/** Set by the app; this stand-in keeps no request or response dumps. */
	public boolean debug;

	public HttpsTransportSE(String host, int port, String file, int timeout) {
		this.host = host;
		this.port = port;
		this.file = file;
		this.timeout = timeout;
	}

	private String getUrl() {
		String baseUrl = System.getProperty(BASE_URL_PROPERTY);
		if (baseUrl != null && !baseUrl.isEmpty()) {
			return baseUrl + file;
		}
		return "https://" + host + ":" + port + file;
	}

	/**
	 * Posts the envelope with the given SOAPAction header. An answer with a body is read even
	 * with an error status (a SOAP Fault comes with HTTP 500); one without throws IOException.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		KXmlSerializer writer = new KXmlSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();

		HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setFixedLengthStreamingMode(request.size());
			OutputStream out = connection.getOutputStream();
			request.writeTo(out);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] answer = new byte[0];
			if (in != null) {
				answer = in.readAllBytes();
				in.close();
			}
			if (answer.length == 0) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " without a body");
			}
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(answer), null);
			envelope.parse(parser);
		} finally {
			connection.disconnect();
		}
	}
}
