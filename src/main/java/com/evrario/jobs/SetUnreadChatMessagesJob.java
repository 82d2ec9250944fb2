/*
 * Tells the server to update the last unread chat message for one user href. The call is skipped
 * if the job was already cancelled. No result is reported.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Priority;

/**
 * Updates the last unread chat message of a user on the server
 */
public class SetUnreadChatMessagesJob extends BaseJob {

    public static final String TAG = "SetUnreadChatMessagesJob";
    public static final String CHAT_PREFIX_HREF_TAG = "chat_";
    private final String userHref;

    public SetUnreadChatMessagesJob(String userHref) {
        // Besides TAG, each job gets a per-user tag such as "chat_" + href, so pending jobs for
        // one chat can be found or cancelled by tag. The shared ChatJob group runs them one at a
        // time.
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG, CHAT_PREFIX_HREF_TAG + userHref).groupBy("ChatJob"));

        this.userHref = userHref;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        if (!isCancelled()) {
            PWALServerApi.updateLastUnreadMessage(getApplicationContext(), userHref);
        }

    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        // No retries: a failure ends the job.
        return 0;
    }
}
