/*
 * Sends one chat message to a conversation on the server. On success it marks the local Message as
 * confirmed with the server's id and sent time, posts a ChatMessageConfirmedEvent and records the
 * send time in analytics. The job is persisted and grouped under the chat tag, so queued messages
 * survive restarts and go out one at a time. A missing message or reply throws, and
 * shouldReRunOnThrowable retries with growing delays up to the retry limit.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evrario.events.ChatMessageConfirmedEvent;
import com.evrario.model.Entity;
import com.evrario.model.db.Message;
import com.evrario.model.responses.SentChatMessageResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

public class PostChatMessageJob extends BaseJob {

    public static final String CHAT_MSG_TAG = "chat";
    private static final String TAG = "PostChatMessageJob";

    private Message messageToSend;
    /**
     * Used only in the log line; the confirmation event carries the server id instead.
     */
    private long messageID;

    private String href;

    public PostChatMessageJob(Message messageToSend, long messageID, String href) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(CHAT_MSG_TAG));
        this.messageToSend = messageToSend;
        this.messageID = messageID;
        this.href = href;

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // A null message throws and goes through the same backoff path as a failed send.
        if (messageToSend == null) {
            throw new Exception();
        }

        Log.i(TAG, "SENDING MESSAGE NUMBER " + messageID);

        Entity entity = new Entity();
        entity.setMessage(messageToSend);

        SentChatMessageResponse response = PWALServerApi.submitNewConversationMessage(
                LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), href, entity);

        if (response == null || response.getMessage() == null) {
            throw new Exception();
        }

        Log.i(getClass().getSimpleName(), response.getMessage().getBody());

        // The local object is updated in place before the event is posted, so receivers of the
        // event see it already confirmed.
        messageToSend.setUnConfirmed(false);
        //take over the server id and sent_at time from the server's copy of the message
        messageToSend.setServerID(response.getMessage().getServerID());
        messageToSend.setSent_at(response.getMessage().getSent_at());
        MyApplicationContext.eventBus.post(new ChatMessageConfirmedEvent(
                messageToSend, response.getMessage().getServerID()));

        LogicUtil.setMixpanelProperty(getApplicationContext(),
                "Date of Last Message Sent", LogicUtil.getMixpanelCurrentTimeString());
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable t, int curRunCount, int maxRunCount) {

        Log.e(TAG, "shouldReRunOnThrowable -> " + t.getMessage());
        // The delay doubles per run from 1000 ms: run 1 waits 1 s, run 2 waits 2 s, run 3 waits 4
        // s. After the fourth run the limit stops further runs and onCancel logs it.
        return RetryConstraint.createExponentialBackoff(curRunCount, 1000);

    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.e(TAG, "TASK CANCELLED");
    }

    @Override
    protected int getRetryLimit() {
        return 4;
    }

}
