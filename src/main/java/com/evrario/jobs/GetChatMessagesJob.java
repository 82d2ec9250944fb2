/*
 * Fetches one page of a conversation's messages and posts it as a ChatMessagesEvent on the shared
 * event bus. The caller drives paging: lastID and nextRel go to the server unchanged, and the
 * next-page link from the reply is handed back in the event for the next job. Cancellation is
 * checked before the request and again before posting, and retries are disabled, so one run posts
 * at most one event.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.ChatMessagesEvent;
import com.evrario.model.responses.ConversationResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

public class GetChatMessagesJob extends BaseJob {
    public static final String TAG = "GetChatMessagesJob";
    private String href;
    private String lastID, nextRel;

    public GetChatMessagesJob(String href, String lastID, String nextRel) {
        this(href, lastID, nextRel, Priority.HIGH);
    }

    public GetChatMessagesJob(String href, String lastID, String nextRel, int priority) {
        super(new Params(priority).requireNetwork().addTags(TAG));
        this.href = href;
        this.lastID = lastID;
        this.nextRel = nextRel;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (isCancelled()) {
            return;
        }

        ConversationResponse response = PWALServerApi.getConversationDetails(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), href, lastID, nextRel);
        if (response != null && response.getConversation() != null && response.getConversation().getMessages() != null) {
            String realNextRel = null;
            if (response.getConversation().getRel() != null) {
                realNextRel = response.getConversation().getRel().getNext();
            }
            if (!isCancelled()) {
                // The two flags tell listeners whether this page came from a lastID or a nextRel
                // request; realNextRel stays null when the reply has no rel block.
                MyApplicationContext.eventBus.post(new ChatMessagesEvent(response.getConversation().getMessages(), lastID != null, nextRel != null, realNextRel));
            }
        } else {
            if (!isCancelled()) {
                // A failed fetch still reports which kind of page was asked for, with null
                // messages and no next link.
                MyApplicationContext.eventBus.post(new ChatMessagesEvent(null, lastID != null, nextRel != null, null));
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        return 0;
    }
}
