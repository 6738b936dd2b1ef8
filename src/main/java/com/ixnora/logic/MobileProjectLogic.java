/*
 * Keeps projects in the local database through MobileProjectDao and syncs them with the server's
 * project list. The CRUD methods wrap the DAO in LogicResponse objects, as the other logic classes
 * do. downloadProjectList reads the local projects, fetches the server list, inserts server
 * projects whose code is not yet stored, then deletes local projects that have a project id
 * missing from the server list. upload sends one new project and returns the object id from the
 * server's answer, or "" when no id came back.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.MobileProjectDao;
import com.ixnora.model.MobileProject;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class MobileProjectLogic extends BaseLogic {
	private static final String TAG = MobileProjectLogic.class.getSimpleName();
	private MobileProjectDao dao = new MobileProjectDao(this.context);

	public MobileProjectLogic() {
	}

	public LogicResponse insert(MobileProject instance) {
		try {
			long rowId = this.dao.insert(instance);
			if(rowId == -1L) {
				throw new Exception("Insert failed");
			} else {
				return new LogicResponse(true, "", MobileProject.class, Long.valueOf(rowId));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), MobileProject.class);
		}
	}

	public List<MobileProject> list(MobileProject instance, Map map) {
		try {
			return this.dao.list(instance, map);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			return new ArrayList();
		}
	}

	public LogicResponse delete(MobileProject instance) {
		try {
			int rows = this.dao.delete(instance);
			if(rows == 0) {
				throw new Exception("Failed to delete project with name " + instance.getName());
			} else {
				return new LogicResponse(true, "", MobileProject.class, null, Integer.valueOf(rows));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), MobileProject.class);
		}
	}

	public LogicResponse update(MobileProject instance) {
		try {
			int rows = this.dao.update(instance);
			if(rows == 0) {
				throw new Exception("Update failed");
			} else {
				return new LogicResponse(true, "", MobileProject.class, null, Integer.valueOf(rows));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			return new LogicResponse(false, e.getMessage(), MobileProject.class);
		}
	}

	public MobileProject get(long id) {
		try {
			return this.dao.get(id);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			return null;
		}
	}

	/**
	 * Returns "" for a null envelope, a null parsed id, or an IOException or
	 * XmlPullParserException; other exception types are not caught here.
	 */
	public String upload(MobileProject mobileProject) {
		String objId = "";

		try {
			SOAPRequestFactory factory = new SOAPRequestFactory(this.context);
			SoapSerializationEnvelope envelop = factory.sendRequest(factory.buildNewProjectRequest(SOAPRequestFactory.UPLOAD_NEW_PROJECT, mobileProject));
			if(envelop != null) {
				SOAPResponseParser parser = new SOAPResponseParser();
				objId = parser.objectIdAnswerParser(envelop);
			}

			if(objId == null) {
				objId = "";
			}
		} catch (IOException e) {
			Log.e(TAG, "Upload project error: " + e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Upload project error: " + e);
		}

		return objId;
	}

	public void downloadProjectList() {
		SOAPRequestFactory requestFactory = new SOAPRequestFactory(this.context);
		SOAPResponseParser responseParser = new SOAPResponseParser();
		ArrayList projectListFromServer = new ArrayList();
		// The local list is read before the request and is then extended during the sync, so both
		// later steps work on this in-memory list rather than re-reading the database.
		List projectListFromDb = this.list(null, null);

		try {
			SoapSerializationEnvelope envelope = requestFactory.sendRequest(requestFactory.buildProjectNameListRequest());
			if(envelope != null) {
				projectListFromServer = responseParser.projectNameParser(envelope, this.context);
			}

			// An empty server answer leaves the local projects untouched
			if(!projectListFromServer.isEmpty()) {
				// The order matters: syncProjectLists appends inserted server projects to
				// projectListFromDb. removeRedundantLocalProjects then also checks them, and it
				// keeps them because their ids appear in the server list.
				this.syncProjectLists(projectListFromServer, projectListFromDb);
				this.removeRedundantLocalProjects(projectListFromServer, projectListFromDb);
			}
		} catch (IOException | XmlPullParserException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Matches are made by code. Each inserted project is appended to the local list, so a second
	 * server entry with the same code is not inserted again. For example, a server list [X, X]
	 * where both have code "X" gives one insert. The insert result is ignored, so a project is
	 * appended even if its insert failed.
	 */
	private void syncProjectLists(ArrayList<MobileProject> projectListFromServer, List<MobileProject> projectListFromDb) {
		int size = projectListFromServer.size();

		for(int i = 0; i < size; ++i) {
			if(!this.isInLocalDb(projectListFromServer.get(i), projectListFromDb)) {
				MobileProject project = projectListFromServer.get(i);
				this.insert(project);
				projectListFromDb.add(projectListFromServer.get(i));
			}
		}

	}

	/**
	 * Compares the server project's code against each local project's code in turn; the first
	 * equal code ends the scan.
	 */
	private boolean isInLocalDb(MobileProject project, List<MobileProject> projectListFromDb) {
		int size = projectListFromDb.size();
		String code = project.getCode();

		for(int i = 0; i < size; ++i) {
			if(code.equals(projectListFromDb.get(i).getCode())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Projects are deleted through this.delete, so each delete that fails is only logged and the
	 * loop goes on.
	 */
	private void removeRedundantLocalProjects(ArrayList<MobileProject> projectListFromServer, List<MobileProject> projectListFromDb) {
		Iterator iterator = projectListFromDb.iterator();

		while(iterator.hasNext()) {
			MobileProject project = (MobileProject)iterator.next();
			// Projects without a server id exist only locally and are kept
			if(!project.getProjectId().equals("") && !this.isListContainsProject(projectListFromServer, project)) {
				this.delete(project);
			}
		}

	}

	/**
	 * Returns true at the first server project whose project id equals the given one; returns
	 * false once the iterator is exhausted, which covers an empty server list.
	 */
	private boolean isListContainsProject(ArrayList<MobileProject> projectListFromServer, MobileProject project) {
		Iterator iterator = projectListFromServer.iterator();

		MobileProject projectFromServer;
		do {
			if(!iterator.hasNext()) {
				return false;
			}

			projectFromServer = (MobileProject)iterator.next();
		} while(!projectFromServer.getProjectId().equals(project.getProjectId()));

		return true;
	}
}
