package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.Priority;

/**
 * Sends one notification setting change to the server.
 */
public class NotificationChangeJob extends BaseJob {

    private String setting;
    private String val;
    public static final String TAG = "NotificationChangeJob";

    public NotificationChangeJob(String setting, String val) {
        // Persisted, so the job survives an app restart. One group, so changes reach the server
        // in the order they were made.
        super(new Params(Priority.LOW).
                requireNetwork().
                persist().
                addTags(TAG).
                groupBy(TAG));

        this.setting = setting;
        this.val = val;
    }

    @Override
    public void onAdded() {
    }

    /**
     * The request is sent from onRun, once there is a network. Without a 200 reply this throws,
     * so the job is run again.
     */
    @Override
    public void onRun() throws Throwable {
        PwalResponse notificationSettingsResponse =
                PWALServerApi.setNotificationSetting(getApplicationContext(),
                        LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()),
                        setting, val);

        if(notificationSettingsResponse == null || notificationSettingsResponse.getStatusCode() != 200){
            throw new Exception();
        }

    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }


}
