/*
 * Persists the current Track through the inherited dataStore and sends it to the user's tracking
 * URL as an XML message. send builds query parameters with getTrackingParams and posts through
 * sendXmlTracking. The body is XML from createTrackingXml, or the track's stored XML when it has
 * no records. Only a response containing "context=ok" counts as success. With clearTrack set, a
 * successful send is followed by a tracking-end notice that replaces the track's records; failures
 * are logged and returned as LogicResponse objects rather than thrown.
 */
package com.ixnora.location;

import android.util.Log;

import com.ixnora.common.DateFormat;
import com.ixnora.common.LogicResponse;
import com.ixnora.connection.HttpConnector;
import com.ixnora.logic.BaseLogic;
import com.ixnora.map.location.Wgs84Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TrackLogic extends BaseLogic {

    /**
     * The class name for used with Log.
     */
    private static final String TAG = TrackLogic.class.getSimpleName();


    /**
     * A stored track without a UUID counts as no track; any exception while loading yields null.
     */
    public Track get() {
        try {
            Track track = (Track) dataStore.get(Track.class);
            if (track.getUuid() != null) {
                return track;
            } else {
                return null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "get - " + ex.getMessage());
            return null;
        }
    }


    /**
     * A false from save becomes an exception so both failure paths give the same failed response
     * with its message.
     */
    public LogicResponse insert(Track track) {
        try {
            if (!dataStore.save(track)) {
                throw new Exception("Insert not success");
            }
            return new LogicResponse(true, "", Track.class);
        } catch (Exception ex) {
            Log.e(TAG, "insert - " + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), Track.class);
        }
    }

    public LogicResponse delete(Track track) {
        try {
            if (!dataStore.delete(track)) {
                throw new Exception("Delete not success");
            }
            return new LogicResponse(true, "", Track.class);
        } catch (Exception ex) {
            Log.e(TAG, "delete - " + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), Track.class);
        }
    }

    public LogicResponse send(Track track, String command) {
        return send(track, command, false);
    }

    /**
     * command becomes the REQUEST parameter. Any response lacking "context=ok", including a null
     * one, is thrown as an exception whose text is the server response, so the returned
     * LogicResponse carries it.
     */
    public LogicResponse send(Track track, String command, boolean clearTrack) {
        try {
            String response = sendXmlTracking(getTrackingParams(command, track), track);
            Log.d(TAG, "Responce - " + response);
            boolean success = false;
            if (response != null && response.contains("context=ok")) {
                success = true;
            }
            if (!success) {
                if (response == null) {
                    response = "Null response from server";
                }
                Log.d(TAG, "Send - throw exeption");
                throw new Exception(response);
            } else {
                // The end notice runs only after a successful send and its own result is not
                // reported; the returned response reflects the first send.
                if (clearTrack) {
                    // Send trackingEndNotice
                    sendTrackingEndMessage(track);
                }
                return new LogicResponse(true, "", Track.class);
            }
        } catch (Exception ex) {
            Log.e(TAG, "send - " + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), Track.class);
        }
    }

    /**
     * Mutates the given track: all records are removed and one record at location 0,0 with two
     * null arguments is added before posting with "trackingEndedNotice". That send passes
     * clearTrack false, so it does not trigger another end notice.
     */
    private void sendTrackingEndMessage(Track track) {
        if (track.getNumberOfRecords() > 0) {
            track.getRecords().clear();
        }

        TrackRecord tr = new TrackRecord(new Wgs84Location(0,0), null, null);
        track.addRecord(tr);
        send(track, "trackingEndedNotice");
    }

    /**
     * Builds the full URL by appending params to the user's tracking URL. Tracks with records post
     * freshly built XML. Tracks without records post getXml() if it is set; otherwise nothing is
     * sent and null is returned. Any exception also gives null, which send reports as a null
     * server response.
     */
    public String sendXmlTracking(String params, Track track) {
        String response = null;
        HttpConnector httpConnector = new HttpConnector();

        try {
            String trackingUrl = track.getUser().getTrackingUrl() + params;
            // The parameters carry credentials, so only the base URL is logged
            Log.d(TAG, "TrackingURL - " + track.getUser().getTrackingUrl());

            if (track.getNumberOfRecords() > 0) {
                String xmlTracking = createTrackingXml(track);
                Log.d(TAG, "XML created - " + (xmlTracking != null));

                if (xmlTracking != null) {
                    response = httpConnector.sendHttpPost(trackingUrl, xmlTracking);
                }
            } else {
                if (track.getXml() != null) {
                    response = httpConnector.sendHttpPost(trackingUrl, track.getXml());
                } else {
                    Log.w(TAG, "Track doesn't have records");
                }
            }

        } catch (Exception ex) {
            Log.d(TAG, "sendXmlTracking - " + ex.getMessage());
            response = null;
        }

        return response;
    }

    /**
     * Returns null for a null track, for no records, or for any exception outside the per-record
     * loop. Header values and the project name pass through escapeXml; numeric values are appended
     * as they are.
     */
    public String createTrackingXml(Track track) {
        StringBuffer xml = new StringBuffer();
        String timestamp = null;

        if (track == null) {
            return null;
        }

        try {

            if (track.getRecords() == null || track.getRecords().isEmpty()) {
                return null;
            }

            DateFormat dateFormat = new DateFormat();
            timestamp = dateFormat.getTimestamp();

            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml.append("<message>");
            xml.append("<header>");
            xml.append("<user_name>").append(escapeXml(track.getUser().getUsername())).append("</user_name>")
                    .append("<password>").append(escapeXml(track.getUser().getPassword())).append("</password>")
                    .append("<keyword>").append(escapeXml(track.getUser().getNetworkCode())).append("</keyword>")
                    .append("<app_code>BIOENERGYERP</app_code>")
                    .append("<device>ANDROID</device>")
                    .append("<version>9.7.1</version>")
                    .append("<timestamp>").append(timestamp).append("</timestamp>")
                    .append("<status_id>0</status_id>")
                    .append("<status_description>Ok</status_description>")
                    .append("<action_code>1004</action_code>");
            xml.append("</header>");
            xml.append("<data>")
                    .append("<gps_device>D</gps_device>");
            xml.append("<mob_project");
            if (track.getName() != null) {
                xml.append(" name=\"").append(escapeXml(track.getName())).append("\"");
            }
            xml.append(">");
            // Counts only samples actually written, so numbers stay consecutive: records with
            // timestamps at positions 0 and 2 and one without at position 1 come out as samples 0
            // and 1.
            int sampleNumber = 0;

            for (TrackRecord record : track.getRecords()) {
                if (record == null) {
                    continue;
                }
                // A record that is skipped below is cut back to here, so no sample is left open
                int sampleStart = xml.length();
                try {
                    xml.append("<sample number=\"");
                    xml.append(sampleNumber).append("\">");

                    // The device timestamp is required and written as epoch milliseconds; the gps
                    // timestamp is optional.
                    if (record.getDeviceTimestamp() != null) {
                        xml.append("<timestamp source=\"device\"><![CDATA[")
                                .append(record.getDeviceTimestamp().getTime()).append("]]></timestamp>");
                    } else {
                        xml.setLength(sampleStart);
                        continue; // No timestamp - doesn't append any data
                    }
                    if (record.getGpsTimestamp() != null) {
                        xml.append("<timestamp source=\"gps\"><![CDATA[")
                                .append(record.getGpsTimestamp().getTime()).append("]]></timestamp>");
                    }

                    // A record without a location is still written, with its timestamps and any
                    // heading, speed and notice but no coordinates. One with a NaN latitude or
                    // longitude is dropped entirely, while a NaN altitude only omits the alt
                    // element.
                    if (record.getLocation() != null) {
                        if (Double.isNaN(record.getLocation().getLat()) ||
                                Double.isNaN(record.getLocation().getLon())) {
                            xml.setLength(sampleStart);
                            continue;
                        }
                        xml.append("<lat>").append(record.getLocation().getLat()).append("</lat>");
                        xml.append("<lon>").append(record.getLocation().getLon()).append("</lon>");
                        if (!Double.isNaN(record.getLocation().getAlt())) {
                            xml.append("<alt>").append(record.getLocation().getAlt()).append("</alt>");
                        }
                    }
                    if (record.getHeading() != null) {
                        xml.append("<heading>").append(record.getHeading()).append("</heading>");
                    }
                    if (record.getSpeed() != null) {
                        xml.append("<speed>").append(record.getSpeed()).append("</speed>");
                    }

                    if (record.getTrigger() != null) {
                        xml.append("<notice>").append("Trigger:").append(escapeXml(record.getTrigger())).append("</notice>");
                    }

                    xml.append("</sample>");
                    sampleNumber++;

                } catch (Exception ex) {
                    Log.d(TAG, "createTrackingXml - " + ex.getMessage());
                }
            }

            // The closing tags are written even when every record was skipped, giving an empty
            // mob_project element.
            xml.append("</mob_project>");
            xml.append("</data>");
            xml.append("</message>");

            return xml.toString();

        } catch (Exception ex) {
            Log.d(TAG, "createTrackingXml - " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns an empty string for a null command or any exception, so the post then goes to the
     * bare tracking URL. Each value is URL-encoded; e.g. a password "a&b c" becomes "a%26b+c",
     * which keeps it from splitting the query.
     */
    public String getTrackingParams(String req, Track track) {
        StringBuffer params = new StringBuffer();

        try {
            if (req == null) {
                Log.d(TAG, "req == null");
                return "";
            }

            params.append("?REQUEST=").append(encodeParam(req))
                    .append("&DEVICE=ANDROID")
                    .append("&VERSION=9.7.1")
                    .append("&keyword=").append(encodeParam(track.getUser().getNetworkCode()))
                    .append("&username=").append(encodeParam(track.getUser().getUsername()))
                    .append("&password=").append(encodeParam(track.getUser().getPassword()))
                    .append("&language=").append(encodeParam(track.getUser().getLanguage()))
                    .append("&SID=").append(encodeParam(track.getUuid()));

        } catch (Exception ex) {
            Log.d(TAG, "getTrackingParams" + ex.getMessage());
            return "";
        }

        return params.toString();
    }

    // Escapes a value for use as XML text or attribute content
    private static String escapeXml(Object value) {
        // String.valueOf turns null into the text "null". Ampersands are replaced first so
        // entities produced by the later replacements are not escaped again; e.g. "a<b" becomes
        // "a&lt;b", not "a&amp;lt;b".
        String text = String.valueOf(value);
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    // Encodes a value for use in a URL query string
    private static String encodeParam(Object value) throws UnsupportedEncodingException {
        // Uses UTF-8 form encoding, where spaces become '+' and a null value becomes the text
        // "null".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
