/*
 * Static helpers that persist the signed-in user's state in Android SharedPreferences and send
 * user properties and events to the Amplitude client. Some values (auth, id, href, name, age,
 * gender, email, GCM id, coordinates) each live in a preference file named after their own key,
 * while filters, photo URI, versions, bio length and last location share the "pwal_prefs" file
 * reached through getPrefs. sendMixPanelIdentify sets the Amplitude user id from the stored id and
 * then calls setMixpanelUserDetails, which reads name, age, gender and email back from the per-key
 * files. Because of this, setUserIdToSharedPreferences and setUserDetailsToSharedPreferences need
 * to run before identify, or those reads return null.
 */
package com.evrario.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.facebook.AccessToken;
import com.evrario.BuildConfig;
import com.evrario.model.CurrentLocation;
import com.evrario.model.Detail;
import com.evrario.model.LocationSuggestion;
import com.evrario.model.Settings;
import com.evrario.model.User;
import com.evrario.model.UserFilter;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.MyProfileActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LogicUtil {
	/**
	 * Name of the shared file behind getPrefs, getEditor and getDefaultSharedPreferences; keys
	 * written through those helpers are never seen by the per-key getters, which open a file named
	 * after the key.
	 */
	private static final String PREFS_NAME = "pwal_prefs";

	/**
	 * Path segments swapped by replace10HrefWith20 during the first-run migration in
	 * checkAndUpdateAppVersion.
	 */
	private static final String HREF_10_PREFIX = "/1.0/";
	private static final String HREF_20_PREFIX = "/2.0/";
	private static final String USER_NAME = "user_name";
	private static final String USER_ID = "user_id";
	private static final String GCM_ID = "gcm_id";
	private static final String USER_AGE = "user_age";
	private static final String USER_GENDER = "user_gender";
	private static final String USER_EMAIL = "user_email";
	private static final String USER_AUTH = "user_auth";
	private static final String USER_LOCATION = "user_location";
	private static final String USER_PROFILE_PIC = "user_profile_pic";
	private static final String USER_HREF = "user_href";
	/**
	 * Placeholder that setNAifNull writes when a tracked value is missing, so tap events always
	 * carry every key.
	 */
	private static final String NULL_PROP = "N/A";
	/**
	 * Stored each in its own file by setUserCurrentLatitude/Longitude, separately from
	 * USER_LAST_LAT/LNG, which live in the shared file.
	 */
	private static final String LATITUDE = "user_last_latitude";
	private static final String LONGITUDE = "user_last_longitude";
	/**
	 * Public so callers can pass them as preference keys; nothing in this class reads or writes
	 * them.
	 */
	public static final String USER_NOTIFICATIONS_MESSAGES_ENABLED = "user_messages_enabled";
	public static final String USER_NOTIFICATIONS_NEARBY_ENABLED = "user_nearby_enabled";
	public static final String USER_NOTIFICATIONS_TIPS_ENABLED = "user_tips_enabled";
	private static final String ONE_TIME_SCROLL_HINT = "one_time_scroll_hint";

	// Filter params
	private static final String FILTER_TYPE = "f_type";
	private static final String FILTER_MIN_AGE = "f_min_age";
	private static final String FILTER_MAX_AGE = "f_max_age";
	/**
	 * Distances are kept as the raw long bits of a double, because SharedPreferences has no double
	 * type.
	 */
	private static final String FILTER_MIN_DISTANCE = "f_min_dist";
	private static final String FILTER_MAX_DISTANCE = "f_max_dist";
	private static final String FILTER_CITY_ID = "f_city_id";
	private static final String FILTER_CITY_NAME = "f_city_name";

	private static final String SAVED_PHOTO_URI = "saved_photo_uri";
	/**
	 * Key for the flag handled by setLoginSuccessful and getLoginSuccessful.
	 */
	private static final String LOGIN_SUCCESS = "avatar_sign_up_upload";
	private static final String FB_APP_INVITE_REF_ID = "fb_app_invite_ref_id";
	private static final String LAST_OPENED_APP_VERSION = "last_app_version";
	private static final String BIO_LENGTH = "bio_length";
    /**
     * Written together by setLastLocation; getLastLocation checks only the latitude key before
     * reading both.
     */
    private static final String USER_LAST_LAT = "user_last_lat";
    private static final String USER_LAST_LNG = "user_last_lng";
    private static final String USER_NUM_PHOTOS = "user_num_pics";
	
	/**
	 * Returns false when there is no active network (null info), and counts a connection that is
	 * still being set up as online.
	 */
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Stored in a file named after the key and committed synchronously.
	 */
	public static void setUserProfilePictureUrlToSharedPreferences(Context context, String url) {
		SharedPreferences pref = context.getSharedPreferences(LogicUtil.USER_PROFILE_PIC, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(USER_PROFILE_PIC, url);
		editor.commit();
	}
	
	/**
	 * Unlike the other string getters, this one returns an empty string rather than null when
	 * nothing is stored.
	 */
	public static String getUserProfilePicUrlFromSharedPreferences(Context caller) {
		SharedPreferences settings = caller.getSharedPreferences(LogicUtil.USER_PROFILE_PIC, Context.MODE_PRIVATE);
		return settings.getString(USER_PROFILE_PIC, "");
	}
	
	
	/**
	 * Sets mixpanel user properties
	 * 
	 * @param context
	 * @param isSignUp - true when called on sign up
	 * @param user
	 * @throws Exception
	 */
	public static void setMixpanelUserDetails(Context context, boolean isSignUp, User user) throws Exception {
		// A null user sends nothing and returns quietly.
		if (null != user) {
			AmplitudeClient amplitudeClient = Amplitude.getInstance();
			JSONObject props = new JSONObject();
			String city = null;
			String country = null;
			// Home town is recorded first as PW_City/PW_Country; city and country are then reused
			// for the "Currently In" values.
			if (null !=  user.getHomeTown()) {
				city = user.getHomeTown().getName();
				country = user.getHomeTown().getCountry();
			}
			if (!TextUtils.isEmpty(city)) {
				props.put("PW_City", city);
			}
			if (!TextUtils.isEmpty(country)) {
				props.put("PW_Country", country);
			}
			// A current location overrides the home-town values. If its name is empty, the next
			// check falls back to the home town.
			if (null != user.getCurrently_in()) {
				city = user.getCurrently_in().getName();
				country = user.getCurrently_in().getCountry();
			}
			// Example: home town Paris, France and currently_in null gives "Currently In City" =
			// Paris, because city still holds the home-town value.
			if (TextUtils.isEmpty(city) && null !=  user.getHomeTown()) {
				city = user.getHomeTown().getName();
				country = user.getHomeTown().getCountry();
			}
			if (!TextUtils.isEmpty(city)) {
				props.put("Currently In City", city);
				props.put("Currently In City", city);
			}
			if (!TextUtils.isEmpty(country)) {
				props.put("Currently In Country", country);
				props.put("Currently In Country", country);
			}
			// These read the per-key files written by setUserDetailsToSharedPreferences. A missing
			// value comes back null, and JSONObject.put with null removes the key, so that
			// property is simply left out.
			String userName = LogicUtil.getPrefValueBasedOnKey(context, LogicUtil.USER_NAME);
			String age = LogicUtil.getPrefValueBasedOnKey(context, LogicUtil.USER_AGE);
			String gender = LogicUtil.getPrefValueBasedOnKey(context, LogicUtil.USER_GENDER);
			String email = LogicUtil.getPrefValueBasedOnKey(context, LogicUtil.USER_EMAIL);
			
			props.put("Platform", "Android");
			props.put("Name", userName);
			props.put("Age", age);
			props.put("Gender", gender);
			
			// Re-puts Platform, Age and Gender with the same values and adds "$name" and "$email",
			// so both "Name" and "$name" are sent.
			props.put("Platform", "Android");
			props.put("$name", userName);
			props.put("$email", email);
			props.put("Age", age);
			props.put("Gender", gender);
			
			props.put("user_id", user.getId());
			props.put("App Language", Locale.getDefault().getLanguage());
			// Rank is a two-value label taken from isSuperLocal.
			props.put("Rank", user.isSuperLocal()?"Super Local":"Newbie");
			if (null != user.getNum_friends()) {
				props.put("Number of friends", user.getNum_friends());
			}

			// A new user is assumed to have exactly one photo at sign-up.
			if (isSignUp) { // new user on sign up - set # of photos to 1
				props.put("Number of photos", 1);
			}
			
			if (null != user.getNum_reviews()) {
				props.put("Number of reviews", user.getNum_reviews());
			}
			props.put("FBFriendsInvited", user.getNumFBFriendsInvited());
			// A null bio counts as length 0. The same length is also cached in pwal_prefs via
			// setBioLengthLocal.
			int length = 0;
			if (user.getBio() != null) {
				length = user.getBio().length();
			}
			props.put("Bio length", length);
			LogicUtil.setBioLengthLocal(context, length);
			// Party stats go out as a separate setUserProperties call, before the main props are
			// sent.
			if (null != user.getDetails()) {
				JSONObject partyStats = MyProfileActivity.fillPartyStatsProps(null, user.getDetails());
				amplitudeClient.setUserProperties(partyStats);
			}
			if (isSignUp) { // only send these properties if called on sign up
				
				// The referral id saved earlier is attributed only on sign-up, as Source "FB
				// Invite" with the referring user id.
				String  fbReferralID = LogicUtil.getFbAppInviteRefId(context);
				if (!TextUtils.isEmpty(fbReferralID)) {
					props.put("Source", "FB Invite");
					props.put("Target User Id", fbReferralID);
				}

			}
			// The stored referral id is cleared on every call, so a later non-sign-up call can
			// never attribute it again.
			setFbAppInviteRefId(context,null);

			// "User Likes" is sent only when a Facebook token exists; it is true when the granted
			// permissions include user_likes.
			if (AccessToken.getCurrentAccessToken() != null) { // check and set "User Likes" mixpanel property
				boolean isUserLikesEnabled = false;
				if (AccessToken.getCurrentAccessToken().getPermissions()
						.contains("user_likes")) {
					isUserLikesEnabled = true;
				}

				props.put("User Likes", isUserLikesEnabled);
			}
			// All remaining props are sent in one setUserProperties call at the end.
			amplitudeClient.setUserProperties(props);
		}
		return;
	}

	/**
	 * Sets the Amplitude user id before any properties are sent, so the properties attach to that
	 * id. The id comes from setUserIdToSharedPreferences and is null if that was never called.
	 */
	public static void sendMixPanelIdentify(Context context, boolean isSignUp, User user) throws Exception {
			AmplitudeClient amplitudeClient = Amplitude.getInstance();
			new Identify();
			String userID = LogicUtil.getUserIdFromSharedPreferences(context);
			amplitudeClient.setUserId(userID);
		    if (isSignUp) {
		    	// Member-since is sent as epoch milliseconds through the long overload, and only
		    	// on sign-up.
		    	setMixpanelProperty(context, CommonConstants.MXP_MEMBER_SINCE, new GregorianCalendar().getTime().getTime());
			} 
			setMixpanelUserDetails(context, isSignUp, user);
		return;
	}

	/**
	 * Always resets the Amplitude user id to null. The "$email" property is touched only when
	 * uninstallApp is true.
	 */
	public static void clearMixPanelSettings(Context context,boolean uninstallApp) {
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		if (uninstallApp) {
			setMixpanelProperty(context, "$email", null);
		}
		amplitudeClient.setUserId(null);
		return;
	}
	
	
	public static void sendMixpanelEvent(Context context, String eventName) {
		sendMixpanelEvent(context, eventName, null);
	}
	
	
	/**
	 * Returns the client so callers can chain further calls, as sendReviewWroteEvent does with
	 * identify.
	 */
	public static AmplitudeClient sendMixpanelEvent(Context context, String eventName, JSONObject props) {
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		amplitudeClient.logEvent(eventName, props);
		return amplitudeClient;
	}
	
	/**
	 * Each setMixpanelProperty overload wraps one key/value in a JSON object and sends it.
	 * Failures are printed, not thrown.
	 */
	public static void setMixpanelProperty(Context context, String property, String val) {
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(property, val);
			amplitudeClient.setUserProperties(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setMixpanelProperty(Context context, String property, int val) {
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(property, val);
			amplitudeClient.setUserProperties(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setMixpanelProperty(Context context, String property, long val) {
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(property, val);
			amplitudeClient.setUserProperties(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setMixpanelProperty(Context context, String property, boolean val) {
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(property, val);
			amplitudeClient.setUserProperties(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public static void setMixpanelProperties(Context context, JSONObject jsonObject) {
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		try {
			amplitudeClient.setUserProperties(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds val to the property's existing value through Identify.add, as the two-argument
	 * overload below adds 1.
	 */
	public static void incrementMixpanelProperty(Context context, String property, double val) {
		// Identify.add adds val to the existing numeric property on the Amplitude side, for
		// example 2.5 added to 10 gives 12.5.
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		try {
			amplitudeClient.identify(new Identify().add(property, val));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the double overload, this one has no try/catch, so exceptions reach the caller.
	 */
	public static void incrementMixpanelProperty(Context context, String property) {
		Identify identify = new Identify().add(property, 1); 
		AmplitudeClient amplitudeClient = Amplitude.getInstance();
		amplitudeClient.identify(identify);
	}

	/**
	 * Turns a boolean into the literal strings "true" or "false" for property values.
	 */
	public static String getMixpanelBoolean(boolean b) {
		return b == true?"true":"false";
	}
	
	/**
	 * Auth lives in its own file; null when never stored.
	 */
	public static String getUserAuthFromSharedPreferences(Context caller) {
		SharedPreferences settings = caller.getSharedPreferences(LogicUtil.USER_AUTH, Context.MODE_PRIVATE);
	    return settings.getString(USER_AUTH, null);
	}
	
	public static void setUserAuthToSharedPreferences(Context context, String auth) {
		SharedPreferences pref = context.getSharedPreferences(LogicUtil.USER_AUTH, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(USER_AUTH, auth);
		editor.commit();
	}
	
	/**
	 * Read by sendMixPanelIdentify to set the Amplitude user id; null when never stored.
	 */
	public static String getUserIdFromSharedPreferences(Context caller) {
		SharedPreferences settings = caller.getSharedPreferences(LogicUtil.USER_ID, Context.MODE_PRIVATE);
	    return settings.getString(USER_ID, null);
	}
	
	
	public static void setUserIdToSharedPreferences(Context context, String userId) {
		SharedPreferences pref = context.getSharedPreferences(LogicUtil.USER_ID, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(USER_ID, userId);
		editor.commit();
	}

	/**
	 * Href lives in its own file. checkAndUpdateAppVersion may rewrite it from /1.0/ to /2.0/.
	 */
	public static String getUserHrefFromSharedPreferences(Context caller) {
		SharedPreferences settings = caller.getSharedPreferences(LogicUtil.USER_HREF, Context.MODE_PRIVATE);
	    return settings.getString(USER_HREF, null);
	}
	
	public static void setUserHrefToSharedPreferences(Context context, String userHref) {
		SharedPreferences pref = context.getSharedPreferences(LogicUtil.USER_HREF, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(USER_HREF, userHref);
		editor.commit();
	}
	
	/**
	 * Reads USER_NAME from the shared pwal_prefs file, not from the per-key "user_name" file that
	 * setUserDetailsToSharedPreferences writes.
	 */
	public static String getUserNameFromSharedPreferences(Context caller) {
		SharedPreferences settings = getPrefs(caller);
	    return settings.getString(USER_NAME, null);
	}
	
	public static void setUserNameToSharedPreferences(Context caller, String username) {
		SharedPreferences pref = getPrefs(caller);
		SharedPreferences.Editor editor = pref.edit();
		// apply() writes asynchronously, unlike the commit() used by most other setters here.
		editor.putString(USER_NAME, username).apply();
	}
	
	public static void setGCMIdToSharedPreferences(Context context, String gcmId) {
		SharedPreferences pref = context.getSharedPreferences(GCM_ID, Context.MODE_PRIVATE); 
	    SharedPreferences.Editor editor = pref.edit();
		editor.putString(GCM_ID, gcmId);
		editor.commit();
	}
	
	/**
	 * Each coordinate is kept in its own file; the getters return 0 when unset, so an unset value
	 * cannot be told apart from 0.0.
	 */
	public static void setUserCurrentLatitude(Context context, float latitude) {
		SharedPreferences pref = context.getSharedPreferences(LATITUDE, Context.MODE_PRIVATE); 
	    SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(LATITUDE, latitude);
		editor.commit();
	}
	
	public static void setUserCurrentLongitude(Context context, float longitude) {
		SharedPreferences pref = context.getSharedPreferences(LONGITUDE, Context.MODE_PRIVATE); 
	    SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(LONGITUDE, longitude);
		editor.commit();
	}
	
	public static float getUserCurrentLatitude(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LATITUDE, Context.MODE_PRIVATE);
	    return settings.getFloat(LATITUDE, 0);
	}
	
	public static float getUserCurrentLongitude(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LONGITUDE, Context.MODE_PRIVATE);
	    return settings.getFloat(LONGITUDE, 0);
	}

	public static String getGCMIdFromSharedPreferences(Context caller) {
		SharedPreferences settings = caller.getSharedPreferences(GCM_ID, Context.MODE_PRIVATE);
	    return settings.getString(GCM_ID, null);
	}
	
	/**
	 * Opens the file named prefKey and reads the key of the same name, matching how
	 * setUserDetailsToSharedPreferences stores each field.
	 */
	private static String getPrefValueBasedOnKey(Context caller, String prefKey) {
		SharedPreferences settings = caller.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
	    return settings.getString(prefKey, null);
	}
	
	/**
	 * False until setShownOneTimeScrollHint runs; stored in pwal_prefs.
	 */
	public static boolean hasShownOneTimeScrollHint(Context context) {
		return getDefaultSharedPreferences(context).getBoolean(ONE_TIME_SCROLL_HINT, false);
	}
	
	public static void setShownOneTimeScrollHint(Context context) {
		getDefaultSharedPreferences(context).edit().putBoolean(ONE_TIME_SCROLL_HINT, true).commit();
	}
	
	/**
	 * Each field is committed to its own file named after its key. Age is stored as a string,
	 * because getPrefValueBasedOnKey reads strings only.
	 */
	public static void setUserDetailsToSharedPreferences(Context context, User user) {
		SharedPreferences pref = context.getSharedPreferences(LogicUtil.USER_NAME, Context.MODE_PRIVATE); 
	    SharedPreferences.Editor editor = pref.edit();
		editor.putString(USER_NAME, user.getName());
		editor.commit();
		
		editor = context.getSharedPreferences(LogicUtil.USER_AGE, Context.MODE_PRIVATE).edit();
		editor.putString(USER_AGE, String.valueOf(user.getAge()));
		editor.commit();
		
		editor = context.getSharedPreferences(LogicUtil.USER_GENDER, Context.MODE_PRIVATE).edit();
		editor.putString(USER_GENDER, user.getGender());
		editor.commit();
		
		editor = context.getSharedPreferences(LogicUtil.USER_EMAIL, Context.MODE_PRIVATE).edit();
		editor.putString(USER_EMAIL, user.getEmail());
		editor.commit();
		
		editor = context.getSharedPreferences(USER_LOCATION, Context.MODE_PRIVATE).edit();
		CurrentLocation currently_in = user.getCurrently_in();
		
		// "Unknown" is stored when the user has no current location.
		String currentlyAtName = "Unknown";
		if (null !=  currently_in) {
			currentlyAtName = currently_in.getName();
		}
		editor.putString(USER_LOCATION, currentlyAtName);
		editor.commit();
		if (user.getSettings() != null) {
			Settings settings = user.getSettings();
			// A spoof city becomes the filter city, described as "name,country", for example
			// "Berlin,Germany".
			if (settings.getSpoofCity() != null) {
				String cityName = settings.getSpoofCity().getName();
				String country = settings.getSpoofCity().getCountry();
				String id = settings.getSpoofCity().getID();
				setFilterCity(context,id, cityName + "," + country );
			}
			// The server-side filter is copied locally with min distance 0.0 and max distance
			// taken from the int distance, so distance 25 is stored as 25.0.
			if (settings.getUserFilter() != null) {
				UserFilter filter = settings.getUserFilter();
				int minAge = filter.getMin_age();
				int max_age = filter.getMax_age();
				int distance = filter.getDistance();
				setFilterParams(context, UserFilter.getTypeChoice(filter), minAge,max_age, 0.0, distance);
			}
		}
	}
	
		/**
		 * Every shared-file read and write goes through here.
		 */
		private static SharedPreferences getPrefs(Context context) {
			return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		private static SharedPreferences.Editor getEditor(Context context) {
			return getPrefs(context).edit();
		}

	/**
	 * The reset values match the getters' defaults: type 0, ages 18 to 100, distance 1.0 to 50.0.
	 * The filter city id and name are removed by storing null.
	 */
	public static void clearFilters(Context context) { // reset filter values to default
		setFilterParams(context, 0, 18, 100, 1.0, 50.0);
		setFilterCity(context, null, null);
	}
	
	/**
	 * 0 when unset, the same value clearFilters writes.
	 */
	public static int getFilterTypeChoice(Context context) {
		return getPrefs(context).getInt(FILTER_TYPE, 0);
	}
	
	public static int getFilterMinAge(Context context) {
		return getPrefs(context).getInt(FILTER_MIN_AGE, 18);
	}
	
	public static int getFilterMaxAge(Context context) {
		return getPrefs(context).getInt(FILTER_MAX_AGE, 100);
	}
	
	/**
	 * The contains check is needed because decoding the default long 0 would give 0.0 rather than
	 * the intended default 1.0.
	 */
	public static double getFilterMinDistance(Context context) {
		SharedPreferences prefs = getPrefs(context);
        if (prefs.contains(FILTER_MIN_DISTANCE)) {
            return Double.longBitsToDouble(prefs.getLong(FILTER_MIN_DISTANCE, 0));
        } else {
            return 1.0;
        }
	}
	
	/**
	 * Decodes the stored long bits back to a double, for example 50.0 round-trips exactly. Falls
	 * back to 50.0 when nothing is stored.
	 */
	public static double getFilterMaxDistance(Context context) {
		SharedPreferences prefs = getPrefs(context);
        if (prefs.contains(FILTER_MAX_DISTANCE)) {
            return Double.longBitsToDouble(prefs.getLong(FILTER_MAX_DISTANCE, 0));
        } else {
        	// default max distance
        	return 50.0;
        }
	}
	
	/**
	 * All five values are written in one commit, so readers never see a half-updated filter.
	 */
	public static void setFilterParams(Context context, int typeChoice, int minAge, int maxAge, double minDist, double maxDist) {
		getEditor(context)
        	.putInt(FILTER_TYPE, typeChoice)
        	.putInt(FILTER_MIN_AGE, minAge)
        	.putInt(FILTER_MAX_AGE, maxAge)
        	.putLong(FILTER_MIN_DISTANCE, Double.doubleToLongBits(minDist))
        	.putLong(FILTER_MAX_DISTANCE, Double.doubleToLongBits(maxDist))
        	.commit();
	}
	
	public static String getRegistrationPhotoURI(Context context) {
		return getPrefs(context).getString(SAVED_PHOTO_URI, null);
	}
	
	/**
	 * uriToSave must be non-null, because toString is called on it.
	 */
	public static void setRegistrationPhotoURI(Context context, Uri uriToSave) {
		getEditor(context).putString(SAVED_PHOTO_URI, uriToSave.toString()).commit();
	}
	
	/**
	 * Putting null through the editor removes the key, so getRegistrationPhotoURI then returns
	 * null.
	 */
	public static void clearRegistrationPhotoURI(Context context) {
		getEditor(context).putString(SAVED_PHOTO_URI, null).commit();
	}
	
	/**
	 * False until setLoginSuccessful stores true.
	 */
	public static boolean getLoginSuccessful(Context context) {
		return getPrefs(context).getBoolean(LOGIN_SUCCESS, false);
	}
	
	public static void setLoginSuccessful(Context context, boolean wasSucces) {
		getEditor(context).putBoolean(LOGIN_SUCCESS, wasSucces).commit();
	}
	
	/**
	 * Returns location saved in shared preferences
	 */
	public static LocationSuggestion getFilterCity(Context caller) {
		// Always returns a LocationSuggestion, with null id and description when no city is stored
		// or after clearFilters.
		SharedPreferences pref = getPrefs(caller);
	    String cityId = pref.getString(FILTER_CITY_ID, null);
	    String cityDesc = pref.getString(FILTER_CITY_NAME, null);
	    return new LocationSuggestion(cityId, cityDesc);
	}
	
	
	
	/**
	 * Saves city details (to be used as filter/spoof) in shared preferences
	 */
	public static void setFilterCity(Context context, String filterCityID, String filterCityName) {
		// Both fields are committed together; passing nulls removes them.
		getEditor(context)
    		.putString(FILTER_CITY_ID, filterCityID)
    		.putString(FILTER_CITY_NAME, filterCityName).commit();
		
	}

	
	/**
	 * Passing null removes the id, which setMixpanelUserDetails does after each call.
	 */
	public static void setFbAppInviteRefId(Context context, String fbAppInviteRefID) {
		getEditor(context).putString(FB_APP_INVITE_REF_ID, fbAppInviteRefID).commit();
	}
	
	
	public static String getFbAppInviteRefId(Context context) {
		return getPrefs(context).getString(FB_APP_INVITE_REF_ID, null);
	}




	/**
	 * True on API level 23 or higher.
	 */
	public static boolean isMarsh() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return true;
		}
		return false;
	}
	
	/**
	 * Records the running build's version code, which checkAndUpdateAppVersion compares against.
	 */
	public static void updateLastOpenedAppVersion(Context context) {
		getEditor(context).putInt(LAST_OPENED_APP_VERSION, BuildConfig.VERSION_CODE).commit();
	}
	
	public static int getLastOpenedAppVersion(Context context) {
		// -1 means no version was ever recorded; checkAndUpdateAppVersion treats that as the
		// trigger for the href migration.
		return getPrefs(context).getInt(LAST_OPENED_APP_VERSION, -1);
	}
	
	
	
	/**
	 * Cache of the bio length last sent by setMixpanelUserDetails; 0 when unset.
	 */
	public static void setBioLengthLocal(Context context, int bioLength) {
		getEditor(context).putInt(BIO_LENGTH, bioLength).commit();
	}
	
	public static int getBioLengthLocal(Context context) {
		return  getPrefs(context).getInt(BIO_LENGTH, 0);
	}

	public static void setLastLocation(Context context, float lat, float lng) {
		getEditor(context).putFloat(USER_LAST_LAT, lat).putFloat(USER_LAST_LNG, lng).commit();
	}
	
	/**
	 * Returns an empty list when no location was saved, otherwise [lat, lng].
	 * fillUserPropertiesForTap depends on that order.
	 */
	public static List<Float> getLastLocation(Context context) {
		List<Float> loc = new ArrayList<Float>();
		SharedPreferences prefs = getPrefs(context);
        if (prefs.contains(USER_LAST_LAT)) {
        	loc.add(prefs.getFloat(USER_LAST_LAT, 0));
        	loc.add(prefs.getFloat(USER_LAST_LNG, 0));
        }
        return loc;
	}

	/**
	 * Photo count kept in pwal_prefs; 0 when unset.
	 */
	public static void setUserNumPhotos(Context context, int numPhotos) {
		getEditor(context).putInt(USER_NUM_PHOTOS, numPhotos).commit();
	}
	
	public static int getUserNumPhotos(Context context) {
		return getPrefs(context).getInt(USER_NUM_PHOTOS, 0);
	}

	/**
	 * The migration runs only on the first call with no stored version and a logged-in user. After
	 * it, the version is saved, so it never runs again, including for a user who was logged out on
	 * that first call.
	 */
	public static void checkAndUpdateAppVersion(Context context, boolean isUserLoggedIn) {
		int latestStoredAppVersion = getLastOpenedAppVersion(context);
		if (latestStoredAppVersion == -1 && isUserLoggedIn) { // no stored version yet - migrate 1.0 href to 2.0
			String currentHref = getUserHrefFromSharedPreferences(context);
			if (!TextUtils.isEmpty(currentHref)) {
				// For example, an href of "/1.0/users/7" is stored as "/2.0/users/7", and the
				// filters are reset to their defaults.
				currentHref = replace10HrefWith20(currentHref);
				setUserHrefToSharedPreferences(context, currentHref);
				LogicUtil.clearFilters(context); // reset filters
			}
		}
		// Rewrites the stored version only when it differs, which avoids a commit on every launch.
		if (latestStoredAppVersion != BuildConfig.VERSION_CODE) { //update stored version
			updateLastOpenedAppVersion(context);
		}
	}

	/**
	 * String.replace rewrites every "/1.0/" occurrence, not only the first. Hrefs without the
	 * prefix are returned unchanged.
	 */
	public static String replace10HrefWith20(String original) {
		String newHref = original;
		if (hrefContains10Prefix(original)) {
			newHref = newHref.replace(HREF_10_PREFIX, HREF_20_PREFIX);
		}
		return newHref;
	}

	/**
	 * Null or empty input gives false.
	 */
	public static boolean hrefContains10Prefix(String param) {
		if (!TextUtils.isEmpty(param) && param.contains(HREF_10_PREFIX)) {
			return true;
		}

		return false;
	}

	/**
	 * Uses Locale.US so digits are never localized, and the UTC zone so the result does not depend
	 * on the device zone.
	 */
	public static String getMixpanelCurrentTimeString() { // returns UTC time in the yyyy-MM-ddTHH:mm:ss 24-hour format
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/**
	 * True whenever the Facebook SDK holds a current token; the token is not checked for expiry.
	 */
	public static boolean isUserLoggedIntoFB() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the caller's props in place with paired "User …" and "Target user …" fields. Missing
	 * values become "N/A" through setNAifNull, while bio lengths fall back to 0. Location comes
	 * from getLastLocation as "lat,lng".
	 */
	public static void fillUserPropertiesForTap(Context context, User currentUser, User targetUser, JSONObject props, int currentUserPhotoNum, int targetUserPhotoNum, int numMutalFriends, int numSharedInterests) throws JSONException {
		List<Float> loc = LogicUtil.getLastLocation(context);
		if (!loc.isEmpty()) {
			props.put("User location", String.valueOf(loc.get(0)) + "," + String.valueOf(loc.get(1)));
		} else {
			// A null literal binds to the more specific String overload of setNAifNull, which also
			// turns it into "N/A".
			setNAifNull(props, "User location", null);
		}
		if (currentUser.getBroadcast() != null) {
			setNAifNull(props, "User party status", currentUser.getBroadcast().getMessage());
		} else {
			setNAifNull(props, "User party status", null);
		}
		// Bio text and bio length are set together; an empty bio gives "N/A" text and length 0.
		if (!TextUtils.isEmpty(currentUser.getBio())) {
			props.put("User bio text", currentUser.getBio());
			props.put("User bio", currentUser.getBio().length());
		} else {
			setNAifNull(props, "User bio text", null);
			props.put("User bio", 0);
		}
		// Which setNAifNull overload runs depends on the getter's static type. Strings also map
		// empty values to "N/A"; other objects map only null.
		setNAifNull(props, "User reviews", currentUser.getNum_reviews()); // num reviews
		props.put("User pictures", currentUserPhotoNum); // num photos
		setNAifNull(props, "User age", currentUser.getAge()); // age
		setNAifNull(props, "User gender", currentUser.getGender()); // gender
		if (currentUser.getCurrently_in() != null) {
			setNAifNull(props, "User current city", currentUser.getCurrently_in().getName()); // current city
		} else {
			setNAifNull(props, "User current city", null);
		}
		if (currentUser.getDetails() != null) {
			Detail details = currentUser.getDetails();
			setNAifNull(props, "User drinks", details.getDrinks());
			setNAifNull(props, "User smokes", details.getSmokes());
			setNAifNull(props, "User relationship status", details.getMarital_status());
			setNAifNull(props, "User bars", details.getBars());
			setNAifNull(props, "User live music", details.getLive_music());
			setNAifNull(props, "User clubs", details.getClubs());
		} else {
			setNAifNull(props, "User drinks", null);
			setNAifNull(props, "User smokes", null);
			setNAifNull(props, "User relationship status", null);
			setNAifNull(props, "User bars", null);
			setNAifNull(props, "User live music", null);
			setNAifNull(props, "User clubs", null);
		}
		// Id, name and distance are put directly, without any "N/A" fallback.
		props.put("Target User Id", targetUser.getId());
		props.put("Target User Name", targetUser.getName());
		props.put("Target user distance", targetUser.getDistance());
		if (targetUser.getBroadcast() != null) {
			// Unlike the current user's status, the target's message is put without the N/A
			// substitution.
			props.put("Target user party status", targetUser.getBroadcast().getMessage()); // target party status
		} else {
			setNAifNull(props, "Target user party status", null);
		}
		if (!TextUtils.isEmpty(targetUser.getBio())) {
			props.put("Target user bio text", targetUser.getBio()); // target bio
			props.put("Target user bio", targetUser.getBio().length()); // target bio length
		} else {
			setNAifNull(props, "Target user bio text", null);
			props.put("Target user bio", 0); // target bio length
		}
		setNAifNull(props, "Target user reviews", targetUser.getNum_reviews()); // target reviews
		props.put("Target user pictures", targetUserPhotoNum); // target num pictures
		setNAifNull(props, "Target user age", targetUser.getAge()); // target age
		setNAifNull(props, "Target user gender", targetUser.getGender()); // target gender
		if (targetUser.getCurrently_in() != null) {
			setNAifNull(props, "Target user current city", targetUser.getCurrently_in().getName()); // target current city
		} else {
			setNAifNull(props, "Target user current city", null);
		}
		if (targetUser.getDetails() != null) {
			Detail details = targetUser.getDetails();
			setNAifNull(props, "Target user drinks", details.getDrinks());
			setNAifNull(props, "Target user smokes", details.getSmokes());
			setNAifNull(props, "Target user relationship status", details.getMarital_status());
			setNAifNull(props, "Target user bars", details.getBars());
			setNAifNull(props, "Target user live music", details.getLive_music());
			setNAifNull(props, "Target user clubs", details.getClubs());
		} else {
			setNAifNull(props, "Target user drinks", null);
			setNAifNull(props, "Target user smokes", null);
			setNAifNull(props, "Target user relationship status", null);
			setNAifNull(props, "Target user bars", null);
			setNAifNull(props, "Target user live music", null);
			setNAifNull(props, "Target user clubs", null);
		}
		// Last seen is reduced to "online" or "offline" from isOnline.
		props.put("Target user last seen", targetUser.isOnline()?"online":"offline"); // last seen
		props.put("Mutual friends", numMutalFriends); // mutual friends
		props.put("Shared interests", numSharedInterests); // shared interests
	}

	/**
	 * Object overload: only null is replaced by NULL_PROP.
	 */
	private static void setNAifNull(JSONObject jo, String key, Object val) throws JSONException {
		jo.put(key, val == null ? LogicUtil.NULL_PROP : val);
	}

	/**
	 * String overload: both null and empty strings are replaced by NULL_PROP.
	 */
	private static void setNAifNull(JSONObject jo, String key, String val) throws JSONException {
		jo.put(key, TextUtils.isEmpty(val) ? LogicUtil.NULL_PROP : val);
	}

	/**
	 * Any review type other than "positive", ignoring case, is recorded as "Negative".
	 * reviewTypeSelected must be non-null. After the event is logged, the "Wrote reviews" counter
	 * is increased by 1 on the same client.
	 */
	public static void sendReviewWroteEvent(AppViewActivity act, String targetUserId, String targetUserName, int reviewLength, String reviewTypeSelected) throws JSONException {
		JSONObject props = new JSONObject();
		props.put("Target User Id", targetUserId);
		props.put("Target User Name", targetUserName);
		props.put("Length", reviewLength);
		props.put("Review type", reviewTypeSelected.equalsIgnoreCase("positive")? "Positive": "Negative");
		AmplitudeClient amplitudeClient = sendMixpanelEvent(act, "DidWriteReview", props);
		Identify identify = new Identify();
		identify.add("Wrote reviews", 1);
		amplitudeClient.identify(identify);
	}
	
	/**
	 * Stores an int value against a particular key in shared preferences
	 * @param context
	 * @param prefKey
	 * @param prefValue
	 */
	public static void setIntPref(Context context, String prefKey, int prefValue) {
		// Stored in the shared pwal_prefs file, so keys here can collide with the fixed keys above
		// if the same names are used.
		getEditor(context).putInt(prefKey, prefValue).commit();
	}
	
	/**
	 * Method to retrieve int values from shared preferences, -1 if not set
	 * 
	 * @param context
	 * @param prefKey - The key whose value is to be retrieved
	 * @return
	 */
	public static int getIntPref(Context context, String prefKey) {
		// -1 is returned when the key is absent.
		return getIntPref(context, prefKey, -1);
	}
	
	/**
	 * Method to retrieve int values from shared preferences
	 * 
	 * @param context
	 * @param prefKey - The key whose value is to be retrieved
	 * @param defaultValue - value returned if the key is not set
	 * @return
	 */
	public static int getIntPref(Context context, String prefKey, int defaultValue) {
		return getPrefs(context).getInt(prefKey, defaultValue);
	}
	
	/**
	 * Despite the name, this returns the shared pwal_prefs file, not Android's default preferences
	 * file; the scroll hint is stored there.
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context act){
		return getPrefs(act);
	}
}
