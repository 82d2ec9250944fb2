/*
 * Confirms an email sign-up or login with the server using the user id and token. It then stores
 * the returned account's auth, id, href and details in shared preferences and reports the result
 * to analytics. A reply marked as sign-up queues an UploadPhotoJob for the registration photo and
 * posts no LoginEvent, while a plain login marks the login successful and posts LoginEvent(true).
 * A failed or empty reply posts LoginEvent(false).
 */
package com.evrario.jobs;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.crashlytics.android.Crashlytics;
import com.evrario.events.LoginEvent;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.CommonConstants;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import java.io.File;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJob extends BaseJob {

    /**
     * Used both as the queue tag and as the log tag in onCancel.
     */
    public static final String TAG = "ConfirmEmailSignUpJob";

    private String userID;
    private String token;
    private boolean fromSignUpEmail;

    public LoginJob(String userID, String token, boolean fromSignUpEmail) {
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG));
        this.userID = userID;
        this.token = token;
        this.fromSignUpEmail = fromSignUpEmail;

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        PwalResponse pwalResponse = null;
        // Exceptions from the request are only printed, so a network error ends in the
        // LoginEvent(false) branch rather than a retry.
        try{
            pwalResponse = PWALServerApi.confirmEmailSignUp(getApplicationContext(), userID, token);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(pwalResponse != null && pwalResponse.getUser() != null){


            boolean isSignUp = pwalResponse.getUser().getSignUp();
            Crashlytics.setUserEmail(pwalResponse.getUser().getEmail());

            Context mContext = getApplicationContext();
            //persist to sharedPrefs
            LogicUtil.setUserAuthToSharedPreferences(mContext, pwalResponse.getUser().getAuth());
            LogicUtil.setUserIdToSharedPreferences(mContext, pwalResponse.getUser().getId());
            LogicUtil.setUserHrefToSharedPreferences(mContext, pwalResponse.getUser().getHref());

            LogicUtil.setUserDetailsToSharedPreferences(mContext, pwalResponse.getUser());



            // Only the event name differs between the branches: both send Login type Email, and
            // the logins counter is incremented either way. Any analytics exception is printed and
            // ignored.
            try {
                LogicUtil.sendMixPanelIdentify(mContext, isSignUp, pwalResponse.getUser());
                JSONObject props = new JSONObject();

                if(isSignUp){

                    props.put("Login type", "Email");
                    LogicUtil.sendMixpanelEvent(mContext, "DidSignUp", props);
                }else{
                    //sign in
                    props.put("Login type", "Email");
                    LogicUtil.sendMixpanelEvent(mContext, "DidLogIn", props);
                }

                LogicUtil.incrementMixpanelProperty(mContext, CommonConstants.MXP_LOGINS);

            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

            if(isSignUp){
                String photoURIPath = LogicUtil.getRegistrationPhotoURI(mContext);
                if (!TextUtils.isEmpty(photoURIPath)) {

                    Uri photoURI = Uri.parse(photoURIPath);
                    // A stored path that is not a valid file URI makes URI or File throw out of
                    // onRun, which then reaches shouldReRunOnThrowable.
                    File imageFile = new File(new URI(photoURI.toString()));

                    // addJob is the blocking variant, so this returns only after the upload job is
                    // queued.
                    MyApplicationContext.jobManager.addJob(new UploadPhotoJob(imageFile, false));
                }


            }else{
                LogicUtil.setLoginSuccessful(mContext, true);
                MyApplicationContext.eventBus.post(new LoginEvent(true));

            }




        }else{
            MyApplicationContext.eventBus.post(new LoginEvent(false));

        }


    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.e(TAG, "onCancel");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable t, int curRunCount, int maxRunCount) {

        t.printStackTrace();

        return super.shouldReRunOnThrowable(t, curRunCount, maxRunCount);
    }

    /**
     * Zero retries: a thrown error is not run again, and onCancel logs the cancellation.
     */
    @Override
    protected int getRetryLimit() {
        return 0;

    }
}
