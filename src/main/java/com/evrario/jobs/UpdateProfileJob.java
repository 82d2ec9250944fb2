/*
 * Pushes selected parts of the current user's profile to the server in one putUser request. The
 * request's User starts with just the stored id and gains only the sections chosen by the flags.
 * updateFBTokenOnly takes its own path: it sends the access token of the given user, and on
 * success posts OptedIntoBetaEvent and sets a property, otherwise it shows an error toast. The
 * other path adds the device token, filter settings, and bio and details as chosen. A returned
 * user then replaces the current user in UserInteraction, and a failure there is silent. Jobs in
 * the same group, CURRENT_USER_TASK by default, run one at a time.
 */
package com.evrario.jobs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evrario.R;
import com.evrario.events.OptedIntoBetaEvent;
import com.evrario.model.Entity;
import com.evrario.model.LocationSuggestion;
import com.evrario.model.Settings;
import com.evrario.model.User;
import com.evrario.model.UserFilter;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;
import com.evrario.util.UserInteraction;

/**
 * Job for uploading a users profile to the server
 */
public class UpdateProfileJob extends BaseJob {
    private User user;
    private boolean updateProfile;
    private boolean updateFilters;
    public static final String TAG = "UpdateProfileJob";
    private boolean updateFBTokenOnly;
    /**
     * Default group for the constructors without a groupBy argument, so the current user's updates
     * run in order.
     */
    public static final String CURRENT_USER_TASK = "cur_user";


    /**
     * When updateFBTokenOnly is true, updateProfile and updateFilters are ignored.
     */
    public UpdateProfileJob(User user, String groupBy, boolean updateProfile, boolean updateFilters, boolean updateFBTokenOnly) {
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG).groupBy(groupBy));
        this.user = user;
        this.updateProfile = updateProfile;
        this.updateFilters = updateFilters;
        this.updateFBTokenOnly = updateFBTokenOnly;
    }

    public UpdateProfileJob(User user, String groupBy, boolean updateProfile, boolean updateFilters) {
        this(user, groupBy, updateProfile, updateFilters, false);
    }

    public UpdateProfileJob(User user, boolean updateProfile, boolean updateFilters, boolean updateFBTokenOnly) {
        this(user, CURRENT_USER_TASK, updateProfile, updateFilters, updateFBTokenOnly);
    }

    public UpdateProfileJob(User user, boolean updateProfile, boolean updateFilters) {
        this(user, CURRENT_USER_TASK, updateProfile, updateFilters, false);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Context mContext = getApplicationContext();

        Entity entity = new Entity();
        User tempUser = new User();
        // tempUser starts with only the stored id; the flags below decide which other fields it
        // gets before entity is sent.
        tempUser.setId(LogicUtil.getUserIdFromSharedPreferences(mContext));
        entity.setUser(tempUser);

        if (updateFBTokenOnly) {
            // only update the Facebook access token
            tempUser.setFacebook_access_token(user.getFacebook_access_token());

            // The given user contributes only its access token on this path.
            PwalResponse resp = PWALServerApi.putUser(LogicUtil.getUserAuthFromSharedPreferences(mContext), entity);
            if (resp != null && resp.getUser() != null) {
                MyApplicationContext.eventBus.post(new OptedIntoBetaEvent());
                // set on Mixpanel too
                LogicUtil.setMixpanelProperty(getApplicationContext(),
                        "Opt In Beta", true);
            }
            else
                // A toast needs a looper, which this job thread lacks, so it is shown from the main one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.there_was_a_generic_error, Toast.LENGTH_LONG).show();
                    }
                });
        } else {

            // now set the gcm token
            String gcmId = LogicUtil.getGCMIdFromSharedPreferences(mContext);
            // The device token and its platform string are sent only when one is stored.
            if (gcmId != null) {
                tempUser.setDevice_token(gcmId);
                tempUser.setDevice_token_platform("gcm");
            }

            // Prepare user Request
            if (updateFilters) {
                // get filters from SharedPreferences
                int minAge = LogicUtil.getFilterMinAge(mContext);
                int maxAge = LogicUtil.getFilterMaxAge(mContext);
                double distance = LogicUtil.getFilterMaxDistance(mContext);

                int typeChoice = LogicUtil.getFilterTypeChoice(mContext);
                String typeChoiceString = null;
                // typeChoice 0 leaves the type null, 2 maps to "l", and any other value maps to
                // "t".
                if (typeChoice != 0) {
                    if (typeChoice == 2)
                        typeChoiceString = "l";
                    else
                        typeChoiceString = "t";
                }

                LocationSuggestion locationSuggestion = LogicUtil.getFilterCity(mContext);
                // The stored filter city's id goes into Settings next to the filter.
                String spoofCityID = locationSuggestion.getId();

                // The distance is truncated to an int, so 12.9 becomes 12.
                UserFilter userFilter = new UserFilter(minAge, maxAge, (int) distance, typeChoiceString);
                Settings settings = new Settings(userFilter, spoofCityID);
                tempUser.setSettings(settings);
            }

            if (updateProfile) {
                // Only bio and details are copied from the given user.
                tempUser.setBio(user.getBio());
                tempUser.setDetails(user.getDetails());
            }

            PwalResponse putUser = PWALServerApi.putUser(LogicUtil.getUserAuthFromSharedPreferences(mContext), entity);
            if (putUser != null && putUser.getUser() != null) {
                // The server's copy of the user replaces the local current user.
                UserInteraction userInteraction = ((MyApplicationContext) getApplicationContext()).getUserInteraction();
                // save returning User
                userInteraction.setCurUser(putUser.getUser());

                // Filter values are written back from the returned user only when filters were
                // sent.
                if (updateFilters) {
                    // set settings of Filters
                    LogicUtil.setUserDetailsToSharedPreferences(mContext, putUser.getUser());
                }
                // User details are passed on through LogicUtil only when the profile was sent.
                if (updateProfile) {
                    // set mixpanel
                    LogicUtil.setMixpanelUserDetails(getApplicationContext(), false, putUser.getUser());
                }
            }
            // todo holprig, da nix bestätigt wird
        }

    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        // No retries: a throw from onRun ends the job.
        return 0;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }
}
