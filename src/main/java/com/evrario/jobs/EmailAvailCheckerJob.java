/*
 * Asks the server whether an email address is available, running through the job queue, and posts
 * the answer together with that email on the event bus.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.EmailConfirmedEvent;
import com.evrario.server.PWALServerApi;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

public class EmailAvailCheckerJob extends BaseJob {
    public static final String TAG = "EmailAvailCheckerJob";
    private String email;

    public EmailAvailCheckerJob(String email) {
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.email = email;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        boolean isAvail = PWALServerApi.isEmailValid(email);
        // The event carries the email, so when several checks are queued, listeners can tell which
        // address an answer belongs to.
        MyApplicationContext.eventBus.post(new EmailConfirmedEvent(email, isAvail));
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }
}
