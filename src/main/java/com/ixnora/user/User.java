package com.ixnora.user;

/**
 * This class holds information about user.
 */
public class User {

    /**
     * Hold possible languages for this organization.
     */
    public String[] getAvailableLanguages() {
        return availableLanguages;
    }

    /**
     * Hold possible languages for this organization.
     *
     * @param availableLanguages - array of available languages.
     */
    public void setAvailableLanguages(String[] availableLanguages) {
        this.availableLanguages = availableLanguages;
    }

    private String[] availableLanguages;

    /**
     * Default constructor.
     */
    public User() {

    }

    private String systemsOfMeasurements;
    private String networkCode;
    private String username;
    private String password;
    private String language;
    private String instanceUrl;
    private String trackingUrl;
    private String mapProperties;


    /**
     * getter to return instance url
     * @return - instance url.
     */
    public String getInstanceUrl()
    {
        return this.instanceUrl;
    }

    /**
     * setter to set url
     * @param value - url where web service reside.
     */
    public void setInstanceUrl(String value)
    {
        this.instanceUrl = value;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * getter to return organization code.
     * @return - organization code.
     */
    public String getNetworkCode() {
        return networkCode;
    }

    /**
     * Method to set organization code to identify user to which organization  he/she belongs to..
     * @param organizationCode - organization code
     */
    public void setNetworkCode(String organizationCode) {
        this.networkCode = organizationCode;
    }

    /**
     * getter to return users password.
     * @return - user password.
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * setter to set user password.
     * @param value - password.
     */
    public void setPassword(String value)
    {
        this.password = value;
    }

    /**
     * getter to return user name.
     * @return - username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * setter to set user name.
     * @param value - username
     */
    public void setUsername(String value) {
        this.username = value;
    }

    public String getSystemsOfMeasurements() {
        return systemsOfMeasurements;
    }

    public void setSystemsOfMeasurements(String systemsOfMeasurements) {
        this.systemsOfMeasurements = systemsOfMeasurements;
    }

    public String getMapProperties() {
        return mapProperties;
    }

    public void setMapProperties(String mapProperties) {
        this.mapProperties = mapProperties;
    }
}
