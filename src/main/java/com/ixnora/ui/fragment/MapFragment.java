/*
 * Shows work tasks and storage sites as points on a map drawn by a local HTML page inside a
 * WebView, and drives that page through JavaScript calls. onCreateView picks what to show: from
 * intent extras for a single task, a single storage site or a downloaded history task, or else
 * every stored task and storage site. The AddPoints background task waits for any history download
 * and then a fixed delay. On the main thread it then applies the saved layer, centering and KML
 * once, adds the points and restores the start position. Menu items and the layer dialog also go
 * through runJavaScriptFunction, while the page's bridge writes the start extent into shared
 * preferences for showStart to read back. The lists, mMapKml and mIsSingleTask are filled during
 * view creation or by the history task before AddPoints reads them.
 */
package com.ixnora.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ImageButton;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.logic.ArchivedMobileTaskLogic;
import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskPropertyLogic;
import com.ixnora.model.ArchivedMobileTask;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskProperty;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.MapActivity;
import com.ixnora.ui.dialog.LayerSwitcherDialogFragment;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the layer switcher callback, so the dialog opened by showLayerSwitcherDialog reports
 * the chosen layer and estate-bounds flag back through onLayerChanged.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MapFragment extends BaseFragment implements LayerSwitcherDialogFragment.LayerSwitcherCallback{

    private static final String TAG = MapFragment.class.getSimpleName();
    private static final String LAYER_SWITCHER_TAG = "layerSwitcherDialog";

    /**
     * True until AddPoints first finishes; that first finish applies the saved layer, which also
     * centers the map and adds the KML.
     */
    private boolean mIsFirstStart = true;
    /**
     * Set in each of the three single-item modes; it is sent to the page by setSingleTask and
     * stops setLayer from centering on the saved base position.
     */
    private boolean mIsSingleTask = false;
    /**
     * Makes setBaseCenter run at most once per fragment, so later layer changes keep the current
     * view.
     */
    private boolean mMapCentered = false;
    
    private List<MobileTask> mMobileTaskList;
    private List<MobileStorage> mMobileStorageList;
    private SharedPreferences mPreferences;
    /**
     * KML of a single item with its first 9 and last 4 characters removed; it stays empty when no
     * KML is known, so setLayer then passes an empty string to addKml.
     */
    private String mMapKml = "";
    /**
     * Set only in history mode; AddPoints waits on it and onDestroy cancels it.
     */
    private DownloadHistoryTask mDownloadHistoryTask = null;

    private MapView mMapView;
    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can toggle paired items.
     */
    private Menu mMenu;

    /**
     * Index of the base layer as handled by setLayer; the "map_layers" preference stores it as a
     * string, so a stored "2" gives 2.
     */
    private int currentMapPosition;
    /**
     * Mirrors whether estate bounds are shown, so that onLayerChanged calls showEstateBounds only
     * when the flag actually changes.
     */
    private boolean estateBoundsState;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so that resources loaded afterwards use the
        // selected language.
        AndroidUtils.setSelectedLanguage(getActivity());
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("AddJavascriptInterface")
    @TargetApi(19)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String taskName;
        long taskId;
        Bundle bundle = null;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View view = inflater.inflate(R.layout.map_fragment, container, false);

        setTitle(getString(R.string.map));

        // A MainActivity host shows the full map without extras; any other host is expected to be
        // MapActivity, whose intent extras select a single-item mode below.
        if(getActivity() instanceof MainActivity){
            initToolbar(view, true);
        }else{
            bundle = getActivity().getIntent().getExtras();
            initToolbar(view, false);
        }

        mMapView = (MapView) view.findViewById(R.id.mapView);

        currentMapPosition = Integer.parseInt(mPreferences.getString("map_layers", "0"));
        estateBoundsState = false;

        MobileTaskLogic mobileTaskLogic = new MobileTaskLogic();
        mMobileTaskList = new ArrayList<MobileTask>();

        MobileStorageLogic mobileStorageLogic = new MobileStorageLogic();
        mMobileStorageList = new ArrayList<MobileStorage>();

        if(bundle != null){
            try{
                // If task
                if( bundle.getString("mapType").equals("singleTask") && bundle.getString("mobileType").equals("task") ){

                    // The task id comes from the "mobileId" extra and the task is looked up
                    // locally; it is the only entry in the task list.
                    taskId = bundle.getLong("mobileId");
                    MobileTask current = mobileTaskLogic.get(taskId);
                    mMobileTaskList.add(current);
                    if(current.getKml() != null){
                        mMapKml = current.getKml();
                        // Keeps characters from index 9 up to four before the end; for a
                        // 20-character string that is indices 9 to 15, seven characters.
                        mMapKml = mMapKml.substring(9, mMapKml.length() - 4);
                    }

                    mIsSingleTask = true;
                    taskName = bundle.getString("taskName");
                    ((MapActivity)getActivity()).getSupportActionBar().setTitle(taskName);

                }
                // If storage
                else if( bundle.getString("mapType").equals("singleTask") && bundle.getString("mobileType").equals("storage") ){
                    // Storage mode reads its id from "storageId", not "mobileId".
                    taskId = bundle.getLong("storageId");

                    MobileStorage current = mobileStorageLogic.get(taskId);
                    if(current.getKml() != null){
                        mMapKml = current.getKml();
                        mMapKml = mMapKml.substring(9, mMapKml.length() - 4);
                    }
                    mMobileStorageList.add(current);

                    mIsSingleTask = true;
                    ((MapActivity)getActivity()).getSupportActionBar().setTitle(current.getProjectName()+" "+current.getStorageIdentifier());

                }
                else if( bundle.getString("mapType").equals("singleTask") && bundle.getString("mobileType").equals("historyTask")){
                    // The download runs asynchronously; DownloadHistoryTask fills the task list,
                    // KML and single-task flag before AddPoints draws anything.
                    int historyTaskId = bundle.getInt("historyTaskId");
                    mDownloadHistoryTask = new DownloadHistoryTask();
                    mDownloadHistoryTask.execute(historyTaskId);
                }
                else{
                    // Any other mapType shows everything, as in the MainActivity case.
                    mMobileTaskList = mobileTaskLogic.list(null, null);
                    mMobileStorageList = mobileStorageLogic.list(null, null);
                }
            }catch(NullPointerException e){
                // A missing mapType or mobileType extra makes getString return null, so equals
                // throws; it is caught here and the lists stay empty, so the map opens without
                // points.
                e.printStackTrace();
            }

        }else{
            mMobileTaskList = mobileTaskLogic.list(null, null);
            mMobileStorageList = mobileStorageLogic.list(null, null);
        }

        mMapView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to whichever origin asks, without prompting; the false
                // argument means the grant is not remembered.
                callback.invoke(origin, true, false);
            }
        });

        initWebSetting();
        mMapView.loadUrl("file:///android_asset/map.html");
        // Exposes getStartExtent and getMapServiceURL to the page's script under the name
        // "jsInterface".
        mMapView.addJavascriptInterface(new JavaScriptInterface(this), "jsInterface");

        ((ImageButton)view.findViewById(R.id.locationButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runJavaScriptFunction("javascript:showLocationPoint()");
            }
        });
        
        // Started after DownloadHistoryTask, so mDownloadHistoryTask is already set when AddPoints
        // checks it.
        new AddPoints().execute();

        return view;
    }

    private void initWebSetting(){
        //Enable JavaScript & other settings
        WebSettings webSettings = mMapView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Geolocation permissions are stored in the app's private files directory.
        webSettings.setGeolocationDatabasePath( getActivity().getFilesDir().toString());
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // 1024 * 1024 * 8 = 8,388,608 bytes of application cache.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCacheEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // From KitKat on, the map view also renders in a software layer.
            mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }

    }

    @TargetApi(19)
    private void runJavaScriptFunction(String functionUrl){
        // The same "javascript:" string works both ways: older versions load it as a URL, and
        // newer ones pass it whole to evaluateJavascript with no result callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mMapView.loadUrl(functionUrl);
        }else {
            mMapView.evaluateJavascript(functionUrl, null);
        }
    }

    // Escapes text for use inside a single-quoted JavaScript string
    private static String escapeJavaScript(String text){
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // O'Neil becomes O\'Neil. Newlines are not escaped.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Encodes a value for display as plain text inside an HTML description
    private static String escapeHtml(Object value){
        // String.valueOf turns null into "null", and htmlEncode then turns "<b>" into "&lt;b&gt;",
        // so field values never add markup to a popup.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the MainActivity host gets map menu items; before Honeycomb a separate menu
        // resource is used.
        if(getActivity() instanceof MainActivity){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                inflater.inflate(R.menu.map_menu_old, menu);
            } else {
                inflater.inflate(R.menu.map_menu, menu);
            }
        }

        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each mode has an on and an off item, and only the one that changes the current mode is
        // left visible.
        MenuItem navigationOn = mMenu.findItem(R.id.menu_navigation_on);
        MenuItem navigationOff = mMenu.findItem(R.id.menu_navigation_off);
        MenuItem drawPathOn = mMenu.findItem(R.id.menu_draw_path);
        MenuItem drawPathOff = mMenu.findItem(R.id.menu_stop_draw_path);

        switch (item.getItemId()) {
        // Draw on
        case R.id.menu_draw_path:
            // Switching visibility after each call keeps exactly one item of the draw pair, and
            // likewise of the navigation pair, shown.
            drawPath();
            drawPathOn.setVisible(false);
            drawPathOff.setVisible(true);
            return true;
        case R.id.menu_layers:
            showLayerSwitcherDialog();
            return true;
        // Navigation off
        case R.id.menu_navigation_off:
            stopNavigation();
            navigationOn.setVisible(true);
            navigationOff.setVisible(false);
            return true;
        // Navigation on
        case R.id.menu_navigation_on:
            startNavigation();
            navigationOn.setVisible(false);
            navigationOff.setVisible(true);
            return true;
        // Set start position
        case R.id.menu_set_start:
                runJavaScriptFunction("javascript:setStartPosition()");
            return true;
            // Draw off
        case R.id.menu_stop_draw_path:
            stopDrawPath();
            drawPathOn.setVisible(true);
            drawPathOff.setVisible(false);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // Stops geolocation in the page before teardown; cancel(true) also interrupts a download
        // still running.
        runJavaScriptFunction("javascript:stopGeolocation()");
        if(mDownloadHistoryTask != null){
            mDownloadHistoryTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Methods marked JavascriptInterface are called from the page's script, and they write to and
     * read from the outer fragment's state.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context context) {
            mContext = context;
        }

        /**
         * This is the constructor used by onCreateView; it leaves mContext unset, and neither
         * bridge method reads it.
         */
        public JavaScriptInterface(MapFragment fragment) {
        }

        @JavascriptInterface
        public String getStartExtent(String extent, String projection){
            // Stores the page's projection and start extent under the keys that showStart reads
            // back.
            mPreferences.edit().putString("old_projection", projection).commit();
            mPreferences.edit().putString("starting_extent", extent).commit();
            return extent;
        }

        @JavascriptInterface
        public String getMapServiceURL(){
            // Returns a fixed map service address to the page and logs it at debug level.
            Log.d(TAG, "Map service URL: https://mapservice.example/map/");
            return "https://mapservice.example/map/";
        }
    }

    public void showLayerSwitcherDialog(){
        AndroidUtils.setSelectedLanguage(getActivity());

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Passes the current layer and bounds flag so the dialog opens on the present state.
        LayerSwitcherDialogFragment dialog = LayerSwitcherDialogFragment.newInstance(currentMapPosition, estateBoundsState);

        dialog.show(fragmentManager, LAYER_SWITCHER_TAG);
    }

    @Override
    public void onLayerChanged(int position, boolean estateBoundsState) {
        // showEstateBounds is called for a change in either direction, so the page treats it as a
        // toggle.
        if(this.estateBoundsState != estateBoundsState){
            this.estateBoundsState = estateBoundsState;
            runJavaScriptFunction("javascript:showEstateBounds()");
        }

        if(currentMapPosition != position){
            currentMapPosition = position;
            // The layer is applied only when it changed; setLayer then also re-adds the KML and
            // the empty-description text.
            setLayer(currentMapPosition);
        }
        // Points are added again after every dialog result, even when nothing changed.
        addTaskPoints();
        addStoragePoints();
    }

    private void setLayer(int position){
        switch (position){
        case 0:
            runJavaScriptFunction("javascript:showOsm()");
            // Choosing layer 0 also clears the estate-bounds flag, even if onLayerChanged has just
            // set it in the same call.
            estateBoundsState = false;
            break;
        case 1:
            runJavaScriptFunction("javascript:showMml()");
            break;
        case 2:
            runJavaScriptFunction("javascript:showMmlTaustakartta()");
            break;
        case 3:
            runJavaScriptFunction("javascript:showMmlOrto()");
            break;
        // An unknown index falls back to the same layer as 0 but leaves the bounds flag unchanged.
        default:
            runJavaScriptFunction("javascript:showOsm()");
            break;
        }
        
        // Unless a single task is shown, center on the base position once
        if(!mIsSingleTask && !mMapCentered){
            // Default center
            float lat = Float.parseFloat(mPreferences.getString("mapBaseLat", "60.17"));
            float lon = Float.parseFloat(mPreferences.getString("mapBaseLon", "24.93"));
            // The saved preferences hold strings and are parsed here; without saved values the
            // defaults are latitude 60.17, longitude 24.93 and zoom 5.
            int zoomLevel = Integer.parseInt(mPreferences.getString("mapZoomLevel", "5"));

            // Longitude comes before latitude, so the defaults give setBaseCenter(24.93,60.17,5).
            runJavaScriptFunction("javascript:setBaseCenter("+ lon +","+ lat +","+ zoomLevel +")");
            mMapCentered = true;
        }

        if(mMapKml != null){
            // Newlines become paragraph tags so the KML fits on one line in the single-quoted
            // string literal, since escapeJavaScript leaves newlines alone.
            mMapKml = mMapKml.replaceAll("\n", "<p>");
            runJavaScriptFunction("javascript:addKml('"+ escapeJavaScript(mMapKml) +"')");
        }
        // Passes the localized "no description" text to the page.
        runJavaScriptFunction("javascript:addEmptyDescription('" + getText(R.string.noDescription) + "')");
    }

    private void addStoragePoints(){
        StringBuilder description;
        String roadCondition;

        // An empty list adds nothing to the map.
        if(mMobileStorageList.size() > 0){
            for (MobileStorage current : mMobileStorageList) {
                description = new StringBuilder();
                description.append("<b>").append(getActivity().getString(R.string.projectName)).append(": ").append("</b>");
                description.append(escapeHtml(current.getProjectName())+" "+escapeHtml(current.getStorageIdentifier())+"<br><br>");

                description.append("<b>").append(getActivity().getString(R.string.materialType)).append(": ").append("</b>");
                description.append(escapeHtml(current.getMaterialType())).append("<br><br>");

                description.append("<b>").append(getActivity().getString(R.string.storageRemaining)).append(": ").append("</b>");
                // The remaining volume is appended as a raw number followed by the unit label for
                // the current system of measurements.
                description.append(current.getRemainingM3()).append(" ").append(SystemOfMeasurements.getVolumeLabel(getActivity()) +"<br><br>");

                description.append("<b>").append(getActivity().getString(R.string.roadCondition)).append(": ").append("</b>");
                description.append(escapeHtml(current.getRoadCondition())).append("<br><br>");

                description.append("<b>").append(getActivity().getString(R.string.status)).append(": ").append("</b>");
                description.append(escapeHtml(current.getState())).append("<br><br>");

                description.append("<b>").append(getActivity().getString(R.string.lat)).append(": ").append("</b>");
                description.append(current.getLat()).append("<br>");

                description.append("<b>").append(getActivity().getString(R.string.lon)).append(": ").append("</b>");
                description.append(current.getLon());

                
                roadCondition = current.getRoadCondition();
                // Point type for the page: "10" when the road condition matches the localized
                // summer string ignoring case, "20" for winter, and "30" for null or any other
                // value.
                String type="30";
                if(roadCondition != null){
                    if(roadCondition.equalsIgnoreCase(getString(R.string.summer))){
                        type="10";
                    }else if(roadCondition.equalsIgnoreCase(getString(R.string.winter))){
                        type="20";
                    }
                }
                // Coordinates go in unquoted, longitude before latitude, after the escaped HTML
                // description.
                runJavaScriptFunction("javascript:addStoragePoint('"+ escapeJavaScript(description.toString()) +"',"+ current.getLon()+", "+current.getLat()+", '"+ type +"')");
            }
        }
    }

    private void addTaskPoints(){
        StringBuilder description;
        String priorityCode;

        if( mMobileTaskList.size() > 0){
            for (MobileTask current : mMobileTaskList) {
                // Reset on each pass so a task that is not a work order does not carry over the
                // previous task's priority.
                priorityCode = null;
                description = new StringBuilder();
                description.append("<b>"+ escapeHtml(current.getName()) +"</b><br><br>");
                description.append(getActivity().getString(R.string.deadline) +": " + escapeHtml(current.getDeadline()) + "<br>");
                description.append(getActivity().getString(R.string.taskCode) +" "+ escapeHtml(current.getCode()));

                // If work order
                if( current.getType().equals("work_order")){
                    MobileTaskPropertyLogic mobileTaskPropertyLogic = new MobileTaskPropertyLogic();

                    MobileTaskProperty query = new MobileTaskProperty();
                    query.setMobileTaskId(current.getMobileTaskId());
                    query.setKey("priorityCode");

                    // A task property with key "priorityCode" is looked up for this task, and the
                    // first match, if any, supplies the value.
                    List<MobileTaskProperty> list = mobileTaskPropertyLogic.list(query, null);
                    if(!list.isEmpty()){
                        priorityCode = list.get(0).getValue();
                    }
                }

                // A task with no priority passes the string "null", because String.valueOf(null)
                // yields "null".
                runJavaScriptFunction("javascript:addTaskPoint('"+ escapeJavaScript(description.toString()) +"',"+ current.getLon()+", "+current.getLat()+",'"+ escapeJavaScript(String.valueOf(priorityCode)) +"')");
            }
        }
    }

    public void startNavigation(){
        runJavaScriptFunction("javascript:startNavigation()");
    }

    public void stopNavigation(){
        runJavaScriptFunction("javascript:stopNavigation()");
    }

    public void drawPath(){
        runJavaScriptFunction("javascript:startDrawPath()");
    }

    public void stopDrawPath(){
        runJavaScriptFunction("javascript:stopDrawPath()");
    }
    
    public void showStart(){
        // Both keys are written by the bridge's getStartExtent; an empty extent means no start
        // position has been saved yet.
        String extent = mPreferences.getString("starting_extent", "");    
        String projection = mPreferences.getString("old_projection", "");
        
        if(!extent.equals("")){
            // The extent needs at least four comma-separated parts, placed unquoted; "1,2,3,4"
            // with projection P gives showStartPosition(1,2,3,4,'P').
            String[] split = extent.split(",");
            runJavaScriptFunction("javascript:showStartPosition("+ split[0] +","+ split[1] +","+ split[2] +","+ split[3] +",'"+ projection +"')");
        }
    }

    /**
     * Downloads an archived work order, converts it into a MobileTask and fills the shared list,
     * KML and single-task flag that AddPoints later draws.
     */
    private class DownloadHistoryTask extends AsyncTask<Integer, Void, MobileTask> {
        ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            // Uses the same dialog tag as AddPoints, and neither dialog can be cancelled by the
            // user.
            dialog = ProgressDialogFragment.newInstance(null, getString(R.string.opening));
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "openingDialog");
        }

        @Override
        protected MobileTask doInBackground(Integer... taskIdArray) {
            ArchivedMobileTaskLogic historyTaskLogic = new ArchivedMobileTaskLogic();

            // Only the first id is used; the download receives the application context.
            ArchivedMobileTask current = historyTaskLogic.downloadWorkOrder(taskIdArray[0], getActivity().getApplicationContext());
            // A failed download leaves the map without the history task.
            if(current == null){
                return null;
            }

            // Convert to mobileTask
            MobileTask convertedTask = new MobileTask();
            convertedTask.setMobileTaskId(current.getArchivedMobileTaskId());
            convertedTask.setName(current.getName());
            convertedTask.setCode(current.getCode());
            convertedTask.setKml(current.getKml());
            convertedTask.setLon(current.getLongitude());
            convertedTask.setLat(current.getLatitude());
            convertedTask.setDeadline(current.getDeadLine());
            // The type "history_task" makes addTaskPoints skip the priority lookup, so the point
            // gets the priority string "null".
            convertedTask.setType("history_task");

            // Appended off the main thread; AddPoints reads the list only after this task reports
            // FINISHED.
            mMobileTaskList.add(convertedTask);

            if(convertedTask.getKml() != null){
                mMapKml = convertedTask.getKml();
                mMapKml = mMapKml.substring(9, mMapKml.length() - 4);
            }

            mIsSingleTask = true;

            return convertedTask;
        }

        /**
         * The title is set from the downloaded task only when the download succeeded and the host
         * activity has an action bar.
         */
        @Override
        protected void onPostExecute(MobileTask task) {
            if(dialog.getShowsDialog()){
                dialog.dismiss();
            }

            // History mode is reached only through intent extras, so the host here is the
            // MapActivity cast below.
            ActionBar actionBar = ((MapActivity)getActivity()).getSupportActionBar();
            if(actionBar != null && task != null){
                actionBar.setTitle(task.getName());
            }
        }
    }

    /**
     * Delays drawing until any history download has finished and the page has had time to load,
     * then sends layer, points and start position to the page.
     */
    class AddPoints extends AsyncTask<Void,Void,Void> {
        ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogFragment.newInstance(null, getString(R.string.opening));
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "openingDialog");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Wait history task
            if(mDownloadHistoryTask != null){
                // Checks every 10 ms until the history task reports FINISHED, so its task and KML
                // are already in the shared fields.
                while (mDownloadHistoryTask.getStatus() != Status.FINISHED){
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Initial delay
            int counter = 0;
            // Four one-second sleeps give the page about 4 seconds; an interrupted sleep still
            // advances the counter.
            while(counter < 4){
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                counter++;
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Skipped when the fragment was detached during the wait, because getActivity and
            // resources would no longer be available.
            if(isAdded()){
                if(dialog.getShowsDialog()){
                    dialog.dismiss();
                }

                // Tells the page whether it is showing a single item before any layer or points
                // are added.
                runJavaScriptFunction("javascript:setSingleTask("+mIsSingleTask+")");

                if(mIsFirstStart){
                    setLayer(currentMapPosition);
                    mIsFirstStart = false;
                }

                // Null fields in tasks or storage sites throw NullPointerException; it is caught
                // so that showStart still runs afterwards.
                try{
                    addTaskPoints();
                    addStoragePoints();
                }catch(NullPointerException e){
                    e.printStackTrace();
                }

                // The saved start position is restored last, after the points are on the map.
                showStart();
            }
        }
    }
}
