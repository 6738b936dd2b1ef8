// Stands in for ksoap2-android (org.ksoap2), which no Maven registry serves: only what this app calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.1 request (header elements and a SoapObject body) and, after the transport's call,
 * the answer read back: the Body's first element as a SoapObject, or the SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	public Element[] headerOut;
	public SoapObject bodyOut;
	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	/**
	 * Throws the answered fault; otherwise gives the children of the answer's wrapper element:
	 * null for none, the child itself for one, a Vector of them for more.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject wrapper = (SoapObject) bodyIn;
		if (wrapper.getPropertyCount() == 0) {
			return null;
		}
		if (wrapper.getPropertyCount() == 1) {
			return wrapper.getProperty(0);
		}
		Vector<Object> children = new Vector<Object>();
		for (int i = 0; i < wrapper.getPropertyCount(); i++) {
			children.add(wrapper.getProperty(i));
		}
		return children;
	}

	/** Writes the envelope: headerOut into the Header, bodyOut into the Body. */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("v", ENV);
		writer.setPrefix("i", XSI);
		writer.startTag(ENV, "Envelope");
		if (headerOut != null) {
			writer.startTag(ENV, "Header");
			for (Element element : headerOut) {
				element.write(writer);
			}
			writer.endTag(ENV, "Header");
		}
		writer.startTag(ENV, "Body");
		if (bodyOut != null) {
			writeElement(writer, bodyOut.getNamespace(), bodyOut.getName(), bodyOut);
		}
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	private void writeElement(XmlSerializer writer, String namespace, String name, Object value) throws IOException {
		writer.startTag(namespace, name);
		if (value == null) {
			writer.attribute(XSI, "nil", "true");
		} else if (value instanceof SoapObject) {
			SoapObject object = (SoapObject) value;
			PropertyInfo child = new PropertyInfo();
			for (int i = 0; i < object.getPropertyCount(); i++) {
				object.getPropertyInfo(i, child);
				String childNamespace = child.value instanceof SoapObject ? ((SoapObject) child.value).getNamespace() : "";
				writeElement(writer, childNamespace, child.name, child.value);
			}
		} else {
			writer.text(value.toString());
		}
		writer.endTag(namespace, name);
	}

	/**
	 * Reads an answer envelope (namespace-aware parser, before its first event) into bodyIn.
	 * The Header is skipped.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getName().equals("Header")) {
			readValue(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		bodyIn = null;
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			boolean fault = ENV.equals(parser.getNamespace()) && parser.getName().equals("Fault");
			bodyIn = readValue(parser);
			if (fault) {
				SoapObject parts = (SoapObject) bodyIn;
				bodyIn = new SoapFault(part(parts, "faultcode"), part(parts, "faultstring"));
			}
		}
	}

	private static String part(SoapObject fault, String name) {
		return fault.hasProperty(name) ? fault.getPropertyAsString(name) : null;
	}

	/**
	 * Reads the element the parser is on, up to its end tag: null if it is nil, its text if it
	 * has text only, else a SoapObject "anyType" of its child elements (none for an empty element).
	 */
	private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		boolean nil = false;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attribute = parser.getAttributeName(i);
			if ((attribute.equals("nil") || attribute.equals("null")) && parser.getAttributeValue(i).equals("true")) {
				nil = true;
			}
		}
		SoapObject object = new SoapObject(parser.getNamespace(), "anyType");
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				object.addProperty(name, readValue(parser));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		if (nil) {
			return null;
		}
		if (object.getPropertyCount() == 0 && text.length() > 0) {
			return text.toString();
		}
		return object;
	}
}
