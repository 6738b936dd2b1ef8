/*
 * Keeps storages in the local database through MobileStorageDao, together with their loadings and
 * moisture measurements, and syncs storages with the server. delete also removes the storage's
 * StorageLoading records through StorageLoadingLogic. downloadList fetches the server list, and
 * checkAndUpdateStorages matches entries by storage identifier. Unknown storages are downloaded in
 * full and inserted, known ones are re-downloaded and updated when the server timestamp is later,
 * and local storages the server does not list are deleted. upload sends a storage with its
 * measurements of record type "new" and deletes those measurements once the server acknowledges.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.common.TimeFormat;
import com.ixnora.db.dao.MobileStorageDao;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.model.StorageLoading;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class MobileStorageLogic extends BaseLogic {
	private static final String TAG = MobileStorageLogic.class.getSimpleName();
	private MobileStorageDao dao = new MobileStorageDao(this.context);

	public MobileStorageLogic() {
	}

	public LogicResponse insert(MobileStorage instance) {
		try {
			// Storages with code "DN" are rejected; the exception becomes a failed response below.
			this.throwExceptionIfLoadingTask(instance);

			long rowId = this.dao.insert(instance);
			if(rowId == -1L) {
				throw new Exception("Insert failed");
			} else {
				return new LogicResponse(true, "", MobileStorage.class, Long.valueOf(rowId));
			}
		} catch (Exception e) {
			Log.e(TAG, "Insert storage to db error: " + e.getMessage());
			return new LogicResponse(false, e.getMessage(), MobileStorage.class);
		}
	}

	private void throwExceptionIfLoadingTask(MobileStorage instance) {
		if("DN".equals(instance.getCode())) {
			throw new RuntimeException("Loading task is not welcome here!");
		}
	}

	public LogicResponse update(MobileStorage instance) {
		try {
			int rows = this.dao.update(instance);
			if(rows == 0) {
				throw new Exception("Update failed");
			} else {
				return new LogicResponse(true, "", MobileStorage.class, null, Integer.valueOf(rows));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Update storage in db error: " + e.getMessage());
			return new LogicResponse(false, e.getMessage(), MobileStorage.class);
		}
	}

	public LogicResponse delete(MobileStorage instance) {
		try {
			// Loadings are removed whenever the storage has a mobile storage id, even when the row
			// delete affected zero rows. This happens before the zero-row check throws.
			int rows = this.dao.delete(instance);
			if(instance.getMobileStorageId() != null) {
				this.deleteLoadings(instance);
			}

			if(rows == 0) {
				throw new Exception("Failed to delete task " + instance.getProjectNumber());
			} else {
				return new LogicResponse(true, "", MobileStorage.class, null, Integer.valueOf(rows));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Storage deleting error: " + e.getMessage());
			return new LogicResponse(false, e.getMessage(), MobileStorage.class);
		}
	}

	/**
	 * Each loading is deleted through StorageLoadingLogic.delete, and its result is not checked.
	 */
	private void deleteLoadings(MobileStorage storage) {
		StorageLoadingLogic storageLoadingLogic = new StorageLoadingLogic();
		List loadingList = storageLoadingLogic.getByStorageId(storage.getMobileStorageId());
		Iterator iterator = loadingList.iterator();

		while(iterator.hasNext()) {
			StorageLoading loading = (StorageLoading)iterator.next();
			storageLoadingLogic.delete(loading);
		}

	}

	public MobileStorage get(long id) {
		try {
			return this.dao.get(id);
		} catch (Exception e) {
			Log.e(TAG, "Get storage from db error: " + e.getMessage());
			return null;
		}
	}

	public List<MobileStorage> list(MobileStorage instance, Map map) {
		try {
			return this.dao.list(instance, map);
		} catch (Exception e) {
			Log.e(TAG, "Get storage list from db error: " + e.getMessage());
			return new ArrayList();
		}
	}

	/**
	 * Returns the first entry the DAO lists for a query object carrying only this mobile storage
	 * id. When the list is empty it returns a new empty MobileStorage instead of null.
	 */
	public MobileStorage getByMobileId(int id) {
		MobileStorage inst = new MobileStorage();
		inst.setMobileStorageId(Integer.valueOf(id));
		List storages = this.list(inst, null);
		return storages.size() > 0?(MobileStorage)storages.get(0):new MobileStorage();
	}

	public void downloadList() {
		try {
			SOAPRequestFactory factory = new SOAPRequestFactory(this.context);
			SoapSerializationEnvelope envelop = factory.sendRequest(factory.buildStorageListRequest());
			SOAPResponseParser parser = new SOAPResponseParser();
			// A separate MobileStorageLogic instance does the database reads and writes during the
			// sync; deletions of local storages go through this instance.
			MobileStorageLogic mobileStorageLogic = new MobileStorageLogic();
			List storageListFromDb = mobileStorageLogic.list(null, null);
			// If the request or parsing throws, the exception is caught below and no database
			// changes are made.
			List storageListFromServer = parser.storageListParser(envelop);
			this.checkAndUpdateStorages(storageListFromServer, storageListFromDb, mobileStorageLogic);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Download storage list error: " + e);
		}

	}

	private void checkAndUpdateStorages(List<MobileStorage> storageListFromServer, List<MobileStorage> storageListFromDb, MobileStorageLogic mobileStorageLogic) {
		// Collects the local storages that matched a server entry; the second pass deletes every
		// local storage not collected here.
		ArrayList updateIdList = new ArrayList();
		Iterator serverIterator = storageListFromServer.iterator();

		// Insert storages new on the server, refresh those changed since the local copy
		while(serverIterator.hasNext()) {
			MobileStorage storageFromServer = (MobileStorage)serverIterator.next();
			boolean isExist = false;
			Iterator dbIterator = storageListFromDb.iterator();

			while(dbIterator.hasNext()) {
				MobileStorage storageFromDb = (MobileStorage)dbIterator.next();
				if(storageFromServer.getStorageIdentifier().equals(storageFromDb.getStorageIdentifier())) {
					isExist = true;
					updateIdList.add(storageFromDb);
					// Both timestamps are parsed without a timezone; if either one fails to parse,
					// the storage is left unchanged. For example, a server timestamp one hour
					// after the local one triggers a re-download, while equal timestamps do not.
					Date dateOnServer = TimeFormat.getStringAsDateWithoutTimezone(storageFromServer.getTimestamp());
					Date dateInDatabase = TimeFormat.getStringAsDateWithoutTimezone(storageFromDb.getTimestamp());
					if(dateOnServer != null && dateInDatabase != null && dateOnServer.after(dateInDatabase)) {
						// Replaces the content with the full server copy but keeps the local row
						// id, so the update hits the same row. A failed download, which gives an
						// empty storage, leaves the local copy as it is.
						MobileStorage newStorage = this.downloadStorage(storageFromServer.getMobileStorageId().intValue());
						if(newStorage.getStorageIdentifier() != null) {
							newStorage.setId(storageFromDb.getId());
							mobileStorageLogic.update(newStorage);
						}
					}
					// Only the first local storage with a matching identifier is considered for
					// each server storage.
					break;
				}
			}

			if(!isExist) {
				// downloadStorage yields an empty MobileStorage when the download fails, and that
				// is not inserted.
				MobileStorage downloadedStorage = this.downloadStorage(storageFromServer.getMobileStorageId().intValue());
				if(downloadedStorage.getStorageIdentifier() != null) {
					mobileStorageLogic.insert(downloadedStorage);
				}
			}
		}

		// Delete local storages the server no longer lists
		Iterator localIterator = storageListFromDb.iterator();

		// If the server list is empty, updateIdList stays empty and every local storage is
		// deleted, together with its loadings.
		while(localIterator.hasNext()) {
			MobileStorage storageFromDb = (MobileStorage)localIterator.next();
			boolean isIdInList = false;
			Iterator updatedIterator = updateIdList.iterator();

			while(updatedIterator.hasNext()) {
				MobileStorage updatedStorage = (MobileStorage)updatedIterator.next();
				if(storageFromDb.getStorageIdentifier().equals(updatedStorage.getStorageIdentifier())) {
					isIdInList = true;
					break;
				}
			}

			if(!isIdInList) {
				this.delete(storageFromDb);
			}
		}

	}

	/**
	 * Returns a new empty MobileStorage when the request or parsing throws; callers detect this
	 * through its null storage identifier.
	 */
	public MobileStorage downloadStorage(int storageId) {
		MobileStorage returnStorage = new MobileStorage();

		try {
			SOAPRequestFactory factory = new SOAPRequestFactory(this.context);
			SoapSerializationEnvelope envelop = factory.sendRequest(factory.buildDownloadStorageRequest(storageId));
			SOAPResponseParser parser = new SOAPResponseParser();
			returnStorage = parser.storageParser(envelop);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Download storage list error: " + e);
		}

		return returnStorage;
	}

	public LogicResponse upload(MobileStorage storage) {
		try {
			SOAPRequestFactory factory = new SOAPRequestFactory(this.context);
			MoistureMeasurement queryMM = new MoistureMeasurement();
			// Measurements are selected by the storage's local row id and record type "new", so
			// only measurements not yet sent go with the upload.
			queryMM.setStorageId(storage.getId());
			queryMM.setRecordType("new");
			MoistureMeasurementLogic moistureMeasurementLogic = new MoistureMeasurementLogic();
			List newMMsOfStorage = moistureMeasurementLogic.list(queryMM, null);
			SoapSerializationEnvelope envelop = factory.sendRequest(factory.buildUploadNewStorageRequest(SOAPRequestFactory.UPLOAD_NEW_STORAGE, storage, newMMsOfStorage));
			boolean wasStorageUploaded = false;
			if(envelop != null) {
				SOAPResponseParser parser = new SOAPResponseParser();
				wasStorageUploaded = parser.messageAnswerParser(envelop);
			}

			// Measurements are deleted only after a positive acknowledgement. After a failed
			// upload they remain and are included in the next upload.
			if(wasStorageUploaded) {
				this.deleteSentMoistureMeasurement(newMMsOfStorage);
				return new LogicResponse(true, "", MobileStorage.class, (Integer)null);
			} else {
				return new LogicResponse(false, "", MobileStorage.class, (Integer)null);
			}
		} catch (Exception e) {
			Log.e(TAG, "Upload storage error: " + e);
			return new LogicResponse(false, "", MobileStorage.class, (Integer)null);
		}
	}

	/**
	 * Each delete result is ignored, so a measurement that fails to delete stays stored with
	 * record type "new".
	 */
	private void deleteSentMoistureMeasurement(List<MoistureMeasurement> newMeasurements) {
		MoistureMeasurementLogic logic = new MoistureMeasurementLogic();
		Iterator iterator = newMeasurements.iterator();

		while(iterator.hasNext()) {
			MoistureMeasurement measurement = (MoistureMeasurement)iterator.next();
			logic.delete(measurement);
		}

	}
}
