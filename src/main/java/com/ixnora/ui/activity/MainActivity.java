/*
 * Main screen activity that sends users without a stored account or instance URL to login, and
 * otherwise builds a navigation drawer whose menu depends on two feature flags in shared
 * preferences. When a network is available, a background auth request first loads server settings
 * into the preferences, and only then is the layout inflated and the drawer built; offline, the
 * layout is built at once from the flags saved earlier. Drawer items swap fragments into one
 * content frame under a shared tag. The task-list sync service follows the "sync" preference: it
 * is checked at creation and after every preference change, and stopped on destroy.
 */
package com.ixnora.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.ixnora.common.AndroidUtils;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;
import com.ixnora.sync.TaskListSyncService;
import com.ixnora.ui.MessageHandler;
import com.ixnora.ui.R;
import com.ixnora.ui.fragment.DataCollectionFragment;
import com.ixnora.ui.fragment.MapFragment;
import com.ixnora.ui.fragment.MessageFragment;
import com.ixnora.ui.fragment.StoragesFragment;
import com.ixnora.ui.fragment.TrackingFragment;
import com.ixnora.ui.fragment.WorkOrderFragment;
import com.ixnora.ui.view.BaseView;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.io.IOException;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own preference listener, registered only on the logged-in path of onCreate, so
 * preference changes re-evaluate the sync service from then on.
 */
public class MainActivity extends BaseView implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "MainActivity";
    /**
     * Tag given to each fragment placed in the content frame, so the fragment currently shown
     * there can be found by this tag.
     */
    public static final String CURRENT_FRAGMENT_TAG = "currentFragment";

    private SharedPreferences mPreferences;
    /**
     * The two flags below come from the storageManagement and dataCollectionManagement
     * preferences, are read just before the drawer is built, and only pick the drawer menu
     * resource.
     */
    private boolean mStorageActivated;
    private boolean mDataCollectionActivated;
    /**
     * Kept so stopService can be given a matching intent; it stays null until sync has been
     * enabled once in this instance, and the stop calls are skipped while it is null.
     */
    private Intent mTaskListSyncService;
    /**
     * Last fragment created by selectDrawerItem; choosing settings leaves it unchanged.
     */
    private Fragment mActiveFragment;
    /**
     * Assigned only in initNavigationDrawer, which runs after setContentView, so it is null before
     * the layout exists.
     */
    private DrawerLayout mDrawerLayout;
    Context context;

    /**
     * Set in onCreate to the most recently created instance and returned by getInstance.
     */
    private static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MAIN ACTIVITY", "STARTING...");
        Log.d("SERVICE DOMAIN", "https://service.example");
        Log.d("SERVICE PATH", "/app/api/ws/mobile?wsdl");
        Log.d("MAP URL", "https://service.example/map/");
        instance = this;
        context = getApplicationContext();
        AndroidUtils.getOverflowMenu(this);
        /* Get current user information */
        User currentUser = new UserLogic().get();

        // Preferences are fetched before the user check because both the online and offline
        // branches read the feature flags and sync setting from them.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a user or an instance URL no server call can be made, so the login screen is
        // opened and this activity finishes, skipping listener registration and the sync service.
        if (currentUser == null || currentUser.getInstanceUrl() == null) {
            //show login
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a login activity already in the task and removes
            // the activities above it.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginIntent);
            finish();
        } else {
            AndroidUtils.setSelectedLanguage(this);

            // With readAgain false, the defaults from the settings XML are applied only if they
            // were never applied before, so values the user changed are kept.
            PreferenceManager.setDefaultValues(this, R.xml.setting_activity, false);
            mPreferences.registerOnSharedPreferenceChangeListener(this);

            // Online, the layout is built in SendAuthRequest.onPostExecute after the server
            // settings are stored, so the drawer reflects them; offline, the last saved flags are
            // used, each false if never saved.
            if (ConnectionUtils.haveNetworkConnection(this)) {
                new SendAuthRequest().execute();
            } else {
                mStorageActivated = mPreferences.getBoolean("storageManagement", false);
                mDataCollectionActivated = mPreferences.getBoolean("dataCollectionManagement", false);
                setContentView(R.layout.activity_main);
                initNavigationDrawer();
            }
            // Runs immediately, without waiting for the auth task to finish.
            startStopSyncWithServer();
        }
    }

    /**
     * Initialising of Navigation Drawer
     */
    private void initNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);

        if (navigationView != null) {
            navigationView.inflateMenu(getDrawerMenuResource());
            setupDrawerContent(navigationView);
            // Work orders is shown as the starting screen, so the content frame is filled as soon
            // as the drawer exists.
            selectDrawerItem(R.id.navigation_work_orders);
        }

    }

    /**
     * Select different menu items at drawer, for different permission of a user
     * @return XML resource with menu items
     */
    private int getDrawerMenuResource() {
        // Neither flag gives the small menu, storage only gives the storage menu, data collection
        // only gives the data collection menu, and both give the full menu.
        int menuId;
        if (!mStorageActivated && !mDataCollectionActivated) {
            menuId = R.menu.small_drawer;
        } else if (mStorageActivated && !mDataCollectionActivated) {
            menuId = R.menu.storage_drawer;
        } else if (!mStorageActivated && mDataCollectionActivated) {
            menuId = R.menu.data_collection_drawer;
        } else {
            menuId = R.menu.full_drawer;
        }

        return menuId;
    }

    /**
     * Getting the drawer content
     * @param navigationView Navigation view
     */
    private void setupDrawerContent(final NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        int menuItemId = menuItem.getItemId();
                        selectDrawerItem(menuItemId);
                        // Settings opens a separate activity, so it is not checked and the
                        // previously shown item stays highlighted.
                        if (menuItemId != R.id.navigation_settings) {
                            menuItem.setChecked(true);
                        }
                        // Drawers are closed after every selection, settings included.
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });

    }

    /**
     * Select specific fragment of menu item in drawer
     * @param menuItemId item at menu
     */
    private void selectDrawerItem(int menuItemId) {
        // Each selection creates a new fragment instance; an id without its own case falls back to
        // WorkOrderFragment.
        switch(menuItemId) {
            case R.id.navigation_work_orders:
                mActiveFragment = new WorkOrderFragment();
                break;
            case R.id.navigation_tracking:
                mActiveFragment = new TrackingFragment();
                break;
            case R.id.navigation_message:
                mActiveFragment = new MessageFragment();
                break;
            case R.id.navigation_storages:
                mActiveFragment = new StoragesFragment();
                break;
            case R.id.navigation_data_collection:
                mActiveFragment = new DataCollectionFragment();
                break;
            case R.id.navigation_map:
                mActiveFragment = new MapFragment();
                break;
            // Settings starts an activity and leaves mActiveFragment as it was.
            case R.id.navigation_settings:
                startSettingsActivity();
                break;
            default:
                mActiveFragment = new WorkOrderFragment();

        }
        // Skipped for settings so the fragment already shown is not committed again.
        if (menuItemId != R.id.navigation_settings) {
            changeFragment(mActiveFragment);
        }
    }

    /**
     * Start settings activity.
     */
    private void startSettingsActivity() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * Select fragment of a menu item
     * @param fragment current fragment
     */
    private void changeFragment(Fragment fragment) {
        // replace removes whatever is in content_frame; commit schedules the transaction rather
        // than running it immediately.
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, CURRENT_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Starts or stops the task list synchronisation service.
     */
    private void startStopSyncWithServer() {
        // Called from onCreate and from every preference change, so any change of key re-evaluates
        // whether the service should run.
        boolean isSyncEnabled = isSyncWithServerEnabled();

        if (isSyncEnabled) {
            // Calling startService on a service that is already running delivers another start
            // command to it instead of creating a second instance.
            mTaskListSyncService = new Intent(MainActivity.this, TaskListSyncService.class);
            startService(mTaskListSyncService);
        }
        else {
            // Only an intent created earlier by this instance is used to stop the service.
            if (mTaskListSyncService != null) {
                stopService(mTaskListSyncService);
            }
        }
    }

    /**
     * Returns TRUE if the task list synchronisation service is enabled.
     */
    private boolean isSyncWithServerEnabled() {
        // Defaults to true, so sync is on unless the preference has been set to false.
        return mPreferences.getBoolean("sync", true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /* Get current user information */
        User currentUser = new UserLogic().get();
        // Applies the stored user's language on every start, not only on creation.
        if (currentUser != null) {
            AndroidUtils.changeLanguage(currentUser.getLanguage(), this);
        }

        // An intent without extras makes getExtras() return null; the resulting
        // NullPointerException is caught and handled as not a first start.
        try {
            boolean firstStart = getIntent().getExtras().getBoolean("firstStart", false);
            if (firstStart) {
                // The reference lists are downloaded on a background thread, so onStart returns
                // without waiting.
                new FirstStartDataDownload().execute();
            }
        } catch (NullPointerException exception) {
            Log.d(TAG, "First start is null");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MAIN ACTIVITY", "RESUMING...");
        // Each WorkOrderFragment in the manager, matched by simple class name, is detached and
        // reattached, which rebuilds its view so it shows current data after returning to this
        // screen.
        FragmentManager fm = this.getSupportFragmentManager();
        if(fm.getFragments() != null) {
            for (Fragment fr : fm.getFragments()) {
                if(fr != null) {
                    String name = fr.getClass().getSimpleName();
                    if (name.equals("WorkOrderFragment")) {
                        fm.beginTransaction().detach(fr).attach(fr).commit();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int actionId = item.getItemId();

        // The home button opens the drawer from the start edge instead of navigating up.
        if (actionId == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A successful result for request code 0 restarts the login screen and closes this
            // activity.
            case 0:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            // Camera results arrive at the activity, so they are forwarded to the fragment tagged
            // "quick_menu" when that fragment exists.
            case AndroidUtils.REQUEST_CAMERA_IMAGE_CAPTURE: {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("quick_menu");

                if (currentFragment != null) {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
        }
    }

    /**
     * Returns null until an instance has run onCreate.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Background auth request whose response settings are stored before the layout and drawer are
     * built in onPostExecute.
     */
    private class SendAuthRequest extends AsyncTask<Void, Void, Void> {

        private SOAPRequestFactory soapRequest;
        private SOAPResponseParser soapResponse;

        public SendAuthRequest() {
            this.soapRequest = new SOAPRequestFactory(MainActivity.this);
            this.soapResponse = new SOAPResponseParser();
        }

        /**
         * The user is read again on the background thread, and the auth request carries username,
         * network code, password, language and an empty last argument. IO or XML errors are only
         * logged, and onPostExecute still runs, so the drawer is then built from the flags saved
         * earlier.
         */
        @Override
        protected Void doInBackground(Void... params) {

            //create the request and send it
            /* Get current user information */
            final User currentUser = new UserLogic().get();

            if(currentUser!=null) {
                try {
                    SoapSerializationEnvelope xmlEnvelope = soapRequest.sendRequest(
                            soapRequest.buildAuthRequest(
                                    SOAPRequestFactory.AUTH_REQUEST,
                                    currentUser.getUsername(),
                                    currentUser.getNetworkCode(),
                                    currentUser.getPassword(),
                                    currentUser.getLanguage(),
                                    "")
                    );
                    //load user setting into sharedPreferences
                    setupSettings(xmlEnvelope);
                } catch (IOException e) {
                    Log.d(TAG, "IOException on auth request sending");
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    Log.d(TAG, "XmlPullParserException on auth request sending");
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground, so the flags read here include anything
            // setupSettings stored.
            mStorageActivated = mPreferences.getBoolean("storageManagement", false);
            mDataCollectionActivated = mPreferences.getBoolean("dataCollectionManagement", false);
            setContentView(R.layout.activity_main);
            initNavigationDrawer();
        }

        /**
         * settingsParser is given the envelope together with the preferences; the systems of
         * measurements from its result are copied onto the stored user, which is then saved with
         * update. A null envelope changes nothing.
         */
        private void setupSettings(SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
            if (envelope != null) {
                UserLogic userLogic = new UserLogic();
                User user = userLogic.get();
                user.setSystemsOfMeasurements(soapResponse.settingsParser(envelope, mPreferences).getSystemsOfMeasurements());
                userLogic.update(user);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back shows an exit confirmation dialog instead of finishing directly.
        MessageHandler.showExitDialog(this, R.string.exitNotice);
    }

    @Override
    public boolean onKeyUp(int keycode, @NonNull KeyEvent event) {
        // The hardware menu key opens the drawer, like the home button, once the drawer is set up.
        if (keycode == KeyEvent.KEYCODE_MENU && mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onKeyUp(keycode, event);
    }

    /**
     * AsyncTask for downloading and saving trees and materials at first start.
     */
    private class FirstStartDataDownload extends AsyncTask<Void, Void, Void> {

        private SOAPRequestFactory request;
        private SOAPResponseParser soapResponse;

        FirstStartDataDownload() {
            request = new SOAPRequestFactory(MainActivity.this);
            soapResponse = new SOAPResponseParser();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                setupTreeSpecies();
                // When both tasks are started with execute() on the default serial executor, this
                // runs after the SendAuthRequest started in onCreate, so the flag includes the
                // settings that request stored.
                if (mPreferences.getBoolean("storageManagement", false)) {
                    setupMaterialTypes();
                    setupDestinations();
                    setupHarvestingMethods();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException during loading lists on first start");
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Log.e(TAG, "XmlPullParserException during loading lists on first start");
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Setting up harvesting method list
         * @throws IOException if there are no instances to read/write for the stream
         * @throws XmlPullParserException if the XML is not well-formed
         */
        private void setupHarvestingMethods() throws IOException, XmlPullParserException {
            // Each setup method follows the same pattern: build the request, send it, and parse
            // the response with this activity as context; a null envelope is skipped without an
            // error.
            SoapSerializationEnvelope method = request.sendRequest(request.buildHarvestingMethodListRequest());

            if (method != null) {
                soapResponse.harvestingMethodParser(method, MainActivity.this);
            }
        }

        /**
         * Setting up tree species
         * @throws IOException if there are no instances to read/write for the stream
         * @throws XmlPullParserException if the XML is not well-formed
         */
        private void setupTreeSpecies() throws IOException, XmlPullParserException {
            SoapSerializationEnvelope treeSpecie = request.sendRequest(request.buildDownloadTreeSpecieRequest());

            if (treeSpecie != null) {
                soapResponse.treeTypesParser(treeSpecie, MainActivity.this);
            }
        }

        /**
         * Setting up material types
         * @throws IOException if there are no instances to read/write for the stream
         * @throws XmlPullParserException if the XML is not well-formed
         */
        private void setupMaterialTypes() throws IOException, XmlPullParserException {
            SoapSerializationEnvelope materialType = request.sendRequest(request.buildMaterialTypeListRequest());

            if (materialType != null) {
                soapResponse.materialTypeParser(materialType, MainActivity.this);
            }
        }

        /**
         * Setting up destination
         * @throws IOException if there are no instances to read/write for the stream
         * @throws XmlPullParserException if the XML is not well-formed
         */
        private void setupDestinations() throws IOException, XmlPullParserException {
            SoapSerializationEnvelope destination = request.sendRequest(request.buildStorageDestinationListRequest());

            if (destination != null) {
                soapResponse.destinationParser(destination, MainActivity.this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the sync service only when this instance started it.
        super.onDestroy();

        if (mTaskListSyncService != null) {
            stopService(mTaskListSyncService);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        startStopSyncWithServer();
    }
}
