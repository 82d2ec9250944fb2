/*
 * Loads one page of the user's conversations and posts it with the unread count and next-page link
 * as a GetConversationsEvent. It then stores the other party of each conversation in the local
 * user table. Every instance joins CHAT_GROUP, so the queue runs these jobs one after another. A
 * splash request also keeps its event in the static splashEvent field, so the event can still be
 * read after posting. Retries are off, and a null reply or null conversation list posts an event
 * with no conversations.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.GetConversationsEvent;
import com.evrario.model.Conversation;
import com.evrario.model.User;
import com.evrario.model.UserDao;
import com.evrario.model.responses.ChatResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import java.util.ArrayList;

/**
 * Gets the nextRel (null for first request) and returns conversations, an unread count
 */
public class GetConversationsJob extends BaseJob {
    public static final String CHAT_GROUP = "ChatJob";
    public static final String TAG = "GetConversationsJob";
    public static final String TAG_FIRST = "GetConversationsJobFirst";
    /**
     * Overwritten by each successful splash request and not cleared here, so it holds only the
     * latest such event.
     */
    public static GetConversationsEvent splashEvent;
    private String nextRel;
    private boolean isFirstRequest;
    private boolean splashRequest = false;

    public GetConversationsJob(String nextRel, boolean isFirstRequest, int priority, String tagToUse, boolean splashRequest) {
        // tagToUse chooses the tag, such as TAG or TAG_FIRST, by which these jobs can be found or
        // cancelled; groupBy puts them all in one group so they run sequentially.
        super(new Params(priority).requireNetwork().addTags(tagToUse).groupBy(CHAT_GROUP));
        this.nextRel = nextRel;
        this.isFirstRequest = isFirstRequest;
        this.splashRequest = splashRequest;
    }

    public GetConversationsJob(String nextRel, boolean isFirstRequest, boolean splashRequest) {
        this(nextRel, isFirstRequest, Priority.HIGH, TAG, splashRequest);
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (isCancelled()) {
            return;
        }

        ChatResponse response = PWALServerApi.getConversations(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), nextRel);

        // If the job was cancelled while the request was in flight, the reply is dropped and
        // nothing is posted or saved.
        if (!isCancelled()) {
            if (response != null && response.getConversations() != null) {
                String newNextRel = null;
                if (response.getRel() != null) {
                    newNextRel = response.getRel().getNext();
                }
                GetConversationsEvent getConversationsEvent = new GetConversationsEvent(response.getConversations(), response.getUnreadCount(), newNextRel, isFirstRequest);
                if (splashRequest) {
                    splashEvent = getConversationsEvent;
                }
                // The event goes out before the users are written, so a listener reading the user
                // table right away may not see them yet.
                MyApplicationContext.eventBus.post(getConversationsEvent);

                // save users to database
                if (response.getConversations() != null && !response.getConversations().isEmpty()) {
                    ArrayList<User> usersFromConvos = new ArrayList<>();
                    for (Conversation conv : response.getConversations()) {
                        // Conversations whose other party has an empty or null id are skipped, so
                        // no user row is written without a key.
                        if (!TextUtils.isEmpty(conv.getWith().getId())) {
                            usersFromConvos.add(conv.getWith().toUser());
                        }
                    }
                    UserDao userDao = MyApplicationContext.daoSession.getUserDao();
                    // insertOrReplaceInTx writes the whole batch in one transaction, replacing
                    // existing rows with the same key.
                    userDao.insertOrReplaceInTx(usersFromConvos);
                }

            } else {
                // Failure reports zero unread and no next link but keeps isFirstRequest, so
                // listeners know which load failed.
                MyApplicationContext.eventBus.post(new GetConversationsEvent(null, 0, null, isFirstRequest));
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
