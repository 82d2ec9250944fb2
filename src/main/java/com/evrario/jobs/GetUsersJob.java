/*
 * Loads nearby users for the current account and posts them on the app event bus. It works in one
 * of two ways: it follows a server-supplied next link for another page, or it first waits for a
 * device location. In the location mode the constructor subscribes this job to fused location
 * updates on the main looper, onLocationChanged stores each fix in currentLocation, and onRun
 * polls that field on the job thread until it holds a usable fix or a timeout hits. It then
 * optionally PUTs the fix and device token, queues GetRecoUsersJob, fetches users near the fix,
 * posts them, caches them in the local database and records the geocoded city as an analytics
 * property. The subscription is removed once a fix is taken, on the no-location failure, and in
 * onCancel.
 */
package com.evrario.jobs;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.birbit.android.jobqueue.Params;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.evrario.events.UsersLoadedEvent;
import com.evrario.model.Entity;
import com.evrario.model.User;
import com.evrario.model.UserDao;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;
import com.evrario.util.UserInteraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GetUsersJob extends BaseJob implements LocationListener {

    public static final int ADDITIVE_USERS_SIZE = 30;
    /**
     * INITIAL_USERS_SIZE is the count asked for by the location-based fetch in onRun.
     */
    public static final int INITIAL_USERS_SIZE = 30;

    /**
     * Both timeouts are in milliseconds, measured from the first pass of the wait loop. After 1500
     * the loop starts falling back to the last known fix, and after 8000 with still no fix the job
     * gives up and posts a no-location failure.
     */
    private static final long LOCATION_SEARCH_TIMEOUT = 1500;
    private static final long ERROR_TIMEOUT = 8000;
    /**
     * Set once in the constructor from the fused provider's last known location and used only as
     * the fallback fix in onRun; transient keeps these four fields out of Java serialization of
     * the job.
     */
    private transient Location lastSavedLocation = null;
    /**
     * Written by onLocationChanged on the main thread and polled by onRun on the job thread; the
     * whole location path works from this fix.
     */
    private transient Location currentLocation = null;
    private transient LocationRequest mLocationRequest;
    private transient GoogleApiClient mGoogleApiClient;

    public static final String TAG = "GetUsersJob";
    /**
     * When true, onRun also PUTs the fix, user id and device token to the server before fetching
     * users.
     */
    private boolean firstFire = false;

    /**
     * The server's link to the next page; set only by the paginated constructor and passed
     * unchanged to getUsers.
     */
    private String nextRelRequest;
    private boolean isPaginatedRequest = false;
    private boolean splashRequest = false;

    /**
     * Holds the last event posted by a splash request; it is static, so it outlives this job and
     * is overwritten by the next splash post.
     */
    public static UsersLoadedEvent splashEvent;

    //used for additive data grabbing (when we want to supplement the users we already have)
    //
    public GetUsersJob(String nextRelRequest){
        // groupBy puts every GetUsersJob in one queue group, so the job queue runs them one at a
        // time. This constructor leaves the client null, which makes onCancel skip unsubscribing.
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG).groupBy("cur_user"));
        this.nextRelRequest = nextRelRequest;
        isPaginatedRequest = true;
    }

    //used for a location based user data fetch
    //
    public GetUsersJob(boolean firstFire, LocationRequest mLocationRequest, GoogleApiClient mGoogleApiClient, boolean splashRequest) {
        super(new Params(Priority.HIGHEST).requireNetwork().addTags(TAG).groupBy("cur_user"));
        //init our params
        this.firstFire = firstFire;
        this.mLocationRequest = mLocationRequest;
        this.mGoogleApiClient = mGoogleApiClient;
        this.splashRequest = splashRequest;

        // isPaginatedRequest is always false in this constructor, so subscribing depends only on
        // the client being connected. If it is not connected now but is when onRun starts, no fix
        // ever arrives and onRun ends with the no-location failure after ERROR_TIMEOUT.
        if (!isPaginatedRequest && mGoogleApiClient.isConnected()) {
            // Updates are delivered on the main looper, so onLocationChanged runs on the main
            // thread while onRun sleeps on the job thread.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this, Looper.getMainLooper());
            lastSavedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        Log.i("TEST", "PERF TEST1 6");


    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Log.i("TEST", "PERF TEST1 111");

        // Paginated path: cancellation is checked before and after the network call, and a null
        // response posts nothing.
        if(isPaginatedRequest){
            if ( ! isCancelled()) {
                PwalResponse res = PWALServerApi.getUsers(getApplicationContext(), nextRelRequest);
                if ( ! isCancelled() && res != null) {

                    postUsersEvent(res, true, false, splashRequest);

                }
            }

        }else {

            // If the client is null or disconnected at run time, the job finishes without posting
            // any event.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                boolean usingSavedLocation = false;

                long critical_loc_startTime = -1;
                boolean checkedFirstLocationOnce = false;

                // isLocationInaccurate returns false for every input, so the loop runs only while
                // currentLocation is null or has a zero coordinate; each pass sleeps 200 ms.
                while (isLocationNullOrEmpty(currentLocation) || isLocationInaccurate(currentLocation, usingSavedLocation)) {

                    //This loop waits for the location updates to deliver a usable location,
                    //so check for cancellation on every pass
                    if (isCancelled()) {
                        return;
                    }

                    //we will track for how long was waited by this job...when this "waiting" time is bigger
                    //than LOCATION_SEARCH_TIMEOUT lets fall back to using a (maybe old) location
                    //from FusedApi
                    if (critical_loc_startTime == -1) {
                        critical_loc_startTime = System.currentTimeMillis();

                    }

                    //fall back onto an older location
                    if (critical_loc_startTime + LOCATION_SEARCH_TIMEOUT < System.currentTimeMillis()) {

                        if (usingSavedLocation && !checkedFirstLocationOnce) {
                            //re-use the saved location if no current one is available
                            if (isLocationNullOrEmpty(currentLocation) && !isLocationNullOrEmpty(lastSavedLocation)) {
                                currentLocation = lastSavedLocation;
                                break;

                            } else {
                                checkedFirstLocationOnce = true;

                            }
                        }

                        usingSavedLocation = true;

                        //if after the error timeout elapsed location still null, stop the operation
                        if (critical_loc_startTime + ERROR_TIMEOUT < System.currentTimeMillis()) {
                            if (isLocationNullOrEmpty(currentLocation)) {

                                // Unsubscribing before returning stops the main-thread listener
                                // from outliving the job; the event carries an empty response with
                                // noLocationFailure set.
                                unsubscribeLocation();
                                postUsersEvent(new PwalResponse(), false, true, splashRequest);
                                return;
                            } else {
                                //ok...well we'll use whatever location we have to use right now whether or not its old....
                                break;
                            }

                        }

                    }

                    //NOTE: wait and see if the Fused api returns us a valid location
                    Thread.sleep(200);

                }

                if (!isCancelled()) {

                    //remove the request as soon as possible to prevent the registered listener from being caught in an endless update loop
                    unsubscribeLocation();

                    // getApplicationContext must return a MyApplicationContext here, or the cast
                    // throws.
                    UserInteraction userInteraction = ((MyApplicationContext) getApplicationContext()).getUserInteraction();

                    Context mContext = getApplicationContext();
                    String authToken = LogicUtil.getUserAuthFromSharedPreferences(mContext);


                    // Coordinates are narrowed to float before being stored, sent and geocoded, so
                    // every later step uses the same rounded values.
                    float locationLatitude = (float) currentLocation.getLatitude();
                    float locationLongitude = (float) currentLocation.getLongitude();
                    LogicUtil.setUserCurrentLatitude(mContext, locationLatitude);
                    LogicUtil.setUserCurrentLongitude(mContext, locationLongitude);

                    //lets PUT some info in our location
                    if (firstFire) {
                        Entity param = new Entity();
                        User user = new User();
                        List<Float> latLng = new ArrayList<>();
                        latLng.add(locationLatitude);
                        latLng.add(locationLongitude);
                        user.setLocation(latLng);

                        // The last location is saved only on a firstFire run, while every run
                        // overwrites the current latitude and longitude above.
                        LogicUtil.setLastLocation(mContext, locationLatitude, locationLongitude);

                        user.setId(LogicUtil.getUserIdFromSharedPreferences(mContext));
                        param.setUser(user);

                        //inject the GCM token into the PUT
                        String gcmToken;
                        // The token fields are set only when a GCM id is stored; otherwise the PUT
                        // carries just the id and location.
                        if ((gcmToken = LogicUtil.getGCMIdFromSharedPreferences(mContext)) != null) {
                            user.setDevice_token(gcmToken);
                            user.setDevice_token_platform("gcm");
                        }

                        Log.i("TEST", "PERF TEST1 222");
                        PwalResponse putUserRes = PWALServerApi.putUser(authToken, param);
                        // A null reply, or one without a user, skips all local updates, and the
                        // job still goes on to fetch users.
                        if (putUserRes != null && putUserRes.getUser() != null) {
                            User curUser = putUserRes.getUser();

                            if (curUser.getBio() != null) {
                                LogicUtil.setBioLengthLocal(getApplicationContext(), curUser.getBio().length());
                            }

                            if (curUser.getPicture() != null) {
                                LogicUtil.setUserProfilePictureUrlToSharedPreferences(getApplicationContext(), curUser.getPicture());
                            }

                            if (curUser.getName() != null) {
                                LogicUtil.setUserNameToSharedPreferences(getApplicationContext(), curUser.getName());
                            }
                            // An empty href in the reply is filled from the stored one before the
                            // details are saved, so the stored user keeps an href.
                            if (TextUtils.isEmpty(curUser.getHref())) {
                                curUser.setHref(LogicUtil.getUserHrefFromSharedPreferences(mContext));
                            }

                            LogicUtil.setUserDetailsToSharedPreferences(mContext, curUser);
                            userInteraction.setCurUser(curUser);

                            //identify to mixpanel
                            try {
                                // Analytics errors are caught so they cannot fail the job after
                                // the user was already saved locally.
                                LogicUtil.sendMixPanelIdentify(mContext.getApplicationContext(), false, curUser);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!isCancelled()) {

                        Log.i("TEST", "PERF TEST1 333");
                        // GetRecoUsersJob is queued without waiting, with the same rounded
                        // coordinates, before this job's own fetch.
                        MyApplicationContext.jobManager.addJobInBackground(new GetRecoUsersJob(locationLatitude, locationLongitude, splashRequest));
                        PwalResponse usersResponse = PWALServerApi.getUsers(mContext, authToken, locationLatitude, locationLongitude, INITIAL_USERS_SIZE);


                        if (!isCancelled()) {
                            // A failed request is posted as a reply without users.
                            postUsersEvent(usersResponse != null ? usersResponse : new PwalResponse(), false, false, splashRequest);

                            // The event is posted before caching; a null or 401 reply is still
                            // posted but nothing is written to the database.
                            if (usersResponse != null && (usersResponse.getStatusCode() != 401)) {
                                saveUsersToDB(usersResponse.getUsers());
                            }

                            // Example: locality Springfield with a country name gives Springfield
                            // plus a comma and the country. With no locality the sub-admin area is
                            // used, and with neither the city part stays unknown. When the
                            // geocoder is absent, finds no address or throws first, the property
                            // is plain unknown.
                            String city = "unknown";

                            //Sometimes this can throw an exception like this ...
                            //java.io.IOException: service not available
                            if (Geocoder.isPresent()) {
                                try {
                                    Geocoder gcd = new Geocoder(getApplicationContext(), Locale.ENGLISH);
                                    List<Address> addresses = gcd.getFromLocation(locationLatitude, locationLongitude, 1);
                                    if (addresses.size() > 0) {
                                        Address curAddress = addresses.get(0);
                                        city = "unknown";
                                        if (!TextUtils.isEmpty(curAddress.getLocality())) {
                                            city = curAddress.getLocality();
                                        } else if (!TextUtils.isEmpty(curAddress.getSubAdminArea())) {
                                            city = curAddress.getSubAdminArea();
                                        }


                                        String country = curAddress.getCountryName();
                                        city += ", " + country;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            LogicUtil.setMixpanelProperty(getApplicationContext(), "GPS City", city);
                        }
                    }
                }
            }
        }




    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // A paginated job has no client and never subscribed.
        if (mGoogleApiClient != null) {
            unsubscribeLocation();
        }
    }

    /**
     * With a limit of 1, a throw from onRun is not run again; the queue cancels the job and
     * onCancel removes the location subscription.
     */
    @Override
    protected int getRetryLimit() {
        return 1;
    }

    private boolean isLocationInaccurate(Location loc, boolean usingSavedLocation){
        return false;
    }

    /**
     * A fix with latitude or longitude exactly 0.0 counts as empty, so a point on the equator or
     * prime meridian is waited past like a null.
     */
    private boolean isLocationNullOrEmpty(Location loc){
        if(loc == null
                || loc.getLatitude() == 0.0
                || loc.getLongitude() == 0.0){
            return true;
        }
        return false;
    }

    /**
     * Builds the event from the response's users, status code and rel; for an empty PwalResponse
     * these come from its defaults.
     */
    private void postUsersEvent(PwalResponse res, boolean paginatedRequest, boolean noLocationFailure, boolean fromSplash){
        UsersLoadedEvent event = new UsersLoadedEvent(
                res.getUsers(), res.getStatusCode(), res.getRel(), paginatedRequest, noLocationFailure);
        //keep the splash request's event around
        if(fromSplash){
            splashEvent = event;
        }
        MyApplicationContext.eventBus.post(event);
    }

    /**
     * Null or empty lists return before touching the DAO; insertOrReplaceInTx writes the whole
     * list in one transaction, replacing rows that share a key.
     */
    public static void saveUsersToDB(List<User> curUserList){

        if(curUserList == null || curUserList.isEmpty()){
            return;
        }
        UserDao userDao = MyApplicationContext.daoSession.getUserDao();
        userDao.insertOrReplaceInTx(curUserList);
    }

    private void unsubscribeLocation() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each callback replaces the previous fix, and callbacks keep arriving until
        // unsubscribeLocation runs.
        currentLocation = location;
    }
}
