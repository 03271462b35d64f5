/*
 * Defines app-wide constants: the protocol version, a miles-to-kilometres factor, the extra and
 * bundle keys shared between activities, and the service endpoint URLs, each formed by appending a
 * method name to a base URL read once when the class loads.
 */
package com.torrano;

public class Constants {
    public static final String ProtocolVersion = "1.7.1";

    // The system property "torrano.baseUrl" points the app at another server.
    private static final String baseUrl = System.getProperty("torrano.baseUrl", "https://service.example/Api.asmx/");

    /**
     * Kilometres per mile, so 10 miles times this gives about 16.09 km.
     */
    public static final double MILE = 1.609344;

    public static final String MESSAGE = "message";
    public static final String SUCCESS = "success";
    public static final String BundleVehicles = "vehicles";
    public static final String BundleVehicle = "vehicle";
    public static final String ACCOUNT_STATUS  = "accountStatus";
    public static final String LOGGED_IN  = "loggedIn";
    public static final String LOCATIONS  = "locations";
    public static final String REQUEST_PERIOD = "requestPeriod";
    public static final String REQUEST_TIMEOUT = "requestTimeout";


    /**
     * These URLs are fixed when the class initialises, so setting the base URL property after that
     * has no effect on them.
     */
    public static final String LoginUrl = baseUrl + "Authenticate";
    public static final String LogoutUrl = baseUrl + "Logout";
    public static final String GetUserParams = baseUrl + "GetUserParams";
    public static final String GetAllData = baseUrl + "GetAllDataWithVersion";
    public static final String GetAppSettings = baseUrl + "GetAppSettings";
}
