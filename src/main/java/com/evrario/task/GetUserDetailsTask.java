/*
 * Loads one user's details by href on a background thread and hands the result to the UI thread.
 * doInBackground reads the stored auth token, fetches the user, caches the profile picture URL,
 * and merges in the photo list from a second request. onPostExecute stamps the requested href onto
 * the user and stores it as the current user in UserInteraction. It then notifies the listener
 * with the response, or with null on any failure. curUserRef carries the href from the background
 * step to the UI step.
 */
package com.evrario.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evrario.model.User;
import com.evrario.model.responses.PwalResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.UserInteraction;

public class GetUserDetailsTask extends AsyncTask<String, Void, PwalResponse> {
    private Context mContext;
    private UserInteraction userInteraction;
    private OnUserResponseListener ourl;
    /**
     * Holds the href passed to execute. It stays null when null was passed, and in that case no
     * request is made.
     */
    private String curUserRef = null;

    public GetUserDetailsTask(Context context, UserInteraction userInteraction, OnUserResponseListener ourl) {
        this.mContext = context;
        this.userInteraction = userInteraction;
        this.ourl = ourl;
    }

    @Override
    protected PwalResponse doInBackground(String... params) {

        // Only the first argument is used, so execute must be given at least one value or this
        // line throws.
        String inputParam = params[0];
        PwalResponse response = null;

        if (inputParam != null) {
            curUserRef = inputParam;
            response = PWALServerApi.getUserOnHref(LogicUtil.getUserAuthFromSharedPreferences(mContext), inputParam);
            if (response != null && response.getUser() != null) {

                // Save the user's profile picture in shared preferences
                if (response.getUser().getPicture() != null) {
                    LogicUtil.setUserProfilePictureUrlToSharedPreferences(mContext, response.getUser().getPicture());
                }

                // Get user photos at the same time
                PwalResponse photoResponse = PWALServerApi.getUserPhotosOnHref(LogicUtil.getUserAuthFromSharedPreferences(mContext), inputParam);
                // The photo request runs only after the user lookup succeeded. If it fails or
                // returns no photos, the user response is still returned unchanged.
                if (photoResponse != null && photoResponse.getPhotos() != null) {
                    response.setPhotos(photoResponse.getPhotos());
                }
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(PwalResponse response) {
        if (response != null && response.getUser() != null) {
            User user = response.getUser();
            if (curUserRef != null) {
                // Overwrites whatever href the server returned with the one that was requested.
                user.setHref(curUserRef);
            }
            // The current user is replaced only on success; a failed lookup leaves the previous
            // current user in place.
            userInteraction.setCurUser(user);
            if(ourl != null) {
                ourl.OnUserResponse(response);
            }
        }
        else {
            // Failure reaches the listener as null, so listeners must handle a null response.
            if(ourl != null) {
                ourl.OnUserResponse(null);
            }
        }
    }

    public static abstract class OnUserResponseListener {
        protected abstract void OnUserResponse(PwalResponse pwalr);
    }
}
