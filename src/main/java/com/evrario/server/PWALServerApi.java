/*
 * Builds request URLs and JSON bodies for the app's REST API and passes them to the GET, POST,
 * PUT, DELETE and multipart helpers inherited from BasePWALServerApi. Every member is static, and
 * the class keeps no state of its own. Each call puts the fixed API host in front of either a
 * fixed /2.0 path or a server-supplied href or next-page path, so callers pass paths such as a
 * user's href, not full URLs. The auth value comes either from the caller as userAuth or from
 * shared preferences through LogicUtil, using a Context. The user-discovery queries share
 * getFilterParams, which turns the stored age, distance, rank and city filters into query
 * parameters.
 */
package com.evrario.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evrario.model.Entity;
import com.evrario.model.EventListResponseWrapper;
import com.evrario.model.LocationSuggestion;
import com.evrario.model.PwalEventData;
import com.evrario.model.User;
import com.evrario.model.responses.ChatResponse;
import com.evrario.model.responses.ConversationResponse;
import com.evrario.model.responses.DeleteConvoResponse;
import com.evrario.model.responses.PwalResponse;
import com.evrario.model.responses.RecommendedResponse;
import com.evrario.model.responses.SentChatMessageResponse;
import com.evrario.model.responses.UserReviewResponse;
import com.evrario.model.responses.VenuesRespone;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PWALServerApi extends BasePWALServerApi{
	/**
	 * PUTs the ids to the photos collection under href as {"update":{"order":[...]}}, keeping the
	 * list's order, so ids [a, b] ask for a first and then b.
	 */
	public static PwalResponse reorderPhotos(String userAuth, String href, ArrayList<String> ids) {

		String textToSend = null;
		try {
			JSONObject joUpdate = new JSONObject();
			JSONObject joOrder = new JSONObject();
			JSONArray jPhotoIds = new JSONArray();
			for (int i = 0; i < ids.size(); i++) {
				jPhotoIds.put(ids.get(i));
			}
			joOrder.put("order", jPhotoIds);
			joUpdate.put("update", joOrder);
			textToSend = joUpdate.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String urlVal = "https://api.social-app.example" + href + "/photos";
		return performHttpPut(userAuth, urlVal, textToSend);
	}

    /**
     * POSTs user_id and token, nested under user.data, to the user's own resource with a null auth
     * value; JSON and IO exceptions go to the caller.
     */
    public static PwalResponse confirmEmailSignUp(Context context, String userID, String token) throws IOException, JSONException {
        JSONObject jo = new JSONObject();
        JSONObject joUser= new JSONObject();
        JSONObject joData = new JSONObject();

        // JSONObject holds nested objects by reference, so joUser and joData can be linked before
        // they are filled and the later fields still appear in the sent body.
        jo.put("user", joUser);
        joUser.put("data", joData);
        joData.put("user_id", userID);
        joData.put("token", token);

        // The app-invite referrer id is added only when a non-empty one is stored; otherwise the
        // field is left out entirely.
        String fbRefID = LogicUtil.getFbAppInviteRefId(context);
        if(!TextUtils.isEmpty(fbRefID)){
            joData.put("referrer_id", fbRefID);
        }

        String urlVal = "https://api.social-app.example" + "/2.0/users/" + userID;
        return PWALServerApi.performHttpPost(null, urlVal, jo.toString());
    }

	/**
	 * Wraps the Gson form of the user as {"user": ...} and POSTs it to the users collection with a
	 * null auth value.
	 */
	public static PwalResponse submitNewUser(User user) throws IOException{
		String packedParameters = wrapUserInJSON(user);

		String fullURLString = "https://api.social-app.example" + "/2.0/users";
		return PWALServerApi.performHttpPost(null, fullURLString, packedParameters);
	}

    /**
     * Sends the caller's JSON exactly as given, with no wrapping.
     */
    public static PwalResponse submitNewUser(JSONObject jo) throws IOException{

        String fullURLString = "https://api.social-app.example" + "/2.0/users";
        return PWALServerApi.performHttpPost(null, fullURLString, jo.toString());
    }

    /**
     * Uses a PUT to the same users collection that sign-up POSTs to; the boolean comes straight
     * from performHttpPutForEmaiLLogin.
     */
    public static boolean emailLogin(JSONObject jo) throws IOException{
        String fullURLString = "https://api.social-app.example" + "/2.0/users";
        return PWALServerApi.performHttpPutForEmaiLLogin(fullURLString, jo.toString());
    }

	/**
	 * Serialises the whole entity with getGson() and POSTs it to the reviews collection under
	 * href.
	 */
	public static PwalResponse submitReview(String userAuth, String href, Entity entity) {

		String packedParameters = getGson().toJson(entity);
		String fullURLString = "https://api.social-app.example" + href + "/reviews";

		return performHttpPost(userAuth, fullURLString, packedParameters);
	}

	public static PwalResponse getUsers(Context context, String userAuth, float lati, float longi, int limit) {

		// The builder renders only a query string, so the result reads like
		// "/2.0/users?min_age=...&limit=...".
		Uri.Builder params = getFilterParams(context, lati, longi, limit);
		String fullString = "https://api.social-app.example" + "/2.0/users" + params.toString();

		return performHttpGet(userAuth, fullString);
	}

	public static VenuesRespone getVenues(String userAuth, float lati, float longi, int limit, String nextRel) {

		String fullString;
		// A non-empty nextRel replaces the whole path and query, so the coordinates and limit are
		// ignored for later pages.
		if(!TextUtils.isEmpty(nextRel)){
			fullString = "https://api.social-app.example" + nextRel;
		}else{
			// Built by hand, so the floats appear in Java's default text form, e.g. 51.5f becomes
			// "51.5", and nothing here is percent-encoded.
			fullString = "https://api.social-app.example" + "/2.0/venues?lat=" + lati + "&lon=" + longi + "&limit=" + limit;
		}


		return performHttpGet(userAuth, fullString, VenuesRespone.class);
	}

	/**
	 * Returns null when there is no JSON reply or no "suggestions" array. If an entry fails to
	 * parse partway through, the array is still returned, with null in that slot and in every slot
	 * after it.
	 */
	public static LocationSuggestion[] getLocations(String userAuth, String query){

		Uri.Builder builder = new Uri.Builder();
		// A builder with no scheme or path renders as just "?query=..." with the value encoded, so
		// "New York" is sent as "New%20York".
		builder.appendQueryParameter("query", query);
		String fullString = "https://api.social-app.example" + "/2.0/searchcity" + builder.toString();
		JSONObject jo = performHttpGetJSON(userAuth, fullString);

		LocationSuggestion[] locs = null;
		if(jo != null){
			try {
				JSONArray suggestions = jo.getJSONArray("suggestions");
				locs = new LocationSuggestion[suggestions.length()];
				for(int i = 0; i < suggestions.length(); i++){
					locs[i] = LocationSuggestion.newInstance(suggestions.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return locs;
	}

    public static boolean isEmailValid(String email){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("email", email);
        String fullString = "https://api.social-app.example" + "/2.0/checkemail" + builder.toString();
        JSONObject jo = performHttpGetJSON(null, fullString);
        Log.i("isEmailValid", "isEmailValid jo -> " + jo);
        // optBoolean falls back to true, so a reply without a "taken" field counts as taken and
        // the address is reported as not valid, as it is when there is no reply.
        return jo != null && !jo.optBoolean("taken", true);
    }

	/**
	 * Same request with a default page size of 20.
	 */
	public static PwalResponse getBroadCastUsers(Context context, String userAuth, float lati, float longi, int prevUserCount, String prevUserHref) {

		return getBroadCastUsers(context, userAuth, lati, longi, prevUserCount, prevUserHref, 20);
	}

	public static PwalResponse getBroadCastUsers(Context context, String userAuth, float lati, float longi, int prevUserCount, String prevUserHref, int limit) {

		Uri.Builder builder = getFilterParams(context, lati, longi, limit);
		// Paging fields are sent only when both the previous href and a non-zero count are given;
		// if either one is missing, neither field is added.
		if (!TextUtils.isEmpty(prevUserHref) && prevUserCount != 0) {
			builder.appendQueryParameter("count", String.valueOf(prevUserCount));
			builder.appendQueryParameter("previous_user", prevUserHref);
		}
		// broadcast and type are appended after the filter and paging parameters, so they always
		// end the query.
		builder.appendQueryParameter("broadcast", "1");
        builder.appendQueryParameter("type", "recommended");
		String fullString = "https://api.social-app.example" + "/2.0/users" + builder.toString();

		return performHttpGet(userAuth, fullString);
	}

	public static RecommendedResponse getRecomended(Context context, String userAuth, float lati, float longi, int limit) {

		Uri.Builder builder = getFilterParams(context, lati, longi, limit);
		String fullString = "https://api.social-app.example" + "/2.0/recommended" + builder.toString();
		return performHttpGet(userAuth, fullString, RecommendedResponse.class);
	}

	/**
	 * The target id comes from the entity's nested user, and the whole entity is serialised as the
	 * body.
	 */
	public static PwalResponse putUser(String userAuth, Entity entity) {

		Gson gson = getGson();
		String parameters = gson.toJson(entity);

		String fullURLString = "https://api.social-app.example" + "/2.0/users/" + entity.getUser().getId();

		return performHttpPut(userAuth, fullURLString, parameters);
	}

	public static PwalResponse putUser(String userAuth,User user) {

		// Unlike the Entity overload, the body here is the user wrapped as {"user": ...}.
		String parameters = wrapUserInJSON(user);

		String fullURLString = "https://api.social-app.example" + "/2.0/users/" + user.getId();

		return performHttpPut(userAuth, fullURLString, parameters);
	}

	public static PwalResponse setAsProfilePhoto(String userAuth, Entity entity) {

		Gson gson = getGson();
		String parameters = gson.toJson(entity);

		// The PUT goes to the photo's own href, not to the user resource.
		String fullURLString = "https://api.social-app.example" + entity.getPhoto().getHref();

		return performHttpPut(userAuth, fullURLString, parameters);
	}

	public static PwalResponse getUserOnHref(String userAuth, String href) {

		String fullURLString = "https://api.social-app.example" + href;

		return performHttpGet(userAuth, fullURLString);
	}

	public static PwalResponse getUserPhotosOnHref(String userAuth, String href) {

		// Asks for at most 50 photos in one page.
		String fullURLString = "https://api.social-app.example" + href + "/photos?limit=50";

		return performHttpGet(userAuth, fullURLString);
	}

	public static ChatResponse getConversations(String userAuthFromSharedPreferences, String nextRel){

		String fullURLString;
		// The first page asks for 30 conversations; later pages use the server-supplied nextRel
		// path as it stands.
		if(!TextUtils.isEmpty(nextRel)){
			fullURLString = "https://api.social-app.example" + nextRel;
		}else{
			fullURLString = "https://api.social-app.example" + "/2.0/conversations?limit=30";
		}
		return performHttpGet(userAuthFromSharedPreferences, fullURLString, ChatResponse.class);
	}

	public static PwalResponse deletePhoto(String userAuth, String href) {

		String fullURLString = "https://api.social-app.example" + href;

		return performHttpDelete(userAuth, fullURLString);
	}

    public static DeleteConvoResponse deleteConvo(String userAuth, String convoHref) {

        String fullURLString = "https://api.social-app.example" + convoHref;
        return performHttpDelete(userAuth, fullURLString, DeleteConvoResponse.class);
    }

	public static ConversationResponse getConversationDetails(String userAuthFromSharedPreferences, String href, String lastConfirmedChatMessageID, String nextRel){

		String fullURLString;

		// When there is no nextRel, a known last message id sends "latest" in place of the page
		// limit. For example, id m42 gives href + "/messages?latest=m42", while null gives
		// "?limit=50".
		if(TextUtils.isEmpty(nextRel)){
			Uri.Builder builder = new Uri.Builder();
			if(lastConfirmedChatMessageID != null){
				builder.appendQueryParameter("latest", lastConfirmedChatMessageID);
			}else{
				builder.appendQueryParameter("limit", "50");
			}
			fullURLString = "https://api.social-app.example" + href + "/messages" + builder.toString();
		}else{
			fullURLString = "https://api.social-app.example" + nextRel;
		}

		Log.i("getConversationDetails", "getConversationDetails url is " + fullURLString);
		return performHttpGet(userAuthFromSharedPreferences, fullURLString, ConversationResponse.class);
	}

	/**
	 * Asks for at most 100 reviews, parsed as UserReviewResponse.
	 */
	public static UserReviewResponse getUserReviewsOnHref(String userAuth, String href) {

		String fullURLString = "https://api.social-app.example" + href + "/reviews?limit=100";

		return performHttpGet(userAuth, fullURLString, UserReviewResponse.class);
	}

    /**
     * This and the other event calls read the auth value from shared preferences and return the
     * reply as raw JSON.
     */
    public static JSONObject getSingleEvent(Context context, String eventID){
        String fullURLString = "https://api.social-app.example" + "/2.0/event/" + eventID;
        return performHttpGetJSON(getUserAuth(context), fullURLString);
    }

    public static JSONObject getEventWall(Context context, String eventID){
        String fullURLString = "https://api.social-app.example" + "/2.0/eventwall/" + eventID;
        return performHttpGetJSON(getUserAuth(context), fullURLString);
    }

    public static JSONObject postToEventWall(Context context, String eventID, String message) throws JSONException {
        String fullURLString = "https://api.social-app.example" + "/2.0/eventwall/" + eventID;
        JSONObject jo = new JSONObject();
        jo.put("text", message);
        return performHttpPostJSON(getUserAuth(context), fullURLString, jo);
    }

    public static JSONObject getEventParticipants(Context context, String eventID){
        String fullURLString = "https://api.social-app.example" + "/2.0/eventparticipants/" + eventID;
        return performHttpGetJSON(getUserAuth(context), fullURLString);
    }

	public static EventListResponseWrapper getEventList(Context context, boolean featured){
		// The boolean becomes "1" or "0"; page 0 and a limit of 100 are fixed.
		String fullURLString = "https://api.social-app.example" + "/2.0/userevents?limit=100&page=0&featured=" + (featured ? "1" : "0");
		return performHttpGet(getUserAuth(context), fullURLString, EventListResponseWrapper.class);
	}

    public static JSONObject joinEvent(Context context, String eventID, User curUser) throws JSONException {
        String fullURLString = "https://api.social-app.example" + "/2.0/eventparticipants/" + eventID;
        // Turns the user into a JSONObject by serialising it with Gson and parsing the result
        // back; a parse failure throws JSONException to the caller.
        return performHttpPostJSON(getUserAuth(context), fullURLString, new JSONObject(getGson().toJson(curUser)));
    }

    /**
     * Same participants URL as joinEvent, but sent as a DELETE.
     */
    public static JSONObject leaveEvent(Context context, String eventID){
        String fullURLString = "https://api.social-app.example" + "/2.0/eventparticipants/" + eventID;
        return performHttpDeleteJSON(getUserAuth(context), fullURLString);
    }

    /**
     * Same participants URL again, sent as a PUT with {"notifications": true or false}.
     */
    public static JSONObject setEventNotifications(Context context, String eventID, boolean enabled) throws JSONException {
        String fullURLString = "https://api.social-app.example" + "/2.0/eventparticipants/" + eventID;
        JSONObject jo = new JSONObject();
        jo.put("notifications", enabled);
        return performHttpPutJSON(getUserAuth(context), fullURLString, jo);
    }

	public static PwalResponse submitUserPhoto(String userAuth, File imageFile, boolean sendSignUpParam) {
		// sign_up=true is added only when the flag is set; otherwise the path is plain
		// /2.0/photos.
		String pathVal = "/2.0/photos" + (sendSignUpParam ? "?sign_up=true" : "");
		String urlVal = "https://api.social-app.example" + pathVal;

		return performMultiPartPost(userAuth, urlVal, imageFile, false);
	}

	/**
	 * Posts the new image to the existing photo's href, with the helper's last argument true where
	 * submitUserPhoto passes false.
	 */
	public static PwalResponse updateUserPhoto(String userAuth, File imageFile, String photoHrefToUpdate) {

		String urlVal = "https://api.social-app.example" + photoHrefToUpdate;
		return performMultiPartPost(userAuth, urlVal, imageFile, true);
	}

	/**
	 * The message entity is POSTed to the recipient's messages collection, and the reply is parsed
	 * as SentChatMessageResponse.
	 */
	public static SentChatMessageResponse submitNewConversationMessage(String userAuth, String recepientHref, Entity entity) {

		Gson gson = getGson();
		String parameters = gson.toJson(entity);

		String fullURLString = "https://api.social-app.example" + recepientHref + "/messages";
		return performHttpPost(userAuth, fullURLString, parameters, SentChatMessageResponse.class);
	}

	public static void pingKeepAliveBroadcast(String userAuth, boolean closing){

		// getTimeInMillis counts from the epoch, so the UTC zone does not change the value.
		// Integer division gives whole seconds, so 1,234,567 ms becomes "1234". When closing, -1
		// is sent instead, and the reply is discarded.
		String epochSeconds = closing ? "-1" : String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);
		performHttpGet(userAuth, "https://api.social-app.example" + "/2.0/ping?t=" + epochSeconds);
	}

	public static PwalResponse deleteProfile(String userAuth, String id) {

		return performHttpDelete(userAuth, "https://api.social-app.example" + "/2.0/users/" + id);
	}

	/**
	 * Parameters are added in a fixed order: ages, distance, optional rank, optional lat and lon,
	 * limit, then optional city. The builder is returned so callers can add more, as
	 * getBroadCastUsers does.
	 */
	public static Uri.Builder getFilterParams(Context mContext, Float latitude, Float longitude, int limit) {
		int minAge = LogicUtil.getFilterMinAge(mContext);
		int maxAge = LogicUtil.getFilterMaxAge(mContext);
		double distance = LogicUtil.getFilterMaxDistance(mContext);
		int typeChoice = LogicUtil.getFilterTypeChoice(mContext);

		Uri.Builder filterBuilder = new Uri.Builder();
		filterBuilder.appendQueryParameter("min_age", String.valueOf(minAge));
		filterBuilder.appendQueryParameter("max_age", String.valueOf(maxAge));
		// The cast truncates toward zero, so a stored distance of 12.9 is sent as "12".
		filterBuilder.appendQueryParameter("distance", String.valueOf((int) distance));

		// A type choice of 0 adds no rank, 2 adds rank=l, and any other value adds rank=t.
		if (typeChoice != 0) {
			String rankVal = (typeChoice == 2 ? "l" : "t");
			filterBuilder.appendQueryParameter("rank", rankVal);
		}

		// The coordinates are boxed Floats and are left out only when null; callers here pass
		// primitive floats, which autobox, so lat and lon are always added for them.
		if (latitude != null) {
			filterBuilder.appendQueryParameter("lat", String.valueOf(latitude));
		}

		if (longitude != null) {
			filterBuilder.appendQueryParameter("lon", String.valueOf(longitude));
		}

		filterBuilder.appendQueryParameter("limit", String.valueOf(limit));

		LocationSuggestion locationSuggestion = LogicUtil.getFilterCity(mContext);
		// spoof_city is added only when the stored city has a non-empty id.
		if (!TextUtils.isEmpty(locationSuggestion.getId())) {
			filterBuilder.appendQueryParameter("spoof_city", locationSuggestion.getId());
		}

		Log.i("FILTER", "filter query is " + filterBuilder.toString());
		return filterBuilder;
	}



	/**
	 * Uses a fresh default Gson instead of getGson(), and puts its output in an outer object under
	 * the key "user".
	 */
	private static String wrapUserInJSON(User user) {

		return "{\"user\":" + new Gson().toJson(user) +"}";
	}

	/** Wraps the user together with a location id. **/
	private static String wrapUserInJSON(User user, String locID) {

		return "{\"user\":location:\""+ locID + "\", " + new Gson().toJson(user) +"}";
	}

	/**
	 * Fetches a page of users from a server-supplied path, reading the auth value from shared
	 * preferences.
	 */
	public static PwalResponse getUsers(Context mContext,String nextRelRequest) {

		String userAuth = LogicUtil.getUserAuthFromSharedPreferences(mContext);

		String fullRequestString = "https://api.social-app.example" + nextRelRequest;
		return performHttpGet(userAuth, fullRequestString);
	}

	public static JSONObject checkEventIfAdded(Context context, String facebookID) {

		// The id is appended to the query as given, with no encoding step.
		String fullURLString = "https://api.social-app.example" + "/2.0/eventexists?facebook_id=" + facebookID;
		return performHttpGetJSON(getUserAuth(context), fullURLString);
	}

	/**
	 * Returns null if the Gson form of the event cannot be parsed back into a JSONObject;
	 * otherwise it returns whatever the POST helper gives back.
	 */
	public static JSONObject importEvent(Context context, PwalEventData event) {

		String eventJson = getGson().toJson(event);
		String fullURLString = "https://api.social-app.example" + "/2.0/importevent";
		JSONObject object = null;
		try {
			object = performHttpPostJSON(getUserAuth(context), fullURLString, new JSONObject(eventJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static String getUserAuth(Context context) {
		return LogicUtil.getUserAuthFromSharedPreferences(context);
	}

	/**
	 * PUTs {"conversation":{"unread_messages":0}} to the messages collection under userHref. The
	 * reply is discarded, and any exception is only printed.
	 */
	public static void updateLastUnreadMessage(Context mContext, String userHref) {

		String userAuth = LogicUtil.getUserAuthFromSharedPreferences(mContext);
        try {
            JSONObject jo = new JSONObject();
            JSONObject joConv = new JSONObject();
            jo.put("conversation", joConv);
            joConv.put("unread_messages", 0);

            performHttpPut(userAuth, "https://api.social-app.example" + userHref + "/messages", jo.toString());

        }catch(Exception e){
            e.printStackTrace();
        }
	}


    /**
     * Sends {"user":{"currently_in": id}} to the user id stored in preferences. The result is null
     * when the body cannot be built, and otherwise whatever the PUT helper returns.
     */
    public static PwalResponse setHomeTown(Context context, String userAuth, String href, String homeTownID) {
        PwalResponse response = null;
        try {
            JSONObject jo = new JSONObject();
            JSONObject joUser= new JSONObject();

            jo.put("user", joUser);
            joUser.put("currently_in", homeTownID);

            String jOutput = jo.toString();
            Log.i("setHomeTown", "jOutput is -> " + jOutput);

            String urlVal = "https://api.social-app.example" + "/2.0/users/" + LogicUtil.getUserIdFromSharedPreferences(context);
            response = PWALServerApi.performHttpPut(userAuth, urlVal, jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The value is always sent as a JSON string, even if it looks numeric; key k and value "1"
     * give {"user":{"k":"1"}}. The target is the stored user id, and the result is null when the
     * body cannot be built.
     */
    public static PwalResponse setNotificationSetting(Context context, String userAuth, String notificationKey, String notificationVal) {

        PwalResponse response = null;

        getGson();
        try {
            JSONObject jo = new JSONObject();
            JSONObject joUser = new JSONObject();
            joUser.put(notificationKey, notificationVal);
            jo.put("user", joUser);
            String parameters = jo.toString();

            String fullURLString = "https://api.social-app.example" + "/2.0/users/" + LogicUtil.getUserIdFromSharedPreferences(context);
            response = performHttpPut(userAuth, fullURLString, parameters);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * POSTs to /2.0/block/<id> with the id also placed in the body's "text" field; a JSONException
     * goes to the caller.
     */
    public static JSONObject blockUser(Context context, String userId) throws JSONException {

        String fullURLString = "https://api.social-app.example" + "/2.0/block" + "/" + userId;

        JSONObject jo = new JSONObject();
        jo.put("text", userId);

        return performHttpPostJSON(getUserAuth(context), fullURLString, jo);
    }

    /**
     * Same block URL as blockUser, sent as a DELETE with the stored auth value.
     */
    public static JSONObject unblockUser(Context context, String userId){
        String fullURLString = "https://api.social-app.example" + "/2.0/block/" + userId;
        return performHttpDeleteJSON(getUserAuth(context), fullURLString);
    }


}
