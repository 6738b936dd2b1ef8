/*
 * Stand-in for the backend's database (the real backend can't be had here). It holds the state that
 * BackendServer answers from: seeded from the data file (stubs/backend/backend-data.xml) and changed by
 * what the app sends. Every method is synchronized, so the server's threads and a test can use it at once;
 * the list getters return copies.
 */
package com.ixnora.backend;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackendState {

	/** Work-order state codes, as the status options in the data file name them. */
	public static final String STATE_OPEN = "10";
	public static final String STATE_STARTED = "20";
	public static final String STATE_COMPLETED = "30";
	public static final String STATE_IN_PROGRESS = "40";

	/** Loading states, as the app sends them in the loading's "state" field. */
	public static final String LOADING_STARTED = "20";
	public static final String LOADING_COMPLETED = "40";

	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

	public static class Account {
		public String networkCode;
		public String user;
		/** Lower-case hex MD5 of the password: what the app sends as authKey. */
		public String passwordMd5;
		public String languages;
		public boolean storageManagement;
		public boolean dataCollectionManagement;
		public String systemsOfMeasurements;
		public String mapProperties;
		/** Language of the last request, from the auth header. */
		public String language;
	}

	public static class StatusOption {
		public String code;
		public String name;
	}

	public static class WorkField {
		public String code;
		public String name;
		public String type;
		public String valueType;
		public String required;
		public String options;
		public String tag;
	}

	public static class WorkSort {
		public String code;
		public String name;
		/** Listed by getOrganizationWorkSortList. */
		public boolean organization;
		public List<WorkField> fields = new ArrayList<>();
	}

	/** A work order (type work_order) or a data collection (type common). */
	public static class Task {
		public int id;
		public String type;
		public String code;
		public String name;
		public String description;
		public String deadline;
		public boolean workFlowActive;
		public String lat;
		public String lon;
		public String kml;
		public String state;
		public String priority;
		public String startDate;
		/** Changed on every message about the task, so the app downloads it again when it is newer. */
		public String timestamp;
		public String mainWorkSort;
		public List<String> workSorts = new ArrayList<>();
		public List<WorkField> fields = new ArrayList<>();
		/** Seeded history, the start message and every upload, oldest first. */
		public List<WorkLogEntry> workLog = new ArrayList<>();
	}

	public static class FieldValue {
		public String code;
		public String name;
		public String type;
		public String valueType;
		public String required;
		public String value;
		public String optionValue;
	}

	public static class GpsMeasurement {
		public String type;
		public String result;
		public String coordinates;
		public String endTimestamp;
	}

	public static class Tree {
		public String number;
		public String speciesCode;
		public String stemCount;
		public String meanDiameter;
		public String meanHeight;
		public String age;
	}

	public static class SamplePlot {
		public String lat;
		public String lon;
		public String timestamp;
		public List<Tree> trees = new ArrayList<>();
	}

	public static class Attachment {
		public String contentType;
		public String fileExtension;
		public byte[] data;
	}

	public static class MoistureMeasurement {
		public Integer storageId;
		public Integer loadingId;
		public String deliveryNoteId;
		public String type;
		public String moisture;
		public String temperature;
		public String measurementTime;
		public String endTimestamp;
		public String received;
	}

	/** One entry of a task's work log. */
	public static class WorkLogEntry {
		public String timestamp;
		public String account;
		public String deviceTimestamp;
		public String notice;
		public String lat;
		public String lon;
		public String alt;
		public String accuracy;
		public String direction;
		public List<FieldValue> fields = new ArrayList<>();
		public List<GpsMeasurement> gpsMeasurements = new ArrayList<>();
		public List<SamplePlot> samplePlots = new ArrayList<>();
		public List<Attachment> attachments = new ArrayList<>();

		public FieldValue field(String code) {
			for (FieldValue field : fields) {
				if (code.equals(field.code)) {
					return field;
				}
			}
			return null;
		}
	}

	/** The mobileMessage of a sendMobileMessage request, as received. */
	public static class MobileMessage {
		public String received;
		public String account;
		/** Text children by name (the first of each name); a nil element gives null. */
		public Map<String, String> values = new LinkedHashMap<>();
		public List<FieldValue> fields = new ArrayList<>();
		public List<GpsMeasurement> gpsMeasurements = new ArrayList<>();
		public List<SamplePlot> samplePlots = new ArrayList<>();
		public List<Attachment> attachments = new ArrayList<>();
		public List<MoistureMeasurement> moistureMeasurements = new ArrayList<>();

		public String get(String name) {
			return values.get(name);
		}

		public FieldValue field(String code) {
			for (FieldValue field : fields) {
				if (code.equals(field.code)) {
					return field;
				}
			}
			return null;
		}
	}

	/** The answer to a sendMobileMessage: succeeded, and the timestamp / objectId when there is one. */
	public static class Result {
		public boolean succeeded;
		public String timestamp;
		public String objectId;

		Result(boolean succeeded, String timestamp, String objectId) {
			this.succeeded = succeeded;
			this.timestamp = timestamp;
			this.objectId = objectId;
		}
	}

	public static class CodeName {
		public String code;
		public String name;
	}

	public static class MaterialType extends CodeName {
		/** Solid m³ per loose m³, for a new storage's remainingM3. */
		public double solidPerLoose;
		/** MWh per solid m³, for a new storage's mwh. */
		public double mwhPerSolid;
	}

	public static class Destination {
		public String id;
		public String name;
		/** reception_site or terminal. */
		public String type;
	}

	public static class Project {
		public int id;
		public String name;
		public String code;
		public String number;
		public String state;
		public String account;
	}

	public static class Storage {
		public int id;
		public int projectId;
		public String code;
		public String storageIdentifier;
		public String materialType;
		public String remainingM3;
		public String remainingIm3;
		public String remainingKg;
		public String mwh;
		public String moisture;
		public String roadCondition;
		public String propertyOwner;
		public String state;
		public String priority;
		public String lat;
		public String lon;
		public String kml;
		public String timestamp;
		public String notice;
		public String covered;
		public String harvestingMethod;
		public String pileLocation;
		public String pileCount;
		public String account;
		public List<Attachment> attachments = new ArrayList<>();
	}

	public static class Loading {
		public int id;
		public Integer storageId;
		/** "terminal" or "reception", from the destination option the app sends. */
		public String destinationType;
		public String destinationId;
		public String destination;
		public String looseM3;
		public String kg;
		public String km;
		public String moisture;
		public boolean storageEmpty;
		public String state;
		public String started;
		public String completed;
		public String account;
	}

	public static class OperationalMessage {
		/** The loading the message belongs to (the app's referenceId), or null. */
		public Integer loadingId;
		public String code;
		public String text;
		public String deviceTimestamp;
		public String lat;
		public String lon;
		public String received;
		public String account;
	}

	public static class UserMessage {
		public String text;
		public String lat;
		public String lon;
		public String alt;
		public String deviceTimestamp;
		public String received;
		public String account;
	}

	public static class TrackSample {
		public String number;
		public String deviceTime;
		public String gpsTime;
		public String lat;
		public String lon;
		public String alt;
		public String heading;
		public String speed;
		public String notice;
	}

	/** One post to the tracking endpoint. */
	public static class TrackUpload {
		public String request;
		public String sid;
		public String name;
		public String account;
		public String received;
		public String xml;
		public List<TrackSample> samples = new ArrayList<>();
	}

	/** One SOAP request, as received. */
	public static class ReceivedRequest {
		public String path;
		public String operation;
		public String user;
		public String language;
		public String received;
		/** The fault string answered, or null. */
		public String fault;
	}

	private final List<Account> accounts = new ArrayList<>();
	private final List<StatusOption> statusOptions = new ArrayList<>();
	private final List<WorkSort> workSorts = new ArrayList<>();
	private final List<Task> tasks = new ArrayList<>();
	private final List<CodeName> treeSpecies = new ArrayList<>();
	private final List<MaterialType> materialTypes = new ArrayList<>();
	private final List<Destination> destinations = new ArrayList<>();
	private final List<CodeName> harvestingMethods = new ArrayList<>();
	private final List<Project> projects = new ArrayList<>();
	private final List<Storage> storages = new ArrayList<>();
	private final List<Loading> loadings = new ArrayList<>();
	private final List<OperationalMessage> operationalMessages = new ArrayList<>();
	private final List<MoistureMeasurement> moistureMeasurements = new ArrayList<>();
	private final List<UserMessage> userMessages = new ArrayList<>();
	private final List<MobileMessage> mobileMessages = new ArrayList<>();
	private final List<TrackUpload> trackUploads = new ArrayList<>();
	private final List<ReceivedRequest> requests = new ArrayList<>();

	/** UTC yyyy-MM-ddTHH:mm:ssZ, the form the app makes and compares. */
	public static String now() {
		return TIMESTAMP.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
	}

	/**
	 * Reads the data file. Its root's children are the seeds: account, statusOption, workSort, task,
	 * treeSpecies, materialType, destination, harvestingMethod, project, storage.
	 */
	public static BackendState load(File dataFile) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(dataFile).getDocumentElement();
		BackendState state = new BackendState();

		for (Element e : elements(root, null)) {
			switch (e.getTagName()) {
			case "account":
				Account account = new Account();
				account.networkCode = attr(e, "networkCode");
				account.user = attr(e, "user");
				account.passwordMd5 = attr(e, "passwordMd5").toLowerCase(Locale.ROOT);
				account.languages = attr(e, "languages");
				account.storageManagement = Boolean.parseBoolean(attr(e, "storageManagement"));
				account.dataCollectionManagement = Boolean.parseBoolean(attr(e, "dataCollectionManagement"));
				account.systemsOfMeasurements = attr(e, "systemsOfMeasurements");
				account.mapProperties = attr(e, "mapProperties");
				state.accounts.add(account);
				break;
			case "statusOption":
				StatusOption option = new StatusOption();
				option.code = attr(e, "code");
				option.name = attr(e, "name");
				state.statusOptions.add(option);
				break;
			case "workSort":
				WorkSort workSort = new WorkSort();
				workSort.code = attr(e, "code");
				workSort.name = attr(e, "name");
				workSort.organization = Boolean.parseBoolean(attr(e, "organization"));
				for (Element f : elements(e, "field")) {
					workSort.fields.add(readWorkField(f));
				}
				state.workSorts.add(workSort);
				break;
			case "task":
				state.tasks.add(readTask(e));
				break;
			case "treeSpecies":
				state.treeSpecies.add(readCodeName(e, new CodeName()));
				break;
			case "materialType":
				MaterialType materialType = (MaterialType) readCodeName(e, new MaterialType());
				materialType.solidPerLoose = Double.parseDouble(attr(e, "solidPerLoose"));
				materialType.mwhPerSolid = Double.parseDouble(attr(e, "mwhPerSolid"));
				state.materialTypes.add(materialType);
				break;
			case "destination":
				Destination destination = new Destination();
				destination.id = attr(e, "id");
				destination.name = attr(e, "name");
				destination.type = attr(e, "type");
				state.destinations.add(destination);
				break;
			case "harvestingMethod":
				state.harvestingMethods.add(readCodeName(e, new CodeName()));
				break;
			case "project":
				Project project = new Project();
				project.id = Integer.parseInt(attr(e, "id"));
				project.name = attr(e, "name");
				project.code = attr(e, "code");
				project.number = attr(e, "number");
				project.state = attr(e, "state");
				state.projects.add(project);
				break;
			case "storage":
				state.storages.add(readStorage(e));
				break;
			default:
				throw new IllegalArgumentException("Unknown element in " + dataFile + ": " + e.getTagName());
			}
		}
		return state;
	}

	private static Task readTask(Element e) {
		Task task = new Task();
		task.id = Integer.parseInt(attr(e, "id"));
		task.type = attr(e, "type");
		task.code = attr(e, "code");
		task.name = attr(e, "name");
		task.deadline = attr(e, "deadline");
		task.workFlowActive = Boolean.parseBoolean(attr(e, "workFlowActive"));
		task.lat = attr(e, "lat");
		task.lon = attr(e, "lon");
		task.state = attr(e, "state");
		task.priority = attr(e, "priority");
		task.startDate = attr(e, "startDate");
		task.timestamp = attr(e, "timestamp");
		task.mainWorkSort = attr(e, "mainWorkSort");
		if (attr(e, "workSorts") != null) {
			for (String code : attr(e, "workSorts").split(",")) {
				task.workSorts.add(code.trim());
			}
		}
		task.description = childText(e, "description");
		task.kml = childText(e, "kml");
		for (Element f : elements(e, "field")) {
			task.fields.add(readWorkField(f));
		}
		for (Element w : elements(e, "workLog")) {
			WorkLogEntry entry = new WorkLogEntry();
			entry.timestamp = attr(w, "timestamp");
			entry.notice = attr(w, "notice");
			entry.lat = attr(w, "lat");
			entry.lon = attr(w, "lon");
			for (Element v : elements(w, "value")) {
				FieldValue value = new FieldValue();
				value.code = attr(v, "code");
				value.name = attr(v, "name");
				value.type = attr(v, "type");
				value.value = attr(v, "value");
				value.optionValue = attr(v, "optionValue");
				entry.fields.add(value);
			}
			for (Element p : elements(w, "samplePlot")) {
				SamplePlot plot = new SamplePlot();
				plot.lat = attr(p, "lat");
				plot.lon = attr(p, "lon");
				plot.timestamp = attr(p, "timestamp");
				for (Element t : elements(p, "tree")) {
					Tree tree = new Tree();
					tree.number = attr(t, "number");
					tree.speciesCode = attr(t, "species");
					tree.stemCount = attr(t, "stemCount");
					tree.meanDiameter = attr(t, "meanDiameter");
					tree.meanHeight = attr(t, "meanHeight");
					tree.age = attr(t, "age");
					plot.trees.add(tree);
				}
				entry.samplePlots.add(plot);
			}
			task.workLog.add(entry);
		}
		return task;
	}

	private static WorkField readWorkField(Element e) {
		WorkField field = new WorkField();
		field.code = attr(e, "code");
		field.name = attr(e, "name");
		field.type = attr(e, "type");
		field.valueType = attr(e, "valueType");
		field.required = attr(e, "required");
		field.options = attr(e, "options");
		field.tag = attr(e, "tag");
		return field;
	}

	private static CodeName readCodeName(Element e, CodeName item) {
		item.code = attr(e, "code");
		item.name = attr(e, "name");
		return item;
	}

	private static Storage readStorage(Element e) {
		Storage storage = new Storage();
		storage.id = Integer.parseInt(attr(e, "id"));
		storage.projectId = Integer.parseInt(attr(e, "project"));
		storage.code = attr(e, "code");
		storage.storageIdentifier = attr(e, "storageIdentifier");
		storage.materialType = attr(e, "materialType");
		storage.remainingM3 = attr(e, "remainingM3");
		storage.remainingIm3 = attr(e, "remainingIm3");
		storage.remainingKg = attr(e, "remainingKg");
		storage.mwh = attr(e, "mwh");
		storage.moisture = attr(e, "moisture");
		storage.roadCondition = attr(e, "roadCondition");
		storage.propertyOwner = attr(e, "propertyOwner");
		storage.state = attr(e, "state");
		storage.priority = attr(e, "priority");
		storage.lat = attr(e, "lat");
		storage.lon = attr(e, "lon");
		storage.timestamp = attr(e, "timestamp");
		storage.kml = childText(e, "kml");
		return storage;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static String childText(Element e, String name) {
		List<Element> children = elements(e, name);
		return children.isEmpty() ? null : children.get(0).getTextContent().trim();
	}

	static List<Element> elements(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	// ---- authentication ----

	/**
	 * Finds the account for the auth header's user ("user@networkCode"; the login screen may send the
	 * code with a prefix, "user@P:code") and password MD5, or null.
	 */
	public synchronized Account authenticate(String userAndNetwork, String authKey) {
		if (userAndNetwork == null || authKey == null || userAndNetwork.lastIndexOf('@') < 0) {
			return null;
		}
		String user = userAndNetwork.substring(0, userAndNetwork.lastIndexOf('@'));
		String network = userAndNetwork.substring(userAndNetwork.lastIndexOf('@') + 1);
		network = network.substring(network.indexOf(':') + 1);
		return account(network, user, authKey);
	}

	/** The account with this network code, user name and password MD5, or null. */
	public synchronized Account account(String networkCode, String user, String passwordMd5) {
		for (Account account : accounts) {
			if (account.networkCode.equalsIgnoreCase(networkCode) && account.user.equals(user)
					&& account.passwordMd5.equalsIgnoreCase(passwordMd5)) {
				return account;
			}
		}
		return null;
	}

	public synchronized void recordRequest(ReceivedRequest request) {
		requests.add(request);
	}

	// ---- work orders and data collections ----

	/** getTaskList: data collections and the work orders not completed. */
	public synchronized List<Task> getOpenTasks() {
		List<Task> list = new ArrayList<>();
		for (Task task : tasks) {
			if (!isCompletedWorkOrder(task)) {
				list.add(task);
			}
		}
		return list;
	}

	/** getWorkOrderList: the history, i.e. the completed work orders. */
	public synchronized List<Task> getCompletedWorkOrders() {
		List<Task> list = new ArrayList<>();
		for (Task task : tasks) {
			if (isCompletedWorkOrder(task)) {
				list.add(task);
			}
		}
		return list;
	}

	private static boolean isCompletedWorkOrder(Task task) {
		return "work_order".equals(task.type) && STATE_COMPLETED.equals(task.state);
	}

	public synchronized List<Task> getTasks() {
		return new ArrayList<>(tasks);
	}

	public synchronized Task getTask(int id) {
		for (Task task : tasks) {
			if (task.id == id) {
				return task;
			}
		}
		return null;
	}

	public synchronized Task getTask(String code) {
		for (Task task : tasks) {
			if (task.code.equals(code)) {
				return task;
			}
		}
		return null;
	}

	public synchronized WorkSort getWorkSort(String code) {
		for (WorkSort workSort : workSorts) {
			if (workSort.code.equals(code)) {
				return workSort;
			}
		}
		return null;
	}

	public synchronized List<WorkSort> getOrganizationWorkSorts() {
		List<WorkSort> list = new ArrayList<>();
		for (WorkSort workSort : workSorts) {
			if (workSort.organization) {
				list.add(workSort);
			}
		}
		return list;
	}

	public synchronized List<StatusOption> getStatusOptions() {
		return new ArrayList<>(statusOptions);
	}

	/** The status option's name for a state code, or the code when there is none. */
	public synchronized String getStateName(String code) {
		for (StatusOption option : statusOptions) {
			if (option.code.equals(code)) {
				return option.name;
			}
		}
		return code;
	}

	// ---- master data ----

	public synchronized List<CodeName> getTreeSpecies() {
		return new ArrayList<>(treeSpecies);
	}

	public synchronized String getTreeSpeciesName(String code) {
		for (CodeName species : treeSpecies) {
			if (species.code.equals(code)) {
				return species.name;
			}
		}
		return code;
	}

	public synchronized List<MaterialType> getMaterialTypes() {
		return new ArrayList<>(materialTypes);
	}

	public synchronized List<Destination> getDestinations() {
		return new ArrayList<>(destinations);
	}

	public synchronized List<CodeName> getHarvestingMethods() {
		return new ArrayList<>(harvestingMethods);
	}

	public synchronized List<Project> getProjects() {
		return new ArrayList<>(projects);
	}

	public synchronized Project getProject(int id) {
		for (Project project : projects) {
			if (project.id == id) {
				return project;
			}
		}
		return null;
	}

	public synchronized List<Storage> getStorages() {
		return new ArrayList<>(storages);
	}

	public synchronized Storage getStorage(int id) {
		for (Storage storage : storages) {
			if (storage.id == id) {
				return storage;
			}
		}
		return null;
	}

	// ---- what the app sent ----

	public synchronized List<Loading> getLoadings() {
		return new ArrayList<>(loadings);
	}

	public synchronized List<OperationalMessage> getOperationalMessages() {
		return new ArrayList<>(operationalMessages);
	}

	public synchronized List<MoistureMeasurement> getMoistureMeasurements() {
		return new ArrayList<>(moistureMeasurements);
	}

	public synchronized List<UserMessage> getUserMessages() {
		return new ArrayList<>(userMessages);
	}

	public synchronized List<MobileMessage> getMobileMessages() {
		return new ArrayList<>(mobileMessages);
	}

	public synchronized List<TrackUpload> getTrackUploads() {
		return new ArrayList<>(trackUploads);
	}

	public synchronized List<ReceivedRequest> getRequests() {
		return new ArrayList<>(requests);
	}

	public synchronized List<Account> getAccounts() {
		return new ArrayList<>(accounts);
	}

	public synchronized void addTrackUpload(TrackUpload upload) {
		trackUploads.add(upload);
	}

	// ---- sendMobileMessage ----

	/**
	 * Applies a sendMobileMessage. taskType tells the variants apart: notice (user message),
	 * create_storage, create_loading (started loading with taskOriginId, completed loading with state
	 * 40, otherwise an operational message), moisture_measurement, create_project; any other type is a
	 * start or an upload of work on the task named by mobileTaskCode.
	 */
	public synchronized Result handle(MobileMessage message) {
		mobileMessages.add(message);
		String taskType = message.get("taskType");
		if ("notice".equals(taskType)) {
			return addUserMessage(message);
		} else if ("create_storage".equals(taskType)) {
			return createStorage(message);
		} else if ("create_loading".equals(taskType)) {
			if (message.values.containsKey("taskOriginId")) {
				return startLoading(message);
			}
			FieldValue state = message.field("state");
			if (state != null && LOADING_COMPLETED.equals(state.value)) {
				return completeLoading(message);
			}
			return addOperationalMessage(message);
		} else if ("moisture_measurement".equals(taskType)) {
			for (MoistureMeasurement measurement : message.moistureMeasurements) {
				moistureMeasurements.add(measurement);
			}
			return new Result(!message.moistureMeasurements.isEmpty(), message.received, null);
		} else if ("create_project".equals(taskType)) {
			return createProject(message);
		}
		return addWork(message);
	}

	/**
	 * A start (state field 20) or an upload of work: kept in the task's work log. Its state field moves
	 * the work order on: 20 started, 40 in progress, 30 completed (it then leaves getTaskList and is
	 * listed by getWorkOrderList).
	 */
	private Result addWork(MobileMessage message) {
		Task task = getTask(message.get("mobileTaskCode"));
		if (task == null && message.get("taskOriginId") != null) {
			try {
				task = getTask(Integer.parseInt(message.get("taskOriginId")));
			} catch (NumberFormatException e) {
				task = null;
			}
		}
		if (task == null || isCompletedWorkOrder(task)) {
			return new Result(false, null, null);
		}

		WorkLogEntry entry = new WorkLogEntry();
		entry.timestamp = message.received;
		entry.account = message.account;
		entry.deviceTimestamp = message.get("deviceTimestamp");
		entry.notice = message.get("notice");
		entry.lat = message.get("lat");
		entry.lon = message.get("lon");
		entry.alt = message.get("alt");
		entry.accuracy = message.get("accuracy");
		entry.direction = message.get("direction");
		entry.fields.addAll(message.fields);
		entry.gpsMeasurements.addAll(message.gpsMeasurements);
		entry.samplePlots.addAll(message.samplePlots);
		entry.attachments.addAll(message.attachments);
		task.workLog.add(entry);

		FieldValue state = message.field("state");
		if (state != null && state.value != null && "work_order".equals(task.type)) {
			if (STATE_STARTED.equals(state.value) || STATE_IN_PROGRESS.equals(state.value) || STATE_COMPLETED.equals(state.value)) {
				task.state = state.value;
				if (task.startDate == null) {
					task.startDate = message.received;
				}
			}
		}
		task.timestamp = message.received;
		return new Result(true, task.timestamp, null);
	}

	private Result addUserMessage(MobileMessage message) {
		UserMessage userMessage = new UserMessage();
		userMessage.text = message.get("notice");
		userMessage.lat = message.get("lat");
		userMessage.lon = message.get("lon");
		userMessage.alt = message.get("alt");
		userMessage.deviceTimestamp = message.get("deviceTimestamp");
		userMessage.received = message.received;
		userMessage.account = message.account;
		userMessages.add(userMessage);
		return new Result(true, message.received, null);
	}

	/** A new project gets the next id and project number and is listed by getProjectList. */
	private Result createProject(MobileMessage message) {
		FieldValue code = message.field("project_code");
		FieldValue name = message.field("project_name");
		if (code == null || name == null || isEmpty(code.value) || isEmpty(name.value)) {
			return new Result(false, null, null);
		}
		Project project = new Project();
		int number = 0;
		for (Project p : projects) {
			project.id = Math.max(project.id, p.id);
			try {
				number = Math.max(number, Integer.parseInt(p.number));
			} catch (NumberFormatException e) {
				// a project number that is not a number takes no part in numbering
			}
		}
		project.id++;
		project.number = String.valueOf(number + 1);
		project.code = code.value;
		project.name = name.value;
		FieldValue state = message.field("state");
		project.state = state != null ? state.optionValue : null;
		project.account = message.account;
		projects.add(project);
		return new Result(true, message.received, String.valueOf(project.id));
	}

	/**
	 * A new storage in a project the server knows: next id, identifier "<project code>-<id>", the
	 * remaining amounts from the estimate, listed by getStorageList. Its moisture measurements are
	 * kept with the new id.
	 */
	private Result createStorage(MobileMessage message) {
		FieldValue projectField = message.field("project_id");
		Project project = null;
		if (projectField != null) {
			try {
				project = getProject(Integer.parseInt(projectField.value));
			} catch (NumberFormatException e) {
				project = null;
			}
		}
		if (project == null) {
			return new Result(false, null, null);
		}

		Storage storage = new Storage();
		for (Storage s : storages) {
			storage.id = Math.max(storage.id, s.id);
		}
		storage.id++;
		storage.projectId = project.id;
		storage.code = "S" + storage.id;
		storage.storageIdentifier = project.code + "-" + storage.id;
		storage.lat = message.get("lat");
		storage.lon = message.get("lon");
		storage.notice = message.get("notice");

		MaterialType materialType = null;
		FieldValue materialField = message.field("material_type");
		if (materialField != null) {
			storage.materialType = materialField.optionValue;
			for (MaterialType type : materialTypes) {
				if (type.code.equals(materialField.value)) {
					materialType = type;
					storage.materialType = type.name;
				}
			}
		}
		storage.state = optionText(message, "status");
		storage.covered = optionText(message, "covered");
		storage.harvestingMethod = optionText(message, "harvesting_method");
		storage.pileLocation = optionText(message, "location_at_road");
		storage.roadCondition = optionText(message, "storage_road_condition");
		storage.moisture = inputValue(message, "moisture");
		storage.pileCount = inputValue(message, "pile_count");

		double looseM3 = number(inputValue(message, "estimate_lm3"));
		double solidM3 = materialType != null ? looseM3 * materialType.solidPerLoose : 0;
		storage.remainingIm3 = format(looseM3);
		storage.remainingM3 = format(solidM3);
		storage.mwh = format(materialType != null ? solidM3 * materialType.mwhPerSolid : 0);
		storage.remainingKg = format(number(inputValue(message, "kg")));
		storage.priority = "1";
		storage.timestamp = message.received;
		storage.account = message.account;
		storage.attachments.addAll(message.attachments);
		storages.add(storage);

		for (MoistureMeasurement measurement : message.moistureMeasurements) {
			measurement.storageId = storage.id;
			moistureMeasurements.add(measurement);
		}
		return new Result(true, message.received, String.valueOf(storage.id));
	}

	/** A loading started at a storage (taskOriginId): next id, answered as objectId. */
	private Result startLoading(MobileMessage message) {
		Loading loading = new Loading();
		for (Loading l : loadings) {
			loading.id = Math.max(loading.id, l.id);
		}
		loading.id++;
		try {
			loading.storageId = Integer.valueOf(message.get("taskOriginId"));
		} catch (NumberFormatException e) {
			loading.storageId = null;
		}
		loading.state = LOADING_STARTED;
		loading.started = message.received;
		loading.account = message.account;
		setLoadingFields(loading, message);
		loadings.add(loading);
		return new Result(true, message.received, String.valueOf(loading.id));
	}

	/**
	 * Completes the loading named by referenceId. A loading whose start never reached the server
	 * (no referenceId) is kept as a new completed loading.
	 */
	private Result completeLoading(MobileMessage message) {
		Loading loading = getLoading(message.get("referenceId"));
		if (loading == null) {
			loading = new Loading();
			for (Loading l : loadings) {
				loading.id = Math.max(loading.id, l.id);
			}
			loading.id++;
			loading.account = message.account;
			loadings.add(loading);
		}
		loading.state = LOADING_COMPLETED;
		loading.completed = message.received;
		setLoadingFields(loading, message);
		return new Result(true, message.received, String.valueOf(loading.id));
	}

	private void setLoadingFields(Loading loading, MobileMessage message) {
		FieldValue destination = message.field("destination");
		if (destination != null && destination.value != null) {
			// "terminal5" / "reception5": the type, then the destination id
			loading.destinationType = destination.value.replaceAll("[0-9]+$", "");
			loading.destinationId = destination.value.substring(loading.destinationType.length());
			loading.destination = destination.optionValue;
		}
		loading.looseM3 = inputValue(message, "loose_m3");
		loading.kg = inputValue(message, "kg");
		loading.km = inputValue(message, "km");
		loading.moisture = inputValue(message, "moisture");
		FieldValue storageEmpty = message.field("storage_empty");
		loading.storageEmpty = storageEmpty != null && "1".equals(storageEmpty.value);
		for (MoistureMeasurement measurement : message.moistureMeasurements) {
			measurement.loadingId = loading.id;
			moistureMeasurements.add(measurement);
		}
	}

	/** Chipping started / stopped, transportation started: kept with its loading (referenceId). */
	private Result addOperationalMessage(MobileMessage message) {
		FieldValue state = message.field("state");
		if (state == null) {
			return new Result(false, null, null);
		}
		OperationalMessage operationalMessage = new OperationalMessage();
		Loading loading = getLoading(message.get("referenceId"));
		operationalMessage.loadingId = loading != null ? loading.id : null;
		operationalMessage.code = state.value;
		operationalMessage.text = state.optionValue;
		operationalMessage.deviceTimestamp = message.get("deviceTimestamp");
		operationalMessage.lat = message.get("lat");
		operationalMessage.lon = message.get("lon");
		operationalMessage.received = message.received;
		operationalMessage.account = message.account;
		operationalMessages.add(operationalMessage);
		return new Result(true, message.received, null);
	}

	private Loading getLoading(String id) {
		if (id == null) {
			return null;
		}
		for (Loading loading : loadings) {
			if (String.valueOf(loading.id).equals(id)) {
				return loading;
			}
		}
		return null;
	}

	private static String optionText(MobileMessage message, String code) {
		FieldValue field = message.field(code);
		return field != null ? field.optionValue : null;
	}

	private static String inputValue(MobileMessage message, String code) {
		FieldValue field = message.field(code);
		return field != null ? field.value : null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** A typed amount ("12.5" or "12,5"); empty or unreadable counts as 0. */
	private static double number(String value) {
		if (isEmpty(value)) {
			return 0;
		}
		try {
			return Double.parseDouble(value.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String format(double value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}

	// ---- failing on purpose ----

	/** Operations BackendServer answers with a server fault, as a backend that fails them would. */
	private final List<String> failingOperations = new ArrayList<>();

	public synchronized void failOperation(String operation) {
		failingOperations.add(operation);
	}

	public synchronized boolean isFailing(String operation) {
		return failingOperations.contains(operation);
	}
}
