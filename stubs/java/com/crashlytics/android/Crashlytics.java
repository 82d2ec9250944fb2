// Stand-in for Crashlytics: crash reports go to an outside service. Only keeps the user's email,
// the one member the code calls.
package com.crashlytics.android;

public class Crashlytics {

    private static String userEmail;

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static synchronized String getUserEmail() {
        return userEmail;
    }
}
