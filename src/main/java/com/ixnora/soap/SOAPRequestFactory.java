/*
 * Builds SOAP 1.1 envelopes for the app's server calls with ksoap2 and sends them over HTTPS. Each
 * public build method first passes a request code to setRequestUrls, which writes the shared
 * fields url, urlEndPath, methodName, namespace and soapAction. The body object and the auth
 * header are then built from those fields, so setRequestUrls must run before any SoapObject or
 * header is created. Every envelope except the authentication one gets its header from the stored
 * logged-in user through getBaseEnvelope, and sendRequest posts to whichever target the most
 * recent build set. Upload builders parse semicolon- and comma-delimited strings into nested
 * "mobileMessage" children, and buildUploadTaskRequest also records a readable summary in
 * mLastUpload.
 */
package com.ixnora.soap;

import android.content.Context;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.ixnora.common.Config;
import com.ixnora.common.DateFormat;
import com.ixnora.common.TimeFormat;
import com.ixnora.common.Utils;
import com.ixnora.file.ExternalStorageAccess;
import com.ixnora.file.FileAccessFactory;
import com.ixnora.logic.MobileProjectLogic;
import com.ixnora.logic.MobileTaskSamplePlotLogic;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileProject;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.model.OperationalMessage;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.R;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances keep the target of the last built request in fields, so one instance serves one
 * build-then-send sequence at a time; the Context supplies localized texts for message names.
 */
public class SOAPRequestFactory {
    
    // Task message
    public static final int AUTH_REQUEST = 101;
    /**
     * Request codes are matched only in the setRequestUrls switch, so they just need to be
     * distinct; several of them resolve to the same server method, sendMobileMessage, and differ
     * only in the body their builder creates.
     */
    public static final int TASK_LIST = 102;
    public static final int DOWNLOAD_TASK = 103;
    public static final int UPLOAD_TASK = 104;
    public static final int SEND_MESSAGE = 105;
    public static final int START_TASK = 106;
    
    // Common messages
    public static final int DOWNLOAD_TREE_SPECIES = 107;
    public static final int GET_WORK_ORDER_LIST = 108;
    public static final int DOWNLOAD_WORK_ORDER = 109;
    public static final int STORAGE_LIST = 110;
    public static final int STORAGE_MATERIAL_TYPE_LIST = 111;
    public static final int STORAGE_DESTINATION_LIST = 112;
    public static final int PROJECT_NAME_LIST = 113;

    
    // Storage
    public static final int UPLOAD_NEW_STORAGE = 114;
    public static final int STORAGE_LOADING = 115;
    public static final int DOWNLOAD_STORAGE = 116;
    /**
     * Declared with the storage codes but numbered after GET_SETTINGS; grouping and numeric order
     * carry no meaning, since codes are compared only for equality.
     */
    public static final int HARVESTING_METHOD_LIST = 119;

    // Moisture measurement
    public static final int UPLOAD_MOISTURE_MEASUREMENT = 117;
    
    // Settings
    public static final int GET_SETTINGS = 118;
    
    // Operational message
    public static final int OPERATIONAL_MESSAGE = 120;

    // New project
    public static final int UPLOAD_NEW_PROJECT = 121;
    
    /**
     * Resolves to getOrganizationWorkSortList in setRequestUrls.
     */
    public static final int ORGANIZATION_WORK_SORT_LIST = 122;
    
    public static final int GET_STATUS_OPTIONS = 123;
    
    /**
     * namespace starts empty and is filled by setRequestUrls; buildAuthHeader and every new
     * SoapObject read it, so a header or body built before the first setRequestUrls call would
     * carry an empty namespace.
     */
    private String namespace = "";
    private String methodName = "";
    private String soapAction = "";
    private String url = "";
    private String urlEndPath = "";
    /**
     * Written only by buildUploadTaskRequest and kept until the next task upload is built; other
     * builders leave it untouched.
     */
    private String mLastUpload = "";
    /**
     * Used only for getString and getText lookups of localized resource texts placed into
     * messages.
     */
    private Context mContext;   

    private static final String TAG = SOAPRequestFactory.class.getSimpleName();
    
    /**
     * The context is held for the life of the factory and read whenever a builder needs a
     * localized name.
     */
    public SOAPRequestFactory(Context context) {
        mContext = context;
    }
    
    /**
     * Returns "" until a task upload envelope has been built on this instance; afterwards the
     * timestamp line followed by one "name: value" line per work field.
     */
    public String getLastUpload() {
        return mLastUpload;
    }
    
    /**
     * Sets the target host, path, server method and SOAPAction for one request code. The instance
     * URL of the stored user is reduced by Utils.getNthIndexOf with "/" and 2, then split at its
     * first slash; for example a result "srv/app/ws" gives url "srv" and urlEndPath
     * "/app/ws?wsdl". A result without any slash makes indexOf return -1 and substring throw.
     */
    private void setRequestUrls(int request) {
        // Set user instance url
        UserLogic userLogic = new UserLogic();
        
        // With no stored user, url and urlEndPath keep whatever the previous call left (empty on a
        // fresh instance); only the AUTH_REQUEST case sets them on its own.
        if (userLogic.get() != null) {
        
            String instanceUrl = Utils.getNthIndexOf(userLogic.get().getInstanceUrl(), "/", 2);
            
            url = instanceUrl.substring(0, instanceUrl.indexOf("/"));
            urlEndPath = instanceUrl.substring(instanceUrl.indexOf("/"));
            urlEndPath = urlEndPath + "?wsdl";
            
        }
        
        // Only methodName varies by code; url and urlEndPath come from the user instance above
        // except for authentication.
        switch(request) {
        
        case AUTH_REQUEST:
        	methodName = "authMobile";
        	// Overrides any instance URL set above, so authentication always goes to this one
        	// fixed host and path whether or not a user is stored.
        	url = "api.service.example";
        	urlEndPath = "/app/api/ws/mobile?wsdl";
        	break;
        case TASK_LIST:
        	methodName = "getTaskList";
        	break;
        case DOWNLOAD_TASK:
        	methodName = "getTask";
        	break;
        case UPLOAD_TASK:
        	methodName = "sendMobileMessage";
        	break;
        case SEND_MESSAGE:
        	methodName = "sendMobileMessage";
        	break;
        case START_TASK:
        	methodName = "sendMobileMessage";
        	break;
        case DOWNLOAD_TREE_SPECIES:
        	methodName = "getTreeSpecieList";
        	break;
        case GET_WORK_ORDER_LIST:
        	methodName = "getWorkOrderList";
        	break;
        case DOWNLOAD_WORK_ORDER:
        	methodName = "getMobileWorkOrder";
        	break;
        case STORAGE_LIST:
        	methodName = "getStorageList";
        	break;
        case STORAGE_MATERIAL_TYPE_LIST:
        	methodName = "getMaterialTypeList";
        	break;
        case STORAGE_DESTINATION_LIST:
        	methodName = "getStorageDestinationList";
        	break;
        case PROJECT_NAME_LIST:
        	methodName = "getProjectList";
        	break;
        case UPLOAD_NEW_STORAGE:
        	methodName = "sendMobileMessage";
        	break;
        case STORAGE_LOADING:
        	methodName = "sendMobileMessage";
        	break;
        case DOWNLOAD_STORAGE:
        	methodName = "getMobileStorage";
        	break;
        case UPLOAD_MOISTURE_MEASUREMENT:
        	methodName = "sendMobileMessage";
        	break;
        case GET_SETTINGS:
            methodName = "getSettings";
            break;
        case HARVESTING_METHOD_LIST:
        	methodName = "getHarvestingMethodList";
        	break;
        case OPERATIONAL_MESSAGE:
        	methodName = "sendMobileMessage";
        	break;
        case UPLOAD_NEW_PROJECT:
        	methodName = "sendMobileMessage";
        	break;
        case ORGANIZATION_WORK_SORT_LIST:
        	methodName = "getOrganizationWorkSortList";
        	break;
        case GET_STATUS_OPTIONS:
        	methodName = "getStatusOptions";
        	break;

        // An unlisted code leaves methodName as the previous call set it, so the envelope would
        // name the previous server method.
        default:
        	break;

        }

        namespace = "http://service.example";
        // The action is the namespace, a slash and the method name wrapped in literal double
        // quotes; for TASK_LIST the method part is getTaskList.
        soapAction = "\"" + namespace + "/" + methodName + "\"";
        
    }
    
    /**
     * Posts the envelope to the host, path and action from the most recent setRequestUrls call, so
     * it must follow the build of the same request. ksoap2 fills the response into the same
     * envelope object, which is returned; network errors surface as IOException and an unparsable
     * reply as XmlPullParserException.
     */
    public SoapSerializationEnvelope sendRequest(SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
    	// Port 443 with a 60000 millisecond timeout, i.e. one minute per call.
    	HttpsTransportSE httpTransport = new HttpsTransportSE(url, 443, urlEndPath, 60000);


        // This is a process-wide system property, set again on every call, and turns off
        // connection reuse for all HTTP connections in the app, not only this transport.
        System.setProperty("http.keepAlive", "false");
        httpTransport.debug = true;
        httpTransport.call(soapAction, envelope);
        
        return envelope;
    }

    /**
     * Builds the <auth type="user"> header with user, authKey, timestamp and language children.
     * The user text is the two parts joined by "@", e.g. "u1" and "net" give "u1@net". The header
     * element takes the current namespace field, so it must be built after setRequestUrls.
     */
    private Element buildAuthHeader(String username, String networkCode, String password, String language) {
        
        Element au = new Element().createElement(namespace, "auth");
        au.setAttribute(null, "type", "user");
        
        Element name = new Element().createElement(null, "user");
        name.addChild(Node.TEXT, username + "@" + networkCode);
        au.addChild(Node.ELEMENT, name);
        
        Element authKey = new Element().createElement(null, "authKey");
        authKey.addChild(Node.TEXT, password);
        au.addChild(Node.ELEMENT, authKey);
        
        Element timestamp = new Element().createElement(null, "timestamp");
        // The timestamp is taken when the header is built, not when the request is sent.
        timestamp.addChild(Node.TEXT, new DateFormat().getTimestamp());
        au.addChild(Node.ELEMENT, timestamp);
        
        Element lang = new Element().createElement(null, "language");
        lang.addChild(Node.TEXT, language);
        au.addChild(Node.ELEMENT, lang);
        
        return au;
        
    }
    
    /**
     * Authentication uses the credentials passed in rather than the stored user, since
     * getBaseEnvelope is not called. The network code is prefixed with networkPrefix before
     * joining, so prefix "p", code "7" and user "u1" produce "u1@p7".
     */
    public SoapSerializationEnvelope buildAuthRequest(int request, String username, String networkCode, String password, String language, String networkPrefix) {

        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        SoapObject loginRequest = new SoapObject(namespace, methodName);
        
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(username, networkPrefix + networkCode, password, language);
        
        // Device and app version from Config are the only body properties of the authentication
        // call.
        loginRequest.addProperty("device", Config.getDevice());
        loginRequest.addProperty("version", Config.getVersion());
        
        envelope.setOutputSoapObject(loginRequest);
        
        Log.i("AUTH", envelope.toString());
        
        return envelope;
    }
    
    /**
     * For server methods that take no arguments: the body is an empty element named after the
     * method chosen by the request code, and the header comes from the stored user.
     */
    public SoapSerializationEnvelope buildCommonRequest(int request) {
    	
    	setRequestUrls(request);
    	
    	SoapSerializationEnvelope envelope = getBaseEnvelope();
    	
    	envelope.setOutputSoapObject(new SoapObject(namespace, methodName));
    	
    	return envelope;
    	
    }
    
    /**
     * Requires a logged-in user: if userLogic.get() returns null, the getter calls below throw a
     * NullPointerException. Unlike buildAuthRequest, the stored network code is used as it is,
     * with no prefix added.
     */
    private SoapSerializationEnvelope getBaseEnvelope() {

        UserLogic userLogic     = new UserLogic();
        User loggedUser         = userLogic.get();
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        
        envelope.headerOut = new Element[1];
        // Reads namespace inside buildAuthHeader, which is why every caller runs setRequestUrls
        // before this method.
        envelope.headerOut[0] = buildAuthHeader(loggedUser.getUsername(), loggedUser.getNetworkCode(), loggedUser.getPassword(), loggedUser.getLanguage());
        
        return envelope;
    	
    }
    
    /**
     * Produces the same envelope shape as buildCommonRequest, an empty body element for the code's
     * method with the stored user's header.
     */
    public SoapSerializationEnvelope buildTaskListRequest(int request) {
    	
        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        envelope.setOutputSoapObject(new SoapObject(namespace, methodName));
        
        return envelope;
        
    }
    
    /**
     * Identifies the task by its mobile task id sent as a decimal string plus its type.
     */
    public SoapSerializationEnvelope buildDownloadTaskRequest(int request, MobileTask task) {
    
        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject getTask = new SoapObject(namespace, methodName);
        getTask.addProperty("id", String.valueOf(task.getMobileTaskId()));
        getTask.addProperty("taskType", task.getType());
        // mapSize is always sent as "0".
        getTask.addProperty("mapSize", "0");
        
        envelope.setOutputSoapObject(getTask);
        
        return envelope;
        
    }
    
    /**
     * Builds a sendMobileMessage upload of one task's collected data. Fixed task properties and
     * optional position values come first, then one child per logged work field, GPS measurement,
     * sample plot and readable photo, in that order; mLastUpload is rebuilt from the work fields
     * along the way. The request code is fixed to UPLOAD_TASK here rather than passed in.
     */
    public SoapSerializationEnvelope buildUploadTaskRequest(MobileTask task, MobileTaskData taskData) {
        
        setRequestUrls(UPLOAD_TASK);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject sendMobileMessage = new SoapObject(namespace, methodName);
        
        SoapObject message = new SoapObject(namespace, "mobileMessage");
        message.addProperty("taskType", task.getType());
        message.addProperty("taskOriginId", String.valueOf(task.getMobileTaskId()));
        message.addProperty("taskName", task.getName());
        message.addProperty("mobileTaskCode", task.getCode());
        
        // lon is sent only together with lat and is not checked separately.
        if (taskData.getLat() != null) {
            message.addProperty("lat", taskData.getLat());
            message.addProperty("lon", taskData.getLon());
        }
        
        if (taskData.getAlt() != null) {
            message.addProperty("alt", taskData.getAlt());
        }
        
        if (taskData.getAccuracy() != null) {
            message.addProperty("accuracy", taskData.getAccuracy());
        }
        
        if (taskData.getDirection() != null) {
            message.addProperty("direction", taskData.getDirection());
        }
        
        // deviceTimestamp is the moment the envelope is built, not when the data was collected.
        message.addProperty("deviceTimestamp", new DateFormat().getTimestamp());
        message.addProperty("notice", taskData.getNotice());
        
        // Add log work fields to soap object
        MobileTaskWorkFieldLogic mobileWorkFieldLogic = new MobileTaskWorkFieldLogic();
        MobileTaskWorkField workField;
        
        // Entries are separated by ";" and each is "id,...,value"; there is no empty-string guard
        // here, so an empty field list yields one empty entry for which indexOf returns -1 and
        // substring throws.
        ArrayList<String> logWorkFields = new ArrayList<String>(Arrays.asList(taskData.getLogWorkFields().split(";")));
        
        // The summary starts with the build time, and each field then appends a newline and "name:
        // value".
        mLastUpload = TimeFormat.convertTimeStampWithTime(new DateFormat().getTimestamp());
        
        for (String logWorkField: logWorkFields) {
            
            // For each entry the id is the text before the first comma and the value the text
            // after the last comma, so "12,3,Done" gives id 12 and value "Done", while "7,abc"
            // gives id 7 and value "abc".
            mLastUpload += "\n";
        
            // Work field id
            Long workFieldId = Long.parseLong(logWorkField.substring(0, logWorkField.indexOf(",")));
            // Work field value
            String workFieldValue = logWorkField.substring(logWorkField.lastIndexOf(",") + 1);

            // Special handling for work sort
            if (workFieldId == 9999L) {
                
                // Id 9999 is not looked up as a work field; its value has the form "code:name",
                // and the code is resolved through the work sort table instead.
                MobileTaskWorkSortLogic workSortLogic = new MobileTaskWorkSortLogic();
                
                String[] historyRowParts = workFieldValue.split(":");

                // For value "A1:Sort", parts[0] "A1" is the sort code and parts[1] "Sort" is the
                // label sent as the field name.
                MobileTaskWorkSort workSort = workSortLogic.getByCode(historyRowParts[0]);

                SoapObject field = new SoapObject("", "logWorkField");
                field.addProperty("type", "menu");
                field.addProperty("valueType", "single");
                field.addProperty("code", "work_sort");
                field.addProperty("name", historyRowParts[1]);
                field.addProperty("required", "true");
                field.addProperty("value", historyRowParts[0]);
                // The option text comes from the looked-up work sort, so an unknown code makes
                // getByCode's result drive this call.
                field.addProperty("optionValue", workSort.getName());

                mLastUpload += historyRowParts[1] + ": " + workSort.getName();

                message.addSoapObject(field);
                
                // Skips the generic work-field handling below, which would otherwise look up id
                // 9999 as an ordinary field.
                continue;
                
            }
            
            // Set log work field
            workField = mobileWorkFieldLogic.get(workFieldId);
            
            // The field is looked up by id in local storage, and its stored type, value type, code
            // and required flag are copied into the message.
            Log.i("work field", workField.getName());

            SoapObject field = new SoapObject("", "logWorkField");
            field.addProperty("type", workField.getType());
            field.addProperty("valueType", workField.getValueType());
            field.addProperty("code", workField.getCode());
            
            if (workField.getCode().equals("state")) {
                
                // Status is always translated to current locale
                field.addProperty("name", mContext.getString(R.string.status));
                
            } else {

                field.addProperty("name", workField.getName());
                
            }
            
            // The summary line uses the stored field name even for "state", whose sent name is the
            // localized status text.
            field.addProperty("required", workField.getRequired());
            mLastUpload += workField.getName() + ": ";
            
            Log.i("work field type", workField.getType());
            
            // Menu entries carry both the option id and its text: in "12,3,Done" the text between
            // the first and last comma, "3", is sent as value and "Done" as optionValue.
            if (workField.getType().equals("menu")) {
                field.addProperty("value", logWorkField.substring(logWorkField.indexOf(",") + 1, logWorkField.lastIndexOf(",")));
                field.addProperty("optionValue", workFieldValue);
                Log.i("work field option value", workFieldValue);
            } else {
                // Non-menu fields send only the part after the last comma, so an input value
                // containing a comma loses everything before its last comma.
                field.addProperty("value", workFieldValue);
            }
                
            // For menu fields the summary shows the option text, not the option id.
            mLastUpload += workFieldValue;
            
            message.addSoapObject(field);
            
        }
        
        // Add measurements to soap object
        if (taskData.getGpsMeasurements().length() > 0) {
            
            // Entries reach this loop only when the string is non-empty, which avoids the single
            // empty entry that split would give for "".
            String[] currentRow ;
            // Each entry is "type,result,coordinates,endTimestamp", with coordinates "lon,lat lon,lat
            // ..."; an entry with fewer than four comma parts throws.
            ArrayList<String> gpsMeasurements = new ArrayList<String>(Arrays.asList(taskData.getGpsMeasurements().split(";")));
            
            for (String measurement: gpsMeasurements) {
    
                // The coordinates themselves contain commas, so this array is used only for the
                // first two parts and the last one.
                currentRow = measurement.split(",");
                
                SoapObject measurements = new SoapObject("", "gpsMeasurement");
                measurements.addProperty("type", currentRow[0]);
                measurements.addProperty("result", currentRow[1]);
                // Coordinates start after type, result and their two commas and end before the
                // last comma; for "line,ok,1,2 3,4,T" the start is 4 + 2 + 2 = 8, giving "1,2
                // 3,4".
                measurements.addProperty("coordinates", measurement.substring(currentRow[0].length() + currentRow[1].length() + 2, measurement.lastIndexOf(",")));
                // The last comma part is the end timestamp, "T" in that example, however many
                // commas the coordinates hold.
                measurements.addProperty("endTimestamp", currentRow[currentRow.length - 1]);
                
                message.addSoapObject(measurements);
                
            }
            
        }
        
        // Add sample plots to soap object
        MobileTaskSamplePlotLogic mobileTaskSamplePlotLogic = new MobileTaskSamplePlotLogic();
        // An otherwise empty plot with only the task data id set acts as the filter for listing
        // this upload's sample plots.
        MobileTaskSamplePlot mobileTaskSamplePlot = new MobileTaskSamplePlot();
        mobileTaskSamplePlot.setMobileTaskDataId(taskData.getId());
        
        List<MobileTaskSamplePlot> samplePlots = mobileTaskSamplePlotLogic.list(mobileTaskSamplePlot, null);
        
        if (samplePlots.size() > 0) {
            
            String[] treeRows;
            String[] currentTree;
            
            for (MobileTaskSamplePlot samplePlot: samplePlots) {
                
                SoapObject currentPlot = new SoapObject("", "samplePlot");
                currentPlot.addProperty("lat", samplePlot.getLat());
                currentPlot.addProperty("lon", samplePlot.getLon());
                
                currentPlot.addProperty("timestamp", samplePlot.getTimestamp());
                
                // Trees are separated by ";" and each is
                // "species,stemCount,meanDiameter,meanHeight,age"; a row with fewer than five
                // comma parts throws ArrayIndexOutOfBoundsException.
                treeRows = samplePlot.getTreeData().split(";");
                for (int i = 0; i < treeRows.length; i++) {
                    
                    currentTree = treeRows[i].split(",");
                    
                    SoapObject treeData = new SoapObject("", "treeData");
                    // Trees are numbered from 1 in the order they appear in the stored string.
                    treeData.addProperty("number", (i + 1));
                    treeData.addProperty("treeSpecieCode", currentTree[0]);
                    treeData.addProperty("stemCount", currentTree[1]);
                    treeData.addProperty("meanDiameter", currentTree[2]);
                    treeData.addProperty("meanHeight", currentTree[3]);
                    treeData.addProperty("age", currentTree[4]);

                    currentPlot.addSoapObject(treeData);
                    
                }
                
                message.addSoapObject(currentPlot);
                
            }
            
        }
        
        // Add file attachments to soap object
        if (taskData.getFileAttachments().length() > 0) {
            
            // Attachment names are stored without extension; each is read from
            // Config.EXTERNAL_PATH with ".jpg" appended.
            ArrayList<String> fileNames = new ArrayList<String>(Arrays.asList(taskData.getFileAttachments().split(";")));
            
            try {

            	// One try block covers every file, so the first failure ends the loop: attachments
            	// already added stay in the message, later ones are dropped, and the envelope is
            	// still returned.
            	ExternalStorageAccess fa = FileAccessFactory.getInstance();
            	
            	String part = null;
            	
            	for (String filename: fileNames) {

                	byte[] fileBytes = fa.open(Config.EXTERNAL_PATH + filename + ".jpg");
            		
            		// Base64.DEFAULT inserts line breaks into the encoded text, every 76
            		// characters.
            		part = Base64.encodeToString(fileBytes, Base64.DEFAULT);
            		
            		Log.d(TAG, part);
            		
                    SoapObject fileAttachment = new SoapObject("", "fileAttachment");
                    fileAttachment.addProperty("contentType", "image/jpg");
                    fileAttachment.addProperty("fileExtension", "jpg");
                    fileAttachment.addProperty("data", part);
                    
                    message.addSoapObject(fileAttachment);
                	
            	}
                
            } catch (Exception e) {
                
                // Errors are only logged, so the caller receives a normal envelope with fewer
                // attachments than names.
                Log.d(TAG, "Can't encode file to base64" + e.toString());
                
            }
            
        }
        
        // The message is wrapped in the method element only after all children are added.
        sendMobileMessage.addSoapObject(message);
        
        Log.i("send request", message.toString());
        
        envelope.setOutputSoapObject(sendMobileMessage);
        
        return envelope;
        
    }
    
    /**
     * Sends free text as a "notice" type message under the localized notice title. When a location
     * is given, latitude, longitude and altitude are sent as String.valueOf of their doubles; a
     * null location sends no position at all.
     */
    public SoapSerializationEnvelope buildUserMessageRequest(int request, String message, Location location) {
    
    	setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject sendMobileMessage = new SoapObject(namespace, methodName);
        
        SoapObject msg = new SoapObject(namespace, "mobileMessage");
        msg.addProperty("taskType", "notice");
        msg.addProperty("taskName", mContext.getText(R.string.notice));
        msg.addProperty("mobileTaskCode", "notice");
        msg.addProperty("deviceTimestamp", new DateFormat().getTimestamp());
        msg.addProperty("notice", message);
        
        if (location != null) {
        	msg.addProperty("lat", String.valueOf(location.getLatitude()));
        	msg.addProperty("lon", String.valueOf(location.getLongitude()));
        	msg.addProperty("alt", String.valueOf(location.getAltitude()));
        }
        
        sendMobileMessage.addSoapObject(msg);
        
        envelope.setOutputSoapObject(sendMobileMessage);
        
        return envelope;
    	
    }

    /**
     * Sends a start message for a task with a single "state" menu field whose option id is fixed
     * at "20". The map must hold a "status" entry whose text is "name:optionText", e.g.
     * "Status:Started" gives name "Status" and optionValue "Started"; a missing entry throws a
     * NullPointerException and text without a colon throws ArrayIndexOutOfBoundsException.
     */
    public SoapSerializationEnvelope buildStartTaskRequest(int request, MobileTask task, String latitude, String longitude, Map statusOption) {

        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject startTask = new SoapObject(namespace, methodName);
        
        SoapObject taskMessageObj = new SoapObject(namespace, "mobileMessage");
        taskMessageObj.addProperty("taskType", task.getType());
        taskMessageObj.addProperty("taskOriginId", String.valueOf(task.getMobileTaskId()));
        taskMessageObj.addProperty("taskName", task.getName());
        taskMessageObj.addProperty("mobileTaskCode", task.getCode());
        taskMessageObj.addProperty("deviceTimestamp", new DateFormat().getTimestamp());
        
        taskMessageObj.addProperty("lat", latitude);
        taskMessageObj.addProperty("lon", longitude);
        
        SoapObject statusWorkLog = new SoapObject("", "logWorkField");
        statusWorkLog.addProperty("type", "menu");
        statusWorkLog.addProperty("valueType", "single");
        statusWorkLog.addProperty("code", "state");
        statusWorkLog.addProperty("required", "true");
        // The option id is always "20" here whatever status text the map supplies.
        statusWorkLog.addProperty("value", "20");
        
        String[] statusObjectValues = statusOption.get("status").toString().split(":");
        statusWorkLog.addProperty("name", statusObjectValues[0]);
        statusWorkLog.addProperty("optionValue", statusObjectValues[1]);
        
        MobileTaskWorkField workFieldFilter = new MobileTaskWorkField();
        workFieldFilter.setMobileTaskId(task.getMobileTaskId());
        
        taskMessageObj.addSoapObject(statusWorkLog);
        
        startTask.addSoapObject(taskMessageObj);
        
        envelope.setOutputSoapObject(startTask);
        
        return envelope;
        
    }
    
    /**
     * The wrappers below each pass one fixed request code to buildCommonRequest and return an
     * argument-free envelope.
     */
    public SoapSerializationEnvelope buildDownloadTreeSpecieRequest() {
        return buildCommonRequest(SOAPRequestFactory.DOWNLOAD_TREE_SPECIES);
    }
    
    public SoapSerializationEnvelope buildGetWorkOrderListRequest() {
        return buildCommonRequest(SOAPRequestFactory.GET_WORK_ORDER_LIST);
    }
    
    /**
     * Despite the method name, the code used calls getOrganizationWorkSortList on the server.
     */
    public SoapSerializationEnvelope buildGetOrganizationWorkOrderListRequest() {
        return buildCommonRequest(SOAPRequestFactory.ORGANIZATION_WORK_SORT_LIST);
    }
    
    public SoapSerializationEnvelope buildGetStatusOptionsRequest() {
        return buildCommonRequest(SOAPRequestFactory.GET_STATUS_OPTIONS);
    }
    
    /**
     * The work order id is sent as a decimal string under "id".
     */
    public SoapSerializationEnvelope buildDownloadWorkOrderRequest(int request, int workOrderId) {
        
        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject getWorkOrder = new SoapObject(namespace, methodName);
        getWorkOrder.addProperty("id", String.valueOf(workOrderId));
        
        envelope.setOutputSoapObject(getWorkOrder);
        
        return envelope;
    }

    public SoapSerializationEnvelope buildStorageListRequest() {
        return buildCommonRequest(SOAPRequestFactory.STORAGE_LIST);
    }
    
    /**
     * The request code is fixed here, so the caller passes only the storage id, sent as a decimal
     * string.
     */
    public SoapSerializationEnvelope buildDownloadStorageRequest(int id) {
        
        setRequestUrls(SOAPRequestFactory.DOWNLOAD_STORAGE);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject getStorage = new SoapObject(namespace, methodName);
        getStorage.addProperty("id", String.valueOf(id));
        
        envelope.setOutputSoapObject(getStorage);
        
        return envelope;
    }

    public SoapSerializationEnvelope buildMaterialTypeListRequest() {
        return buildCommonRequest(SOAPRequestFactory.STORAGE_MATERIAL_TYPE_LIST);
    }
    
    public SoapSerializationEnvelope buildStorageDestinationListRequest() {
        return buildCommonRequest(SOAPRequestFactory.STORAGE_DESTINATION_LIST);
    }

    public SoapSerializationEnvelope buildProjectNameListRequest() {
        return buildCommonRequest(SOAPRequestFactory.PROJECT_NAME_LIST);
    }
    
    public SoapSerializationEnvelope buildHarvestingMethodListRequest() {
        return buildCommonRequest(SOAPRequestFactory.HARVESTING_METHOD_LIST);
    }
    
    /**
     * Sends a create_storage message for a locally created storage. Menu-type getters of
     * mobileStorage must return "optionId:optionText" text because setMenuWorkLog splits them on
     * ":". Harvesting method, moisture and kg are added only when non-null, and photos and
     * moisture measurements follow the work fields; moistureMeasurements must not be null.
     */
    public SoapSerializationEnvelope buildUploadNewStorageRequest(int request, MobileStorage mobileStorage, List<MoistureMeasurement> moistureMeasurements) {
        
        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject storageRequest = new SoapObject(namespace, methodName);
        
        SoapObject message = new SoapObject(namespace, "mobileMessage");
        
        // organizationId is always "1" in these create messages.
        message.addProperty("organizationId", "1");
        message.addProperty("mobileTaskCode", "create_storage");
        message.addProperty("taskName", mContext.getText(R.string.storage));
        message.addProperty("taskType", "create_storage");
        message.addProperty("deviceTimestamp", new DateFormat().getTimestamp());

        if (mobileStorage.getLat() != null) {
        
            message.addProperty("lat", mobileStorage.getLat());
            message.addProperty("lon", mobileStorage.getLon());
            
        }

        if (mobileStorage.getNotice() != null) {

            message.addProperty("notice", mobileStorage.getNotice());
            
        }
        
        // Project name
        MobileProjectLogic mobileProjectLogic = new MobileProjectLogic();
        // The storage's project name field holds the local project row id as a decimal string;
        // parsing anything else throws NumberFormatException.
        MobileProject mobileProject = mobileProjectLogic.get(Long.parseLong(mobileStorage.getProjectName()));
        // The project is sent as "projectId:name", so a project name containing ":" is cut at that
        // colon by setMenuWorkLog.
        message.addSoapObject(setMenuWorkLog("project_id", mContext.getText(R.string.projectName).toString(), mobileProject.getProjectId() + ":" + mobileProject.getName()));
        
        // Material type
        message.addSoapObject(setMenuWorkLog("material_type", mContext.getText(R.string.materialType).toString(), mobileStorage.getMaterialType()));
        
        // Status
        message.addSoapObject(setMenuWorkLog("status", mContext.getText(R.string.status).toString(), mobileStorage.getState()));
        
        // Covered
        message.addSoapObject(setMenuWorkLog("covered", mContext.getText(R.string.covered).toString(), mobileStorage.getCovered()));
        
        // Harvesting method
        if (mobileStorage.getHarvestingMethod() != null) {
            message.addSoapObject(setMenuWorkLog("harvesting_method", mContext.getText(R.string.harvestingMethod).toString(), mobileStorage.getHarvestingMethod()));
        }
        
        // Moisture
        if (mobileStorage.getMoisture() != null) {
            // Moisture is a free input value, unlike the menu fields around it.
            message.addSoapObject(setInputWorkLog("moisture", mContext.getText(R.string.moisture).toString(), mobileStorage.getMoisture()));
        }
        
        // Pile location
        message.addSoapObject(setMenuWorkLog("location_at_road", mContext.getText(R.string.pileLocationRoad).toString(), mobileStorage.getPileLocation()));
        
        // Road condition
        message.addSoapObject(setMenuWorkLog("storage_road_condition", mContext.getText(R.string.roadCondition).toString(), mobileStorage.getRoadCondition()));
        
        // Pile count
        message.addSoapObject(setInputWorkLog("pile_count", mContext.getText(R.string.pileCount).toString(), mobileStorage.getInitialPileCount()));
        
        // Loose m3
        message.addSoapObject(setInputWorkLog("estimate_lm3", mContext.getText(R.string.looseM3).toString(), mobileStorage.getRemainingLm3()));
        
        // Kg
        if (mobileStorage.getRemainingKg() != null) {
            message.addSoapObject(setInputWorkLog("kg", mContext.getText(R.string.kg).toString(), mobileStorage.getRemainingKg()));
        }
        
        // File attachments
        if (mobileStorage.getFileAttachments().length() > 0) {
            
            // Same attachment handling as the task upload: names without extension, ".jpg"
            // appended, and one failure stops the remaining files without failing the build.
            ArrayList<String> fileNames = new ArrayList<String>(Arrays.asList(mobileStorage.getFileAttachments().split(";")));
            
            try {

            	ExternalStorageAccess fa = FileAccessFactory.getInstance();
            	
            	String part = null;
            	
            	for (String filename: fileNames) {

                    byte[] fileBytes = fa.open(Config.EXTERNAL_PATH + filename + ".jpg");
            		
            		part = Base64.encodeToString(fileBytes, Base64.DEFAULT);
            		
                    SoapObject fileAttachment = new SoapObject("", "fileAttachment");
                    fileAttachment.addProperty("contentType", "image/jpg");
                    fileAttachment.addProperty("fileExtension", "jpg");
                    fileAttachment.addProperty("data", part);
                    
                    message.addSoapObject(fileAttachment);
                	
            	}
                
            } catch (Exception e) {
                
                Log.d(TAG, "Can't encode file to base64" + e.toString());
                
            }
            
        }
        
        // Measurements use source "newStorage", so their storageId is left out.
        if (moistureMeasurements.size() > 0) {
        
            for (MoistureMeasurement measurement: moistureMeasurements) {
                
                message.addSoapObject(setupMoistureMeasurementSoapObject("newStorage", measurement));
                
            }
            
        }

        storageRequest.addSoapObject(message);
        
        envelope.setOutputSoapObject(storageRequest);
        
        return envelope;
        
    }
    
    /**
     * Sends one stand-alone moisture measurement as its own message; source "measurement" keeps
     * its storageId in the payload.
     */
    public SoapSerializationEnvelope buildUploadMoistureMeasurementRequest(int request, MoistureMeasurement measurement) {
    
        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject measurementRequest = new SoapObject(namespace, methodName);
        
        SoapObject message = new SoapObject(namespace, "mobileMessage");
        
        message.addProperty("organizationId", "1");
        message.addProperty("mobileTaskCode", "moisture_measurement");
        message.addProperty("taskName", mContext.getText(R.string.moistureMeasurement));
        message.addProperty("taskType", "moisture_measurement");
        message.addProperty("deviceTimestamp", new DateFormat().getTimestamp());
        
        message.addSoapObject(setupMoistureMeasurementSoapObject("measurement", measurement));
        
        measurementRequest.addSoapObject(message);
        
        envelope.setOutputSoapObject(measurementRequest);
        
        return envelope;
    }
    
    /**
     * Builds one measurement child. Only source "newStorage" omits storageId, and deliveryNoteId
     * is sent only when present. endTimestamp is the build time, while measurementTime carries the
     * recorded time.
     */
    private SoapObject setupMoistureMeasurementSoapObject(String source, MoistureMeasurement measurement) {
        
        SoapObject moistureMeasurement = new SoapObject("", "moistureMeasurement");
        if (! source.equals("newStorage")) {
            moistureMeasurement.addProperty("storageId", measurement.getStorageId());
        }
        if (measurement.getDeliveryNoteId() != null) {
            moistureMeasurement.addProperty("deliveryNoteId", measurement.getDeliveryNoteId());
        }
        moistureMeasurement.addProperty("type", measurement.getType());
        moistureMeasurement.addProperty("moisture", measurement.getMoisture());
        moistureMeasurement.addProperty("temperature", measurement.getTemperature());
        moistureMeasurement.addProperty("measurementTime", measurement.getMeasurementTime());
        moistureMeasurement.addProperty("endTimestamp", new DateFormat().getTimestamp());
        
        return moistureMeasurement;
        
    }
    
    /**
     * Sends the start of a loading from a storage: the base loading properties, taskOriginId set
     * to the mobile storage id, the loading values and measurements, then a state field with
     * option id "20" and the localized started text.
     */
    public SoapSerializationEnvelope buildStorageLoadingStartedRequest(int request, StorageLoading storageLoading, List<MoistureMeasurement> measurements) {
        
        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject storageLoadingRequest = new SoapObject(namespace, methodName);
        
        SoapObject message = new SoapObject(namespace, "mobileMessage");

        addBaseLoadingInfo(message);
        
        // Links the message to the storage being loaded; the completed message instead references
        // the loading message itself.
        message.addProperty("taskOriginId", storageLoading.getMobileStorageId());
        message.addProperty("deviceTimestamp", new DateFormat().getTimestamp());
        
        addLoadingMeasurements(message, storageLoading, measurements);
        
        message.addSoapObject(setMenuWorkLog("state", mContext.getText(R.string.status).toString(), "20:" + mContext.getText(R.string.started)));
        
        storageLoadingRequest.addSoapObject(message);
        
        envelope.setOutputSoapObject(storageLoadingRequest);
        
        return envelope;
        
    }

    /**
     * Shared by loading-started and operational messages, so both carry the create_loading task
     * code and type.
     */
    private void addBaseLoadingInfo(SoapObject message) {
        
        message.addProperty("organizationId", "1");
        message.addProperty("mobileTaskCode", "create_loading");
        message.addProperty("taskName", mContext.getText(R.string.storageLoading));
        message.addProperty("taskType", "create_loading");
        
    }

    /**
     * Adds the destination, quantity, moisture and empty-storage fields and all moisture
     * measurements of one loading. The destination string is a name, one separator character and a
     * three-character short code at the end; a string under four characters makes substring throw.
     */
    private void addLoadingMeasurements(SoapObject message, StorageLoading storageLoading, List<MoistureMeasurement> measurements) {

        // Destination: the last three characters tell the destination type, the name precedes them
        String destinationString = storageLoading.getDestination();
        // The short code is compared with the localized terminal abbreviation; any other code is
        // treated as a reception.
        String destinationType = (destinationString.substring(destinationString.length() - 3, destinationString.length()).equals(mContext.getText(R.string.shortTerminal))) ?
                "terminal"
                :
                    "reception";
        // For "Mill X TRM" with "TRM" as the terminal abbreviation and destination id 5, this
        // gives "terminal5:Mill X", sent as value "terminal5" and optionValue "Mill X".
        String destination = destinationType + storageLoading.getDestinationId() + ":" + destinationString.substring(0, destinationString.length() - 4);
        message.addSoapObject(setMenuWorkLog("destination", mContext.getText(R.string.destination).toString(), destination));
        
        // Loose m3
        message.addSoapObject(setInputWorkLog("loose_m3", mContext.getText(R.string.looseM3).toString(), storageLoading.getLooseM3()));
        
        // Kg
        message.addSoapObject(setInputWorkLog("kg", mContext.getText(R.string.kg).toString(), storageLoading.getKg()));
        
        // Km
        message.addSoapObject(setInputWorkLog("km", mContext.getText(R.string.km).toString(), storageLoading.getKm()));
        
        // Moisture
        message.addSoapObject(setInputWorkLog("moisture", mContext.getText(R.string.moisture).toString(), storageLoading.getMoisture()));

        // Storage empty
        if (storageLoading.isStorageEmpty()) {
            // storage_empty is a menu field with option id "1" for yes and "0" for no, each with
            // its localized text.
            message.addSoapObject(setMenuWorkLog("storage_empty", mContext.getText(R.string.emptyStorage).toString(), "1:" + mContext.getText(R.string.yes)));
        } else {
            message.addSoapObject(setMenuWorkLog("storage_empty", mContext.getText(R.string.emptyStorage).toString(), "0:" + mContext.getText(R.string.no)));
        }
        
        // Moisture measurements
        for (MoistureMeasurement moistureMeasurement: measurements) {
            message.addSoapObject(setupMoistureMeasurementSoapObject("loading", moistureMeasurement));
        }

    }

    /**
     * Sends completion of a loading with option id "40" and the localized completed text.
     * referenceId ties it to the earlier loading message, and it has no taskOriginId. The base
     * properties are added inline here, with referenceId placed between taskName and taskType.
     */
    public SoapSerializationEnvelope buildStorageLoadingCompletedRequest(int request, StorageLoading storageLoading, List<MoistureMeasurement> measurements) {

        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject storageLoadingRequest = new SoapObject(namespace, methodName);
        
        SoapObject message = new SoapObject(namespace, "mobileMessage");

        message.addProperty("organizationId", "1");
        message.addProperty("mobileTaskCode", "create_loading");
        message.addProperty("taskName", mContext.getText(R.string.storageLoading));
        // getLoadingMessageId is expected to hold the server id of the loading-started message.
        message.addProperty("referenceId", storageLoading.getLoadingMessageId());
        message.addProperty("taskType", "create_loading");
        message.addProperty("deviceTimestamp", new DateFormat().getTimestamp());
        
        addLoadingMeasurements(message, storageLoading, measurements);
        
        message.addSoapObject(setMenuWorkLog("state", mContext.getText(R.string.status).toString(), "40:" + mContext.getText(R.string.completed)));
        
        storageLoadingRequest.addSoapObject(message);
        
        envelope.setOutputSoapObject(storageLoadingRequest);
        
        return envelope;
        
    }

    public SoapSerializationEnvelope buildSettingsRequest() {
        return buildCommonRequest(SOAPRequestFactory.GET_SETTINGS);
    }
    
    /**
     * Sends a status update for a loading using the create_loading base properties. referenceId is
     * added only when a loading message id is present, and position only when latitude is present.
     */
    public SoapSerializationEnvelope buildOperationalMessageRequest(int request, OperationalMessage operationalMessage) {
        
        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject operationalMessageRequest = new SoapObject(namespace, methodName);
        
        SoapObject message = new SoapObject(namespace, "mobileMessage");

        addBaseLoadingInfo(message);

        if (operationalMessage.getLoadingMessageId() != null) {
            message.addProperty("referenceId", operationalMessage.getLoadingMessageId());
        }
        
        // Uses the timestamp stored with the operational message rather than the build time.
        message.addProperty("deviceTimestamp", operationalMessage.getTimestamp());
        
        if (operationalMessage.getLat() != null) {
        
            message.addProperty("lat", operationalMessage.getLat());
            message.addProperty("lon", operationalMessage.getLon());
            
        }
        
        // The message text must be "optionId:optionText" because it is split on ":" for the state
        // field.
        message.addSoapObject(setMenuWorkLog("state", mContext.getText(R.string.status).toString(), operationalMessage.getMessage()));
        
        operationalMessageRequest.addSoapObject(message);
        
        envelope.setOutputSoapObject(operationalMessageRequest);
        
        return envelope;
    }
    
    /**
     * Sends a create_project message with code and name as input fields and state option "10" with
     * the localized open text.
     */
    public SoapSerializationEnvelope buildNewProjectRequest(int request, MobileProject mobileProject) {
    
        setRequestUrls(request);
        
        SoapSerializationEnvelope envelope = getBaseEnvelope();
        
        SoapObject projectRequest = new SoapObject(namespace, methodName);
        
        SoapObject message = new SoapObject(namespace, "mobileMessage");
        
        message.addProperty("organizationId", "1");
        message.addProperty("mobileTaskCode", "create_project");
        message.addProperty("taskName", mContext.getText(R.string.newProject));
        message.addProperty("taskType", "create_project");
        message.addProperty("deviceTimestamp", new DateFormat().getTimestamp());
        
        // The field names here are the literal words "code" and "name", not localized texts.
        message.addSoapObject(setInputWorkLog("project_code", "code", mobileProject.getCode()));
        message.addSoapObject(setInputWorkLog("project_name", "name", mobileProject.getName()));
        message.addSoapObject(setMenuWorkLog("state", mContext.getText(R.string.status).toString(), "10:" + mContext.getText(R.string.open)));
        
        projectRequest.addSoapObject(message);
        
        envelope.setOutputSoapObject(projectRequest);
        
        return envelope;
        
    }
    
    /**
     * Builds an input-type work field. Unlike task work fields, it carries no valueType or
     * required properties.
     */
    private SoapObject setInputWorkLog(String code, String name, String value) {
        
        SoapObject workLog = new SoapObject("", "logWorkField");
        
        workLog.addProperty("code", code);
        workLog.addProperty("name", name);
        workLog.addProperty("type", "input");
        workLog.addProperty("value", value);
        
        return workLog;
        
    }
    
    // Value is given as "optionId:optionText"
    private SoapObject setMenuWorkLog(String code, String name, String value) {
        
        SoapObject workLog = new SoapObject("", "logWorkField");
        
        workLog.addProperty("code", code);
        workLog.addProperty("name", name);
        workLog.addProperty("type", "menu");
        
        // Only the first two colon-separated parts are used: "20:Started" gives value "20" and
        // optionValue "Started", anything after a second colon is dropped, and a value with no
        // colon throws ArrayIndexOutOfBoundsException.
        String[] statusObjectValues = value.split(":");
        workLog.addProperty("value", statusObjectValues[0]);
        workLog.addProperty("optionValue", statusObjectValues[1]);
        
        return workLog;
        
    }
}
