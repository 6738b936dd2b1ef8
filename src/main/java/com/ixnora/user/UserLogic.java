package com.ixnora.user;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.common.Utils;
import com.ixnora.logic.BaseLogic;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Class to provide login for mobile client.
 *
 */
public class UserLogic extends BaseLogic {

    private static final String TAG = "UserLogic";

    // General access to preferences
    SharedPreferences mPreferences;

    public UserLogic() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Method to send authentication request to server to get user information.
     *
     * @param user - object in which network code, username, hashed password and language are stored.
     * @param language - users current language.
     * @return LogicResponse that holds success flag and any possible error message.
     */
    public LogicResponse login(User user, String language) {

        SOAPRequestFactory rf = new SOAPRequestFactory(this.context);

        try {
            SoapSerializationEnvelope soapEnvelope = rf.sendRequest(rf.buildAuthRequest(SOAPRequestFactory.AUTH_REQUEST,
                    user.getUsername(),
                    user.getNetworkCode(),
                    user.getPassword(),
                    user.getLanguage(),
                    language));

            SOAPResponseParser parser = new SOAPResponseParser();

            if (parser.authParser(soapEnvelope)) {
                String[] availableLanguages = parser.getResponseMessages().get("languages").split(",");
                String rootUrl = parser.getResponseMessages().get("serviceUrl");
                String trackingUrl = parser.getResponseMessages().get("trackingUrl");
                boolean storageManagement = Boolean.parseBoolean(parser.getResponseMessages().get("storageManagement"));
                String measurements = parser.getResponseMessages().get("systemsOfMeasurements");
                String mapProperties = parser.getResponseMessages().get("mapProperties");
                boolean dataCollectionManagement = Boolean.parseBoolean(parser.getResponseMessages().get("dataCollectionManagement"));

                // Save storage management boolean preference
                mPreferences.edit().putBoolean("storageManagement", storageManagement).commit();

                // Save data collection management boolean preference
                mPreferences.edit().putBoolean("dataCollectionManagement", dataCollectionManagement).commit();

                // Update map properties preferences
                setBaseMapProperties(mapProperties);

                // Save received information to user entity (methods with external list)
                user.setAvailableLanguages(availableLanguages);
                user.setInstanceUrl(rootUrl);
                user.setTrackingUrl(trackingUrl);
                user.setSystemsOfMeasurements(measurements);
                user.setMapProperties(mapProperties);

                this.dataStore.save(user);

                return new LogicResponse(true, "", User.class);
            } else {
                return new LogicResponse(false, parser.getFaultMessage(), User.class);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return new LogicResponse(false,ex.getMessage(), User.class);
        }
    }

    /**
     * Save map properties that are retrieved from server
     * @param mapProperties String containing properties
     */
    private void setBaseMapProperties(String mapProperties) {

        String[] split = mapProperties.split(",");

        // Always the same order of properties (for time being)
        String mapLayer = split[0];
        String mapBaseLat = split[1];
        String mapBaseLon = split[2];
        String mapZoomLevel = split[3];

        // Save preferences
        mPreferences.edit().putString("mapLayer", mapLayer).commit();
        mPreferences.edit().putString("mapBaseLat", mapBaseLat).commit();
        mPreferences.edit().putString("mapBaseLon", mapBaseLon).commit();
        mPreferences.edit().putString("mapZoomLevel", mapZoomLevel).commit();

        // Set map layers
        if(mapLayer.equals("OSM_BASIC")) {
            mPreferences.edit().putString("map_layers", "0").commit();
        }

        if(mapLayer.equals("WMS_MML")) {
            mPreferences.edit().putString("map_layers", "1").commit();
        }

        if(mapLayer.equals("WMS_MML_TAUSTAT")) {
            mPreferences.edit().putString("map_layers", "2").commit();
        }

        if(mapLayer.equals("WMS_MML_ORTO")) {
            mPreferences.edit().putString("map_layers", "3").commit();
        }

    }

    /**
     * Method to update information to user object.
     *
     * @param user - holds user information from login activity.
     * @return - true if update was success.
     */
    public LogicResponse update(User user) {
        if (this.dataStore.save(user)) {
            return new LogicResponse(true, "", User.class);
        }

        return new LogicResponse(false, "", User.class);
    }

    /**
     * Method to get locally saved between activities user.
     *
     * @return - user object, or null if no user with an instance url is stored.
     */
    public User get() {
        try {
            User storedUser = (User) this.dataStore.get(User.class);

            if (storedUser.getInstanceUrl() != null)
                return storedUser;
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return null;
        }

        return null;
    }

    /**
     * Method to delete user information.
     *
     * @param user - user that is logging out.
     * @return - true if success.
     */
    public LogicResponse logout(User user) {
        try {
            if (this.dataStore.delete(user)) {
                return new LogicResponse(true, "", User.class);
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return new LogicResponse(false, "", User.class);
        }

        return new LogicResponse(false, "", User.class);
    }

    /**
     * Method to check if user input is equal to system user.
     *
     * @param user - user that made login.
     * @param systemUser - user from local store.
     * @return - true if equals.
     */
    public LogicResponse isEqual(User user, User systemUser) {
        try {
            if (Utils.isNullOrEmpty(user.getNetworkCode()) || Utils.isNullOrEmpty(systemUser.getNetworkCode())) {
                throw new RuntimeException("Cannot validate null organization code.");
            } else if (Utils.isNullOrEmpty(user.getUsername()) || Utils.isNullOrEmpty(systemUser.getUsername())) {
                throw new RuntimeException("Cannot validate null username.");
            } else if (Utils.isNullOrEmpty(user.getPassword()) || Utils.isNullOrEmpty(systemUser.getPassword())) {
                throw new RuntimeException("Cannot validate null password.");
            } else if (!user.getNetworkCode().equals(systemUser.getNetworkCode())) {
                throw new RuntimeException("Organization codes don't match.");
            } else if (!user.getUsername().equals(systemUser.getUsername())) {
                throw new RuntimeException("Usernames don't match.");
            } else if (!Utils.getMd5Digest(user.getPassword()).equals(systemUser.getPassword())) {
                throw new RuntimeException("Passwords don't match.");
            }

            return new LogicResponse(true, "", User.class);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), User.class);
        }
    }
}
