// Stand-in for the Facebook SDK's AppLinkData: deferred app links come from Facebook's servers, an
// outside service. Fetching does nothing but log that it does nothing.
package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private Bundle argumentBundle;

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        Log.i("AppLinkData", "fetchDeferredAppLinkData does nothing: there is no Facebook service here");
    }

    public Bundle getArgumentBundle() {
        return argumentBundle;
    }
}
