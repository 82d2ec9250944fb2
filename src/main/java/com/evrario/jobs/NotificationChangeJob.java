package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;

/**
 * Sends one notification setting change to the server.
 */
public class NotificationChangeJob extends BaseJob {

    private String setting;
    private String val;
    public static final String TAG = "NotificationChangeJob";

    public NotificationChangeJob(String setting, String val) {
        // Persisted, so the job survives an app restart.
        super(new Params(200).
                requireNetwork().
                persist().
                addTags(TAG));

        this.setting = setting;
        this.val = val;
    }

    /**
     * The request is sent from onAdded, when the job is queued, not from onRun, which is empty.
     * The reply's status code has no effect.
     */
    @Override
    public void onAdded() {
        //NOTE: the call is made synchronously, right when the job is added

        PwalResponse notificationSettingsResponse =
                PWALServerApi.setNotificationSetting(getApplicationContext(),
                        LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()),
                        setting, val);

        if(notificationSettingsResponse != null && notificationSettingsResponse.getStatusCode() == 200){
        }

    }

    @Override
    public void onRun() throws Throwable {
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }


}
