package com.ixnora.soap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.DateFormat;
import com.ixnora.common.TimeFormat;
import com.ixnora.logic.MobileTaskPropertyLogic;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.model.ArchivedMobileTask;
import com.ixnora.model.MobileProject;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskProperty;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.R;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.util.EncodingUtils;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * This class parses webservice answers
 *
 */
public class SOAPResponseParser {
	
	private final static String TAG = SOAPResponseParser.class.getSimpleName();
	
	private String faultMessage;
	private Map<String, String> responseMessages;
	

	public SOAPResponseParser(){
		// Starts as "", so getFaultMessage never returns null. Only authParser and settingsParser
		// set it.
		faultMessage = "";
	}
	
	/**
	 * Parses available language options, service url, tracking url
	 * and the other settings from the auth response.
	 * 
	 * @param envelope
	 * @return
	 */
	public boolean authParser(SoapSerializationEnvelope envelope){
		try{
			// A new map is created on each call, so a fault leaves it empty rather than holding
			// the previous answer.
			responseMessages = new HashMap<String, String>();
			SoapObject auth = (SoapObject) envelope.getResponse();
			responseMessages.put("languages", auth.getPropertyAsString("languages"));
			responseMessages.put("serviceUrl", auth.getPropertyAsString("serviceUrl"));
			responseMessages.put("trackingUrl", auth.getPropertyAsString("trackingUrl"));
			responseMessages.put("storageManagement", auth.getPropertyAsString("storageManagement"));
			responseMessages.put("systemsOfMeasurements", auth.getPropertyAsString("systemsOfMeasurements"));
			responseMessages.put("mapProperties", auth.getPropertyAsString("mapProperties"));
			responseMessages.put("dataCollectionManagement", auth.getPropertyAsString("dataCollectionManagement"));
			return true;			
		} catch(SoapFault e){
			faultMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Parses user settings from response
	 * 
	 * @param envelope
	 * @param sp
	 * @return
	 */
	public User settingsParser(SoapSerializationEnvelope envelope, SharedPreferences sp){
		try{
			SoapObject userSettings = (SoapObject) envelope.getResponse();
			User u = new User();
		
			// Languages arrive as one comma-separated string.
			String[] languages = userSettings.getPropertyAsString("languages").split(",");
			u.setAvailableLanguages(languages);		
			u.setInstanceUrl(userSettings.getPropertyAsString("serviceUrl"));
			u.setTrackingUrl(userSettings.getPropertyAsString("trackingUrl"));		
			
			// These two flags go to SharedPreferences instead of the User.
			sp.edit().putBoolean("storageManagement", Boolean.parseBoolean(userSettings.getPropertyAsString("storageManagement"))).commit();
			u.setSystemsOfMeasurements(userSettings.getPropertyAsString("systemsOfMeasurements"));
			u.setMapProperties(userSettings.getPropertyAsString("mapProperties"));
			sp.edit().putBoolean("dataCollectionManagement", Boolean.parseBoolean(userSettings.getPropertyAsString("dataCollectionManagement"))).commit();
			
			return u;
		}catch(SoapFault e){
			faultMessage = e.getMessage();
			return null;
		}	
	}	
	
	/**
	 * @param SoapSerializationEnvelope
	 * @return ArrayList<MobileTask>
	 */
	public ArrayList<MobileTask> taskListParser(SoapSerializationEnvelope envelope){		
		ArrayList<MobileTask> taskList = new ArrayList<MobileTask>();
		ArrayList<SoapObject> responseList = getResponseList(envelope);
		SoapObject response;
		
		for(int i=0;i<responseList.size();i++){
			response = responseList.get(i);	
			MobileTask t = new MobileTask();
			// A non-numeric or missing id throws and aborts the whole list.
			t.setMobileTaskId(Integer.parseInt(response.getPropertyAsString("id")));
			t.setName(response.getPropertyAsString("name"));
			t.setCode(response.getPropertyAsString("code"));
			t.setType(response.getPropertyAsString("type"));
			t.setTimestamp(response.getPropertyAsString("timestamp"));
			
			try{
				// Only work orders carry a deadline; a missing or unparsable deadline leaves it
				// unset.
				if(t.getType().equals("work_order")){
					t.setDeadline(TimeFormat.convertTimeStamp(response.getPropertyAsString("deadline")));
				}
			} catch(Exception e){
				//leave null, unimportant exception
			}
			
			try{               
                t.setLat(response.getPropertyAsString("lat"));
                t.setLon(response.getPropertyAsString("lon"));
            } 
            catch(Exception e){
                //leave null for no lat/lon fields
            }

			// List entries are summaries only. taskParser sets downloaded to true once the full
			// task and its fields are stored.
			t.setTaskDownloaded(false);
			t.setStarted(false);
			taskList.add(t);
		}
		return taskList;	
	}
	
	/**
	 * Parser for SOAP response in cases where response might be
	 * either list or single item. Returns an arrayList either empty or
	 * with items.
	 * 
	 * @param envelope
	 * @return
	 */
	private ArrayList<SoapObject> getResponseList(SoapSerializationEnvelope envelope){
		ArrayList<SoapObject> responseArray = new ArrayList<SoapObject>();
		
		try{
			// A single result arrives as one SoapObject and several arrive as a Vector. The two
			// checks cover both cases, and at most one of them matches. Elements of the Vector are
			// assumed to be SoapObjects.
			if(envelope.getResponse() instanceof Vector<?>){
				Vector<SoapObject> response = (Vector<SoapObject>) envelope.getResponse();				
				responseArray.addAll(response);
			}
			if(envelope.getResponse() instanceof SoapObject){
				SoapObject object = (SoapObject) envelope.getResponse();
				responseArray.add(object);
			}
		} catch(SoapFault e){
			Log.e(TAG,"getResponseList parser SoapFault exception");
			e.printStackTrace();
		}	
		return responseArray;
	}
	
	/**
	 * Parser for general MobileTask objects. These represent
	 * both work orders & projects and have common base properties.
	 * Returns a single MobileTask item.
	 * 
	 * @param envelope
	 * @return MobileTask
	 */
	public MobileTask taskParser(SoapSerializationEnvelope envelope){
		try{
			MobileTask task = new MobileTask();
			
			SoapObject response = (SoapObject) envelope.getResponse();
			task.setMobileTaskId(Integer.parseInt(response.getPropertyAsString("id")));
			task.setCode(response.getPropertyAsString("code"));			
			task.setName(response.getPropertyAsString("name"));			
						
			task.setType(response.getPropertyAsString("type"));			
			task.setDescription(parseTaskDescription(response));
			// The timestamp is the local download time, whereas taskListParser keeps the server's
			// timestamp.
			task.setTimestamp(new DateFormat().getTimestamp());
			// Started is reset here first, so parseTaskProperties can later flip it to true on
			// stateCode 20. Moving this line after that call would lose the flag.
			task.setStarted(false);
			
			//extra values for work orders
			if(task.getType().equals("work_order")){
				task.setDeadline(TimeFormat.convertTimeStamp(response.getPropertyAsString("deadline")));
				task.setWorkFlowActive(Boolean.parseBoolean(response.getPropertyAsString("workFlowActive")));
			
			    try{               
	                task.setLat(response.getPropertyAsString("lat"));
	                task.setLon(response.getPropertyAsString("lon"));
	            } 
	            catch(Exception e){
	                //leave null for no lat/lon fields
	            }
	            
	            try{
	                task.setKml(response.getPropertyAsString("mapData"));
	            } catch(Exception e){
	                //map data is optional
	            }
	            
				// This call writes the properties to the local DB as a side effect and may mark
				// the task started. It requires an "optionalProperties" child on every work order.
				parseTaskProperties(response, task);
								
				if(response.hasProperty("mainWorkSort")){
					task.setMainWorkSort(getMainWorkSort(response, task));
				}
				if(response.hasProperty("workSorts")){
					task.setWorkSortList(parseWorkSorts(response, task));
				}
			}
			
			// Work fields are stored for both projects and work orders. The task counts as
			// downloaded, and is returned, only if every new field was inserted; otherwise null is
			// returned.
			if(parseWorkFields(response, task)){
				task.setTaskDownloaded(true);
				return task;
			}
			return null;
		} catch(SoapFault e){
			return null;
		}
	}
	
	/**
	 * Parses and returns the main work sort, or null if
	 * parsing it fails.
	 * 
	 * @param response
	 * @param task
	 * @return MobileTaskWorkSort
	 */
	private MobileTaskWorkSort getMainWorkSort(SoapObject response, MobileTask task){
		SoapObject mainWorkSort = (SoapObject) response.getProperty("mainWorkSort");
		MobileTaskWorkSort workSort = new MobileTaskWorkSort();
		
		try{
			workSort.setMobileTaskId(task.getMobileTaskId());
			workSort.setOrganizationWorkSort(false);
			
			workSort.setCode(mainWorkSort.getPropertyAsString("code"));
			workSort.setName(mainWorkSort.getPropertyAsString("name"));
			workSort.setTimeStamp(new DateFormat().getTimestamp());
			
			if(mainWorkSort.hasProperty("logWorkFields")){
				// getLogWorkFieldsForWorkSort returns the same object with its fields attached, so
				// reassigning keeps all values set above.
				workSort = getLogWorkFieldsForWorkSort(mainWorkSort, workSort);
			}
			
		} catch(Exception e){
			e.printStackTrace();
			workSort = null;
		}		
		return workSort;
	}
	
	/**
	 * Parses each work sort associated with task and returns
	 * them as a list.
	 * 
	 * @param response
	 * @param task
	 * @return
	 */
	private List<MobileTaskWorkSort> parseWorkSorts(SoapObject response, MobileTask task){
		SoapObject workSorts = (SoapObject) response.getProperty("workSorts");
		List<MobileTaskWorkSort> workSortList = new ArrayList<MobileTaskWorkSort>();
		
		for(int i=0; i<workSorts.getPropertyCount(); i++){
			SoapObject workSortObj = (SoapObject) workSorts.getProperty(i);
			MobileTaskWorkSort workSort = new MobileTaskWorkSort();
			
			workSort.setMobileTaskId(task.getMobileTaskId());
			workSort.setOrganizationWorkSort(false);
			workSort.setMainWorkSort(false);
			
			workSort.setCode(workSortObj.getPropertyAsString("code"));
			workSort.setName(workSortObj.getPropertyAsString("name"));					
			if(workSortObj.hasProperty("logWorkFields")){
				workSort = getLogWorkFieldsForWorkSort(workSortObj, workSort);
			}
			
			workSort.setTimeStamp(new DateFormat().getTimestamp());
			workSortList.add(workSort);	
		}		
		return workSortList;
	}
	
	/**
	 * Parses the logWorkFields in a single work order.
	 * Includes attributes shared by all projects and work orders.
	 * 
	 * @param task
	 * @param response
	 * @return
	 */
	private boolean parseWorkFields(SoapObject response, MobileTask task){
		try{
			for(int i=0;i<response.getPropertyCount();i++){
				if(response.getProperty(i) instanceof SoapObject){
					SoapObject logWorkFields = (SoapObject) response.getProperty(i);				
					PropertyInfo pi = new PropertyInfo();
					response.getPropertyInfo(i, pi);
					
					MobileTaskWorkField wField = new MobileTaskWorkField();
					
					// Only direct children named "logWorkField" are treated as work fields; other
					// complex children are ignored.
					if(pi.getName().equals("logWorkField")){
						wField.setMobileTaskId(task.getMobileTaskId());
						wField.setType(logWorkFields.getPropertyAsString("type"));
						wField.setValueType(logWorkFields.getPropertyAsString("valueType"));
						wField.setCode(logWorkFields.getPropertyAsString("code"));
						wField.setName(logWorkFields.getPropertyAsString("name"));
						wField.setRequired(logWorkFields.getPropertyAsString("required"));
						
						if(wField.getType().equals("menu")){
							wField.setOptions(logWorkFields.getPropertyAsString("options"));
						}
						
						try{
							//optional in most cases
							wField.setTag(logWorkFields.getPropertyAsString("tag"));
						} catch(Exception e){
							/* Field is optional in most cases, so catch exception and proceed without exception */
						}				
						
						MobileTaskWorkFieldLogic workFieldLogic = new MobileTaskWorkFieldLogic();
						// The full local work field table is loaded for each field and checked for
						// an existing entry with the same task id and code. Such duplicates are
						// skipped and count as success.
						if(!hasWorkFieldDuplicates(wField, workFieldLogic.list(null, null))){
							if(!workFieldLogic.insert(wField).isSucceeded()){
								return false;
							}	
						}						
					}				
				}
			}
			return true;		
		} catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Checks if there already is a workfield in system database with
	 * the same taskId and code. If empty local DB is provided, returns
	 * false anyway.
	 * 
	 * @param workField
	 * @param localWorkFields
	 * @return
	 */
	private boolean hasWorkFieldDuplicates(MobileTaskWorkField workField, List<MobileTaskWorkField> localWorkFields){
		for(MobileTaskWorkField wf : localWorkFields){
			// Entries where either task id is null are never counted as duplicates.
			if(workField.getMobileTaskId() != null && wf.getMobileTaskId() != null){
				if(workField.getMobileTaskId().equals(wf.getMobileTaskId()) && 
						workField.getCode().equals(wf.getCode())){
					Log.d("work field exists", "do not insert");
					return true;
				}					
			}
		}
		return false;
	}
	
	/**
	 * Parses any optional work field properties and inserts them
	 * in the local DB.
	 * If the parser encounters a state property with value 20 (started),
	 * it sets the taskStarted status. 
	 * 
	 * @param response
	 * @param task
	 * @return
	 */
	private boolean parseTaskProperties(SoapObject response, MobileTask task){
		SoapObject properties = (SoapObject) response.getProperty("optionalProperties");
		
		MobileTaskPropertyLogic logic = new MobileTaskPropertyLogic();
		
		for(int i=0; i<properties.getPropertyCount(); i++){
			SoapObject prop = (SoapObject) properties.getProperty(i);
			MobileTaskProperty property = new MobileTaskProperty();
			
			property.setMobileTaskId(task.getMobileTaskId());
			try{
				property.setKey(prop.getPropertyAsString("key"));
				property.setValue(prop.getPropertyAsString("value"));				
				// stateCode 20 marks the task as started.
				if(property.getKey().equals("stateCode") && property.getValue().equals("20")){
					task.setStarted(true);
				}
			} catch(Exception e){
				//key and value are optional
			}			
			// The property is inserted even when key or value was missing. The first failed insert
			// stops the loop, and properties inserted before it stay in the DB.
			if(!logic.insert(property).isSucceeded()){
				return false;			
			}
		}		
		return true;		
	}
	
	/**
	 * Parses description string attribute from any MobileTask
	 * and formats it for the UI to be displayed nicely.
	 * 
	 * @param resp
	 * @return
	 */
	private String parseTaskDescription(SoapObject resp){
		StringBuilder descriptions = new StringBuilder();
		try{
			// Splits on runs of braces and drops empty pieces. For example, "{a}{b}" splits into
			// "", "a", "b" and becomes "a;b;". A missing description gives "".
			String[] descriptionSplit = resp.getPropertyAsString("description").split("[{}]+");
			for(String s : descriptionSplit){
				if(!s.equals("")){
					descriptions.append(s).append(";");
				}
			}
		} catch(Exception e){
			//if empty append empty string
		}
		return descriptions.toString();
	}
	
	/**
	 * Returns a work field to be used as workflow status option, in
	 * the end of the workflow process. Its options are built from the
	 * state codes and names found in the response.
	 * 
	 * @param envelope
	 * @return
	 */
	public MobileTaskWorkField getStatusOptions(SoapSerializationEnvelope envelope){		
		ArrayList<SoapObject> responseList = getResponseList(envelope);
		
		MobileTaskWorkField workField = new MobileTaskWorkField();
		workField.setCode("state");
		workField.setType("menu");
		workField.setValueType("single");
		workField.setRequired("true");
		
		String onGoingCode = "";
		String onGoingName = "";
		String terminatedCode = "";
		String terminatedName = "";
		
		try{
			for(int i=0; i < responseList.size(); i++){
				SoapObject response = responseList.get(i);
				// Only code "40" is the ongoing state. Every other code overwrites the terminated
				// slot, so the last non-40 entry in the list wins.
				if(response.getPropertyAsString("code").equals("40")){
					onGoingCode = response.getPropertyAsString("code");
					onGoingName = response.getPropertyAsString("name");
				} else {
					terminatedCode = response.getPropertyAsString("code");
					terminatedName = response.getPropertyAsString("name");
				}
			}
			// Format is "code:name,code:name" with the ongoing state first. For example, with
			// codes 40 and 50 this gives "40:<name>,50:<name>". With an empty response it gives
			// ":,:".
			String options = onGoingCode + ":" + onGoingName + "," + terminatedCode + ":" + terminatedName;
			workField.setOptions(options);		
		} catch(Exception e){
			e.printStackTrace();
		}
		
		Log.d("work field", workField.getOptions());
		return workField;
	}
	

	/**
	 * Parser for organization work sorts, including their
	 * work fields.
	 * 
	 * @param envelope response
	 * @return list containing work sorts
	 */
	public ArrayList<MobileTaskWorkSort> organizationWorkSortListParser(SoapSerializationEnvelope envelope){
		ArrayList<MobileTaskWorkSort> workSortList = new ArrayList<MobileTaskWorkSort>();
		ArrayList<SoapObject> responseList = getResponseList(envelope);
		
		try{
			for(int i=0;i<responseList.size();i++){
				SoapObject response = responseList.get(i);				
				MobileTaskWorkSort workSort = new MobileTaskWorkSort();
				
				workSort.setCode(response.getPropertyAsString("code"));				
				workSort.setName(response.getPropertyAsString("name"));
				workSort.setTimeStamp(new DateFormat().getTimestamp());			
				// Organization work sorts have no task id.
				workSort.setOrganizationWorkSort(true);
				Log.d("organization work sort", workSort.getName());
				
				//has work fields
				if(response.hasProperty("logWorkFields")){
					workSort = getLogWorkFieldsForWorkSort(response, workSort);
				}
				workSortList.add(workSort);
			}		
		} catch(Exception e){
			e.printStackTrace();
			Log.e(TAG,e.getMessage());
		}		
		return workSortList;
	}
	
	/**
	 * Parses the logWorkFields of a single work sort and sets them
	 * to the given work sort, which is returned.
	 * Sets the workSortCode of these fields to correspond to
	 * the work sort they come from.
	 * 
	 * @param resp
	 * @return
	 */
	private MobileTaskWorkSort getLogWorkFieldsForWorkSort(SoapObject resp, MobileTaskWorkSort workSort){
		SoapObject logWorkFields = (SoapObject) resp.getProperty("logWorkFields");
		ArrayList<MobileTaskWorkField> workFields = new ArrayList<MobileTaskWorkField>();
		
		for(int j=0; j < logWorkFields.getPropertyCount(); j++){
			SoapObject logWorkField = (SoapObject) logWorkFields.getProperty(j);
			MobileTaskWorkField workField = new MobileTaskWorkField();
			
			if(workSort.getMobileTaskId() != null){
				workField.setMobileTaskId(workSort.getMobileTaskId());
			}
			// The field's workSortCode is copied from the work sort, so callers must set the work
			// sort's code before calling this. Fields get a task id only when the work sort
			// already has one, so organization work sorts yield fields with a null task id.
			workField.setWorkSortCode(workSort.getCode());
			workField.setCode(logWorkField.getPropertyAsString("code"));
			workField.setName(logWorkField.getPropertyAsString("name"));				
			workField.setType(logWorkField.getPropertyAsString("type"));
			workField.setValueType(logWorkField.getPropertyAsString("valueType"));
			workField.setRequired(logWorkField.getPropertyAsString("required"));
			
			if(workField.getType().equals("menu")){
				workField.setOptions(logWorkField.getPropertyAsString("options"));
			}				
			workFields.add(workField);				
		}
		workSort.setWorkFields(workFields);
		return workSort;		
	}
	
	/**
	 * Parse update timestamp answer from webservice.
	 * @param envelope
	 * @return
	 */
	public String uploadTimestampParser(SoapSerializationEnvelope envelope){
		try{
			SoapObject response = (SoapObject) envelope.getResponse();					
			// Returns null both on a fault and when the service reports no success.
			if(Boolean.parseBoolean(response.getPropertyAsString("succeeded"))){
				return response.getPropertyAsString("timestamp");
			}		
			return null;	
		} catch(SoapFault e){
			return null;
		}	
	}
	
	/**
	 * Parser for webservice call, that returns answer as an 
	 * answer containing an objectId.
	 * 
	 * @param envelope
	 * @return
	 */
	public String objectIdAnswerParser(SoapSerializationEnvelope envelope){
		try{
			SoapObject response = (SoapObject) envelope.getResponse();					
			// Returns null both on a fault and when the service reports no success.
			if(Boolean.parseBoolean(response.getPropertyAsString("succeeded"))){
				return response.getPrimitivePropertyAsString("objectId");
			}		
			return null;	
		} catch(SoapFault e){
			return null;
		}	
	}
	
	/**
	 * Message answer succeeded parser.
	 * True for success
	 * @param envelope
	 * @return
	 */
	public boolean messageAnswerParser(SoapSerializationEnvelope envelope){
		try{
			SoapObject response = (SoapObject) envelope.getResponse();					
			// False both on a fault and on any value other than "true".
			return Boolean.parseBoolean(response.getPropertyAsString("succeeded"));			
		} catch(SoapFault e){
			return false;
		}	
	}
	
	/**
	 * Parse work order started timestamp returned by
	 * corresponding method, in case the update was succesful.
	 * 
	 * @param envelope
	 * @return
	 */
	public String startedTimestampParser(SoapSerializationEnvelope envelope){
		try{
			SoapObject response = (SoapObject) envelope.getResponse();					
			// Returns null both on a fault and when the service reports no success.
			if(Boolean.parseBoolean(response.getPropertyAsString("succeeded"))){
				return response.getPropertyAsString("timestamp");
			}		
			return null;	
		} catch(SoapFault e){
			return null;
		}	
	}	
	
	/**
	 * Parser for treeType options. Writes the data in a local
	 * file.
	 * 
	 * @param envelope
	 */
	public void treeTypesParser(SoapSerializationEnvelope envelope, Context context){
		try{
			ArrayList<SoapObject> responseList = getResponseList(envelope);
			ArrayList<String> treeTypes = parseNameCodeFromList(responseList);		
			AndroidUtils.writeStringArrayToFile(treeTypes, "tree_types", context);
		} catch(NullPointerException e){
			Log.e(TAG,"NullPointerException in treeTypeParser");
		}		
	}
	
	public void harvestingMethodParser(SoapSerializationEnvelope response, Context context){
		ArrayList<SoapObject> responseList = getResponseList(response);
		ArrayList<String> harvestingMethodList = parseNameCodeFromList(responseList);		
		AndroidUtils.writeStringArrayToFile(harvestingMethodList, "harvesting_method_list", context);
	}
	
	public void materialTypeParser(SoapSerializationEnvelope response, Context context){
		ArrayList<SoapObject> responseList = getResponseList(response);
		ArrayList<String> materialTypeList = parseNameCodeFromList(responseList);
		AndroidUtils.writeStringArrayToFile(materialTypeList, "material_type_list", context);
	}		
	
	public List<MobileStorage> storageListParser(SoapSerializationEnvelope response){
		List<MobileStorage> storageList = new ArrayList<MobileStorage>();
		ArrayList<SoapObject> responseList = getResponseList(response);
		
		for(SoapObject storageFound : responseList){
			storageList.add(parseStorageBaseFields(storageFound));
		}		
		return storageList;
	}
	
	private MobileStorage parseStorageBaseFields(SoapObject storageFound){
		MobileStorage storage = new MobileStorage();
		// id, projectName, projectNumber, code, storageIdentifier, the remaining amounts, mwh,
		// state, priority and timestamp are required. A missing one throws out of this method, and
		// a non-numeric id throws NumberFormatException. The wrapped fields are optional and stay
		// unset when absent.
		storage.setMobileStorageId(Integer.parseInt(storageFound.getPropertyAsString("id")));
		storage.setProjectName(storageFound.getPropertyAsString("projectName"));
		storage.setProjectNumber(storageFound.getPropertyAsString("projectNumber"));
		storage.setCode(storageFound.getPropertyAsString("code"));
		storage.setStorageIdentifier(storageFound.getPropertyAsString("storageIdentifier"));				      	                    
        try{
        	storage.setMaterialType(storageFound.getPropertyAsString("materialType"));
        } catch(RuntimeException e){
        	//materialtype optional
        }
        storage.setRemainingM3(storageFound.getPropertyAsString("remainingM3"));
        storage.setRemainingLm3(storageFound.getPropertyAsString("remainingIm3"));
        storage.setRemainingKg(storageFound.getPropertyAsString("remainingKg"));
        storage.setMwh(storageFound.getPropertyAsString("mwh"));
        try{
        	storage.setMoisture(storageFound.getPropertyAsString("moisture"));
        } catch(RuntimeException e){
        	//moisture optional
        }
        try{
        	storage.setRoadCondition(storageFound.getPropertyAsString("roadCondition"));
        } catch(RuntimeException e){
        	//road condition optional
        } 
        storage.setState(storageFound.getPropertyAsString("state"));
        storage.setPriority(storageFound.getPropertyAsString("priority"));
        try{
        	storage.setPropertyOwner(storageFound.getPropertyAsString("propertyOwner"));
        } catch(RuntimeException e){
        	//property owner optional
        }
        try{
        	storage.setLat(storageFound.getPropertyAsString("lat"));
        	storage.setLon(storageFound.getPropertyAsString("lon"));
        } catch(RuntimeException e){
        	//longitude & latitude optional
        }
        storage.setTimestamp(storageFound.getPropertyAsString("timestamp"));	
        		
		return storage;
	}
	
	public MobileStorage storageParser(SoapSerializationEnvelope response){
		// On a fault an empty MobileStorage is returned, not null.
		MobileStorage storageItem = new MobileStorage();
		try{
			SoapObject storage = (SoapObject) response.getResponse();
			storageItem = parseStorageBaseFields(storage);	
			
            try{
            	storageItem.setKml(storage.getPropertyAsString("mapData"));
            } catch(RuntimeException e){
            	//KML is optional property
            }				
				
		} catch(SoapFault e){
			Log.e(TAG, "SoapFault in storageListParser");
		}
		return storageItem;
	}
	
	
	/**
	 * Parser for destination options. Writes the data in a local file.
	 * 
	 * @param envelope
	 */
	public void destinationParser(SoapSerializationEnvelope envelope, Context context){
		ArrayList<SoapObject> responseList = getResponseList(envelope);
		ArrayList<String> destinations = new ArrayList<String>();
		
		// getResponseList always returns a list, so an empty answer writes an empty file.
		if(responseList != null){
			for(SoapObject resp : responseList){
				StringBuilder format = new StringBuilder();
				// Each line is "id;name <label>\n". Type "reception_site" gets the reception site
				// label, and any other type gets the terminal label.
				format.append(resp.getPropertyAsString("id")).append(";");
				format.append(resp.getPropertyAsString("name"));					
				
				String type = resp.getPropertyAsString("type");
				if(type.equals("reception_site")){
					format.append(" ").append(context.getText(R.string.shortReceptionSite)).append("\n");
				} else {
					format.append(" ").append(context.getText(R.string.shortTerminal)).append("\n");
				}
				destinations.add(format.toString());
			}		
			AndroidUtils.writeStringArrayToFile(destinations, "destination_list", context);
		}
	}
	
	/**
	 * Parser for projectName list. 
	 * 
	 * @param SoapSerializationEnvelope
	 * @param Context
	 * @return ArrayList<MobileProject>
	 */
	public ArrayList<MobileProject> projectNameParser(SoapSerializationEnvelope resp, Context c){
		ArrayList<SoapObject> responseList;
		ArrayList<MobileProject> projectNameInfo = new ArrayList<MobileProject>();
		
		try{
			responseList = getResponseList(resp);
		
			for(SoapObject response : responseList){
				MobileProject project = new MobileProject();
				
				// The project id is kept as a string, unlike task ids.
				project.setProjectId(response.getPropertyAsString("id"));
				project.setName(response.getPropertyAsString("name"));
				project.setCode(response.getPropertyAsString("code"));
				project.setNumber(response.getPropertyAsString("number"));
				
				projectNameInfo.add(project);				
			}			
		} catch (ClassCastException e){
			Log.e(TAG,"ClassCast exception in projects name parser");
		}		
		return projectNameInfo;		
	}
	
	/**
	 * Parser for a list of archived work orders.
	 * 
	 * @param envelope
	 * @param c
	 * @return workOrderList
	 */
	public ArrayList<ArchivedMobileTask> getWorkOrderListParser(SoapSerializationEnvelope envelope, Context c){
		ArrayList<ArchivedMobileTask> workOrderList = new ArrayList<ArchivedMobileTask>();		
		ArrayList<SoapObject> responseList = getResponseList(envelope);
		
		for(SoapObject response : responseList){
			ArchivedMobileTask workOrder = new ArchivedMobileTask();
			workOrder.setArchivedMobileTaskId(Integer.parseInt(response.getPropertyAsString("id")));
			workOrder.setCode(response.getPropertyAsString("code"));
			workOrder.setName(response.getPropertyAsString("name"));					
							
			try{
				// A missing state or work sort becomes "", so later reads never get null.
				workOrder.setState(response.getPropertyAsString("state"));
			} catch(RuntimeException e){
				//not every work order has a state
				workOrder.setState("");
			}
			try{
				workOrder.setWorkSort(response.getPropertyAsString("workSort"));
			} catch(RuntimeException e){
				//not every work order has a work sort
				workOrder.setWorkSort("");
			}
			
			// The deadline is required; a missing one throws out of the parser.
			workOrder.setDeadLine(TimeFormat.convertTimeStampWithoutTimezone(response.getPropertyAsString("deadline")));
			
			try{
				workOrder.setStartDate(TimeFormat.convertTimeStampWithoutTimezone(response.getPropertyAsString("startDate")));
			} catch(RuntimeException e){
				//not every work order has a starting date
				workOrder.setStartDate(c.getText(R.string.completed).toString());
			}						
			
			if((new UserLogic()).get().getLanguage().equals("ru")){
	     		 byte b1[] = workOrder.getState().getBytes();
	     		 String s1 = EncodingUtils.getString(b1, 0, workOrder.getState().length(), "UTF-8");
	     		 
	             String string_old = c.getString(R.string.completed);
	             byte b[] = string_old.getBytes();
	             String s = EncodingUtils.getString(b, 0, string_old.length(), "UTF-8");  		 

			} else {
	     		 String s1 = workOrder.getState();
	     		 String s = c.getString(R.string.completed);
			}
			workOrderList.add(workOrder);
		}
		return workOrderList;
	}

	/**
	 * Parser for single work order.
	 * 
	 * @param resp
	 * @return
	 */
	public ArchivedMobileTask workOrderParser(SoapSerializationEnvelope resp, Context context){
		ArrayList<String> workLogItems = new ArrayList<String>();
		
		try{
			ArchivedMobileTask workOrder = new ArchivedMobileTask();
			SoapObject response = (SoapObject) resp.getResponse();
			
			for(int i=0;i<response.getPropertyCount();i++){
                PropertyInfo pi = new PropertyInfo();
                response.getPropertyInfo(i, pi);
 
				workOrder.setArchivedMobileTaskId(Integer.parseInt(response.getPropertyAsString("id")));
				workOrder.setCode(response.getPropertyAsString("code"));
				workOrder.setName(response.getPropertyAsString("name"));					
				workOrder.setState(response.getPropertyAsString("state"));
				workOrder.setWorkSort(response.getPropertyAsString("workSort"));	
				if(response.hasProperty("mapData")){
				    workOrder.setKml(response.getPropertyAsString("mapData"));
				}
		        try{
		            workOrder.setLongitude(response.getPropertyAsString("lon"));
	                workOrder.setLatitude(response.getPropertyAsString("lat"));                
	            } 
	            catch(RuntimeException e){
	                Log.i(TAG,"No geographical information");
	            }
		        
				workOrder.setDeadLine(TimeFormat.convertTimeStampWithoutTimezone(response.getPropertyAsString("deadline")));
				try{
					workOrder.setStartDate(TimeFormat.convertTimeStampWithoutTimezone(response.getPropertyAsString("startDate")));					
				} catch(RuntimeException e){
					Log.i(TAG,"No startDate available");
					// A missing start date is replaced by the localized "completed" text.
					workOrder.setStartDate(context.getText(R.string.completed).toString());
				}			
				
				// Only complex children named "workLogItems" are expanded; each item becomes one
				// formatted string.
				if(response.getProperty(i) instanceof SoapObject && pi.name.equals("workLogItems")){
					SoapObject workLogItemsObject = (SoapObject) response.getProperty(i);
					ArrayList<SoapObject> workLogItemList = getWorkLogItemList(workLogItemsObject);
					
					for(int j=0;j<workLogItemList.size();j++){
						StringBuilder workLogItemString = new StringBuilder();
						
						//format the date
						workLogItemString.append(context.getText(R.string.date)).append(": ").append(TimeFormat.convertTimeStampWithoutTimezone(workLogItemList.get(j).getPropertyAsString("timestamp"))).append(";");
 
						workLogItemString.append(getWorkLogItemContents(workLogItemList.get(j), context));
						
						try{
							String notice = workLogItemList.get(j).getPropertyAsString("notice");
							// A notice equal to "anyType{}" is treated as absent.
							if(!notice.equals("anyType{}")){
							    workLogItemString.append(context.getText(R.string.notice)).append(": ").append(notice).append("\n\n");
							}								
						} catch(RuntimeException e){
							Log.i(TAG,"No notice available");
						}						
						try{
							//format latitude & longitude
							String lat = workLogItemList.get(j).getPropertyAsString("lat");
							String lon = workLogItemList.get(j).getPropertyAsString("lon");
							workLogItemString.append(context.getText(R.string.lat)).append(": ").append(lat).append("\n\n");
							workLogItemString.append(context.getText(R.string.lon)).append(": ").append(lon);
						} catch(RuntimeException e){
							Log.i(TAG, "No geographical information");
						}
						workLogItems.add(j, workLogItemString.toString());
					}						
				}			
			}			
			workOrder.setWorkLogItems(workLogItems);	
			return workOrder;			
		} catch(SoapFault e){
			Log.e(TAG, "SoapFault in workOrderParser");
			return null;
		}		
	}	
	
	/**
	 * Parses samplePlot data from workOrder WorkLogItem.
	 * 
	 * @param samplePlot
	 * @return parsedSamplePlots (ArrayList<MobileTaskSamplePlot>)
	 */
	private ArrayList<MobileTaskSamplePlot> parseSamplePlots(SoapObject samplePlot, Context context){
		ArrayList<MobileTaskSamplePlot> parsedSamplePlots = new ArrayList<MobileTaskSamplePlot>();
		// Always returns exactly one plot per samplePlots node; all its treeData children are
		// joined into that plot's text.
		MobileTaskSamplePlot plot = new MobileTaskSamplePlot();
		
		try{
			plot.setLat(samplePlot.getPropertyAsString("lat"));
			plot.setLon(samplePlot.getPropertyAsString("lon"));			
		} catch(RuntimeException e){
			Log.i(TAG,"No geographical info in sample plot");
		}
		StringBuilder sb = new StringBuilder();
		
		try{
			for(int i=0;i<samplePlot.getPropertyCount();i++){
	            PropertyInfo pi = new PropertyInfo();
	            samplePlot.getPropertyInfo(i, pi);            
	            
	            if(samplePlot.getProperty(i) instanceof SoapObject && pi.getName().equals("treeData")){
	            	String soapString = parseTreeData(context, (SoapObject) samplePlot.getProperty(i));
	            	sb.append(soapString);
	            }					
			}
		} catch(NullPointerException e){
			Log.i(TAG,"Null in treeData parser");
		} catch(RuntimeException e){
			Log.i(TAG,"No field in treeData parser");
		}				
		plot.setTreeData(sb.toString());
		parsedSamplePlots.add(plot);				
		return parsedSamplePlots;
	}
	
	/**
	 * Parses treeData from a sample plot.
	 *  
	 * @param context
	 * @param soapObject
	 * @return samplePlotString (treeData encapsulated in a single String)
	 */
	private String parseTreeData(Context context, SoapObject soapObject){
		StringBuilder samplePlotString = new StringBuilder();
		// The treeSpecie child is read as its string form, in the "{key=value; ...; }" layout that
		// getValueFromSoapString expects.
		String treeSpeciesSoapString = soapObject.getPropertyAsString("treeSpecie");
		//species
		samplePlotString.append("\t\t").append(context.getText(R.string.treeSpecie)).append(": ").append(getValueFromSoapString("name", treeSpeciesSoapString)).append("\n");
		//other
		samplePlotString.append("\t\t").append(context.getText(R.string.stemCount)).append(": ").append(soapObject.getPropertyAsString("stemCount")).append("\n");
		samplePlotString.append("\t\t").append(context.getText(R.string.meanDiameter)).append(": ").append(soapObject.getPropertyAsString("meanDiameter")).append("\n");
		samplePlotString.append("\t\t").append(context.getText(R.string.meanHeight)).append(": ").append(soapObject.getPropertyAsString("meanHeight")).append("\n");
		samplePlotString.append("\t\t").append(context.getText(R.string.age)).append(": ").append(soapObject.getPropertyAsString("age")).append("\n\n");
		
		return samplePlotString.toString();
	}
	
	/**
	 * Parses a value from a soapString, where the 'parseString' is an identifier in both
	 * the argument soapString and the parseString.
	 * For example, if soapString passed is 
	 * '{treeSpecies=LINTREE; name=Lehtipuut; code=0; }', as it is in treeData,
	 * then the parseString needed is 'name' and it will return the 'Lehtipuut' value.
	 * This method assumes only one endLine character ('}' in example above)
	 * 
	 * @param parseString Type of string seeked
	 * @param soapString soap-string
	 * @return treeSpecies
	 */
	private String getValueFromSoapString(String parseString, String soapString){
		String tempString = "; "+parseString+"=";
		// The key has to follow a "; " separator and the value has to be followed by "; ". In the
		// example string, "; name=" is 7 characters long, so reading starts right after it and
		// stops at the next "; ", which gives "Lehtipuut". A key that comes first, right after
		// "{", is not preceded by "; ". If no "; " follows the value, the second substring throws
		// StringIndexOutOfBoundsException.
		String treeSpeciesTemp = soapString.substring(soapString.indexOf(tempString)+tempString.length());
		return treeSpeciesTemp.substring(0, treeSpeciesTemp.indexOf("; "));
	}
	
	/**
	 * Parses a list of the workLogItems from a WorkOrder object.
	 * 
	 * @param workLogItems
	 * @return
	 */
	private ArrayList<SoapObject> getWorkLogItemList(SoapObject workLogItems){
		ArrayList<SoapObject> workLogItemList = new ArrayList<SoapObject>();
		
		for(int i=0;i<workLogItems.getPropertyCount();i++){
			// Every child is cast to SoapObject; a primitive child throws ClassCastException.
			workLogItemList.add(i, (SoapObject) workLogItems.getProperty(i));			
		}
		return workLogItemList;
	}
	
	/**
	 * Parses the WorkLogItem content information. The information is found under logWorkFields
	 * and samplePlots nodes of SOAP-message.
	 * 
	 * @param resp
	 * @param context
	 * @return String containing information from contents.
	 */
	private String getWorkLogItemContents(SoapObject resp, Context context){		
		PropertyInfo pi = new PropertyInfo();
		StringBuilder logWorkFieldContents = new StringBuilder();
		StringBuilder stateString = new StringBuilder();
		
		//sample plots are numbered across all samplePlots nodes
		int samplePlotNumber = 1;
		
		//parse logWorkFields for informative content
		for(int k=0;k<resp.getPropertyCount();k++){
			// One PropertyInfo is reused for every index; getPropertyInfo fills in the name for
			// index k before it is checked.
			resp.getPropertyInfo(k, pi);
			
			if(resp.getProperty(k) instanceof SoapObject && pi.name.equals("logWorkFields")){
				SoapObject logWorkFields = (SoapObject) resp.getProperty(k);
				for(int l=0;l<logWorkFields.getPropertyCount();l++){
					SoapObject logWorkField = (SoapObject) logWorkFields.getProperty(l);
					// Each logWorkField must have a complex "value" child, or the cast fails and
					// the exception propagates.
					SoapObject value = (SoapObject) logWorkField.getProperty("value");

                    // Fields with code "state" go to the separate state text, which is later
                    // placed first.
                    if(value.getPropertyAsString("code").equals("state")){								
						try{
							stateString.append(value.getPropertyAsString("name")).append(": ").append(value.getPropertyAsString("optionValue")).append(";");
						} catch(RuntimeException a){
							//not every field has all attributes
						}							
						continue;
					}				
					try{
						//names can be viewed in every work field if needed
						String stringBuilderContent = value.getPropertyAsString("name") + ": "+value.getPropertyAsString("value") +"\n\n";
						// Values equal to the literal "anyType{}" are treated as empty and left
						// out, and so are their names.
						if(!value.getPropertyAsString("value").equals("anyType{}")){
						    logWorkFieldContents.append(stringBuilderContent);
						}							
					} catch(RuntimeException a){
						//not every field has value and/or name
					}		
				}
			}	
			
            if(resp.getProperty(k) instanceof SoapObject && pi.getName().equals("samplePlots")){
            	//retrieve samplePlots to samplePlotString
            	ArrayList<MobileTaskSamplePlot> samplePlots = parseSamplePlots((SoapObject) resp.getProperty(k), context);
            	
            	//address each sample plot separately
            	for(MobileTaskSamplePlot samplePlot : samplePlots){
            		//add samplePlotNumber, full string & increase samplePlotNumber
            		logWorkFieldContents.append(context.getText(R.string.samplePlotNumber)).append(" ").append(String.valueOf(samplePlotNumber)).append("\n\n");
            		logWorkFieldContents.append(samplePlot.getTreeData());
            		samplePlotNumber++;
            	}
            }
            
		}
		// State lines are collected separately and put in front, so they lead the text even when
		// they appear after other fields in the response.
		logWorkFieldContents.insert(0, stateString.toString());
		return logWorkFieldContents.toString();		
	}
	
	/**
	 * Returns a list of "code;name" lines parsed from the response list.
	 * 
	 * @param responseList
	 * @return parsedNameCodeList
	 */
	private ArrayList<String> parseNameCodeFromList(ArrayList<SoapObject> responseList){
		ArrayList<String> parsedNameCodeList = new ArrayList<String>();
		
		for(SoapObject resp : responseList){
			StringBuilder format = new StringBuilder();
			// Each line is "code;name\n". For example, code 1 and name X give "1;X\n".
			format.append(resp.getPropertyAsString("code")).append(";");
			format.append(resp.getPropertyAsString("name")).append("\n");
			parsedNameCodeList.add(format.toString()); 
		}
		return parsedNameCodeList;
	}

	/**
	 * @return the faultMessage
	 */
	public String getFaultMessage() {
		return faultMessage;
	}

	/**
	 * @return the responseMessages
	 */
	public Map<String, String> getResponseMessages() {
		// Null until authParser has been called.
		return responseMessages;
	}

}
