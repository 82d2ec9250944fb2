package com.evrario.util;

/**
 * Analytics property and event names, and the address reports go to.
 */
public class CommonConstants {

    public static final String MXP_MEMBER_SINCE = "Member Since";
    public static final String MXP_LOGINS = "Logins";
    public static final String MXP_FILTER_CITY = "Filter City";
    public static final String MXP_FILTER_COUNTRY = "Filter Country";
    public static final String MXP_DID_SEARCH_CITY = "DidSearchCity";

    /**
     * An array, as Intent.EXTRA_EMAIL expects.
     */
    public static final String[] REPORT_EMAIL = {"support@social-app.example"};
}
