/*
 * Deletes a conversation on the server through a queued job that needs the network. It
 * authenticates with the credentials stored in shared preferences and only logs whether the server
 * confirmed the deletion.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.model.Conversation;
import com.evrario.model.responses.DeleteConvoResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.Priority;

public class DeleteConvoJob extends BaseJob {
    public static final String TAG = "DeleteConvoJob";
    private Conversation convo;

    public DeleteConvoJob(Conversation convo) {
        super(new Params(Priority.MEDIUM).requireNetwork().addTags(TAG));
        this.convo = convo;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // The conversation's href is what identifies it to the server, and the auth value is read
        // when the job runs rather than when it is queued.
        DeleteConvoResponse response = PWALServerApi.deleteConvo(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), convo.getHref());
        // A null response and a response whose deleted flag is false are both treated as failure.
        if (response != null && response.getDeleted()) {
            Log.i(TAG, "CONVO WAS DELETED!");
        } else {
            Log.e(TAG, "CONVO WAS NOT DELETED!");
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
