// Stand-in for the Facebook SDK's AppInviteDialog: app invites are an outside Facebook service. It
// can never be shown (callers fall back to their own share), and show() only logs that it does
// nothing.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Log.i("AppInviteDialog", "show does nothing: there is no Facebook service here (" + content.getApplinkUrl() + ")");
    }
}
