package com.evrario.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrario.screen.PwalWebScreen;

/**
 * Opens web pages and map locations, in the app or in other apps.
 */
public class HTMLUtils {

    private static final String TAG = "HTMLUtils";

    /**
     * Shows the page in the app's web screen, titled with title.
     */
    public static void openURL(Context context, String title, String url) {
        Intent intent = new Intent(context, PwalWebScreen.class);
        intent.putExtra(PwalWebScreen.KEY_WEB_URL, url);
        intent.putExtra(PwalWebScreen.KEY_WEB_TITLE, title);
        context.startActivity(intent);
    }

    /**
     * Opens the page in the browser (a Chrome tab when Chrome handles it).
     */
    public static void openChromeTab(Context context, String url) {
        openURLOutsideOfApp(context, url);
    }

    /**
     * Hands the link to whatever app handles it: the browser, or the store app for store links.
     */
    public static void openURLOutsideOfApp(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a map app at the point, with the label as the marker name when there is one.
     */
    public static void openMapAtLocation(Context context, double lat, double lng, String label) {
        String point = lat + "," + lng;
        String query = point + (label == null ? "" : "(" + Uri.encode(label) + ")");
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + query)));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app to open " + intent.getData());
        }
    }
}
