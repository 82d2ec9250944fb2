/*
 * Registers a new email account by building a JSON body from the registration form and chosen
 * location and submitting it. It then posts an EmailRegistrationEvent with success, or with the
 * server's error text. A successful submit also sends a Mixpanel event, and a cancelled job posts
 * a failure with no message.
 */
package com.evrario.jobs;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.birbit.android.jobqueue.Params;
import com.evrario.events.EmailRegistrationEvent;
import com.evrario.model.EmailRegistrationUser;
import com.evrario.model.LocationSuggestion;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class RegisterEmailUserJob extends BaseJob {

    public static final String TAG = "RegisterEmailUserJob";
    /**
     * The pattern is year, day, month: a birthday of 5 March 1990 formats as 1990/05/03.
     */
    public static final SimpleDateFormat BIRTHDAY_DATE_FORMAT = new SimpleDateFormat("yyyy/dd/MM");


    private EmailRegistrationUser user;
    private LocationSuggestion loc;


    public RegisterEmailUserJob(EmailRegistrationUser user, LocationSuggestion loc) {
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG));
        this.user = user;
        this.loc = loc;

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {


        JSONObject jo = new JSONObject();
        JSONObject joUser = new JSONObject();
        JSONObject joData = new JSONObject();

        // Resulting shape: user holds via=manual and data, and data holds birthday, first_name,
        // last_name, gender, email, password, location, place and an optional referrer_id. The
        // nested objects are filled after being put, which works because put stores the reference.
        jo.put("user", joUser);
        joUser.put("via", "manual");
        joUser.put("data", joData);

        joData.put("birthday", BIRTHDAY_DATE_FORMAT.format(user.birthday));
        joData.put("first_name", user.firstName);
        // A null or empty last name is sent as an empty string rather than left out.
        joData.put("last_name", TextUtils.isEmpty(user.lastName) ? "" : user.lastName);
        joData.put("gender", user.gender);

        joData.put("email", user.email);
        joData.put("password", user.password);

        // Both location and place get the suggestion's id.
        joData.put("location", loc.getId());

        //TODO: make a guess on the place...but we cannot assume the city they are searching for is the one they are going for?
        joData.put("place", loc.getId());

        //NOTE: THINK ABOUT TIMING - As soon as we log out, and start a fresh registration,
        //this ID could be deleted.

        String fbReferralID = LogicUtil.getFbAppInviteRefId(getApplicationContext());
        // The referrer id is added only when a non-empty one is stored.
        if(!TextUtils.isEmpty(fbReferralID)){
            joData.put("referrer_id", fbReferralID);
        }

        PwalResponse regUserResponse = null;

        // Submit errors are printed and fall through as a null response, so the failure event then
        // has a null message.
        try {
            regUserResponse = PWALServerApi.submitNewUser(jo);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (regUserResponse != null && regUserResponse.getUser() != null) {
            MyApplicationContext.eventBus.post(new EmailRegistrationEvent(true));

            //was a valid registration
            LogicUtil.sendMixpanelEvent(getApplicationContext(), "Email Sign Up Request");

        } else {

            // A response without a user still passes its error text to the event.
            String errorMsg = regUserResponse != null ? regUserResponse.getError() : null;
            MyApplicationContext.eventBus.post(new EmailRegistrationEvent(false, errorMsg));

        }

    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // Posts a failure with no message, so a cancelled job still produces an event.
        MyApplicationContext.eventBus.post(new EmailRegistrationEvent(false, null));
    }
}
