/*
 * Fetches a user's profile from its href and posts it in a UserDetailsEvent, or posts an event
 * with a null response on failure. Its static getParams also builds the queue parameters for the
 * photo and review jobs, so all three share this class's tag and the highest priority.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.UserDetailsEvent;
import com.evrario.model.User;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

public class GetUserDetailsJob extends BaseJob {
    public static final String TAG = "UpdateProfileJob";
    private String href;

    public GetUserDetailsJob(String href, boolean isCurrentUser) {
        super(getParams(isCurrentUser, false));
        this.href = href;
    }

    /**
     * For the current user, neverGroup false puts the job in the "cur_user" group so such jobs run
     * one at a time. Other users' jobs, and any built with neverGroup true, get no group. For
     * example, getParams(true, true), used by the photo and review jobs, yields no group.
     */
    public static Params getParams(boolean isCurrentUser, boolean neverGroup) {
        Params params = new Params(Priority.HIGHEST).requireNetwork().addTags(TAG);
        if (isCurrentUser) {
            if (!neverGroup) {
                params.groupBy("cur_user");
            }
        }
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (isCancelled()) {
            return;
        }
        PwalResponse response = PWALServerApi.getUserOnHref(LogicUtil.getUserAuthFromSharedPreferences(getApplicationContext()), href);
        if (!isCancelled()) {
            if (response != null && response.getUser() != null) {
                User responseUser = response.getUser();
                // The requested href is stamped onto the returned user before posting, so
                // listeners can tell which profile the event answers.
                responseUser.setHref(href);
                MyApplicationContext.eventBus.post(new UserDetailsEvent(response));
            } else {
                // A cancel during the request skips both branches, so no event is posted at all.
                MyApplicationContext.eventBus.post(new UserDetailsEvent(null));
            }
        }

    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
