/*
 * Splash activity that routes the user. With no stored login it records any Facebook invite link
 * and hands off to LoginScreen. With a login it connects a Google API client and forwards
 * push-notification extras to DashboardScreen; otherwise it walks through the location permission,
 * then the location-settings check, then three background loads. The dashboard opens once all
 * three completion events arrive or after a 10 s timer, whichever is first. Every launch goes
 * through the overridden startActivity, which finishes this screen, and the boolean fields keep
 * each async step from running twice.
 */
package com.evrario.screen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import bolts.AppLinks;

import com.amplitude.api.Amplitude;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.evrario.R;
import com.evrario.events.GetConversationsEvent;
import com.evrario.events.UsersLoadedEvent;
import com.evrario.jobs.GetConversationsJob;
import com.evrario.jobs.GetUsersJob;
import com.evrario.jobs.events.GetEventsJob;
import com.evrario.model.responses.RecommendedResponse;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;
import com.evrario.util.UserInteraction;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity implements ResultCallback<LocationSettingsResult>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  private static final String TAG = "SplashScreen";
  /**
   * Request code matched in onRequestPermissionsResult to recognise the answer to
   * openLocationPermissionCheck.
   */
  private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 2;
  /**
   * Request code for the settings-resolution dialog; onActivityResult matches it to resume or show
   * the no-location UI.
   */
  private static final int REQUEST_CHECK_SETTINGS = 200;
  private LocationRequest mLocationRequest;
  private LocationSettingsRequest mLocationSettingsRequest;
  private UserInteraction userInteraction;
  private MyApplicationContext applicationContext;
  /**
   * Set by the first requestGPSCheckIfAble call, so the check runs only on the second call, once
   * both permission and connection are known.
   */
  private boolean shouldRequestGPSCheck = false;
  /**
   * Makes the requestGPSCheckIfAble path start at most one settings check; the settings button
   * bypasses this by calling checkLocationSettings directly.
   */
  private boolean locationRequestSent = false;
  /**
   * True while a settings check is pending; onResult clears it for every status code.
   */
  private boolean locationSettingsRequestSending = false;
  private boolean noLocationUIShown = false;
  private GoogleApiClient mGoogleApiClient;
  private Button settingsButton;
  private Button cancelButton;
  /**
   * Original launch extras, kept only when they carry "open_screen", and passed on by
   * startDashBoard.
   */
  private Bundle bundleToSend;
  private ViewGroup noLocationViewGroup;
  private boolean fbURLChecked = false;
  private boolean locationPermissionGranted = false;
  private boolean gpsWarmed = false;
  /**
   * Completion flags set by the three onEvent handlers; checkIfEventsDone needs all three.
   */
  private boolean usersLoaded, recommendationsLoaded, conversationsLoaded;
  /**
   * Guards startDashBoard, which both the timer and checkIfEventsDone can reach.
   */
  private boolean dashboardStarted = false;
  /**
   * Runs the 10 s dashboard fallback of doRequests; onDestroy drops it.
   */
  private final Handler dashboardTimer = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(getApplication());
    // Captured before any routing so a later dashboard launch can carry the same extras.
    if(getIntent().getExtras()!= null && getIntent().hasExtra("open_screen")){
      bundleToSend = getIntent().getExtras();
    }
    setContentView(R.layout.splashscreen);
    boolean isNotLoggedIn = LogicUtil.getUserAuthFromSharedPreferences(this) == null;
    // Told whether a user is logged in, so it runs on both branches.
    LogicUtil.checkAndUpdateAppVersion(this, !isNotLoggedIn);
    if(isNotLoggedIn){
      handleFacebookAppInviteLink();
      Intent intent = new Intent(this, LoginScreen.class);
      // startActivity below also finishes this splash, so only LoginScreen remains.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    } else {
      noLocationViewGroup = (ViewGroup) findViewById(R.id.noLocationLayout);
      settingsButton = (Button) findViewById(R.id.settingsButton);
      cancelButton = (Button) findViewById(R.id.cancelButton);
      applicationContext = (MyApplicationContext) this.getApplicationContext();
      userInteraction = applicationContext.getUserInteraction();
      // One high-accuracy request is shared by the settings check, warmGPS and GetUsersJob.
      mLocationRequest = LocationRequest.create();
      mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
      builder.addLocationRequest(mLocationRequest);
      builder.setAlwaysShow(true);
      mLocationSettingsRequest = builder.build();
      mGoogleApiClient = new GoogleApiClient.Builder(this)
          .addApi(LocationServices.API)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .build();
      // Connection is asynchronous; onConnected later warms GPS and makes the second
      // requestGPSCheckIfAble call.
      mGoogleApiClient.connect();
      // Registered before any job is queued so no completion event can arrive unobserved.
      MyApplicationContext.eventBus.register(this);
      // A notification launch opens the dashboard straight away and skips the location flow.
      if (!handlePushNotification()) { //no notification to open, check location first
        if (isLocationPermissionGranted()) {
          requestGPSCheckIfAble();
        } else {
          openLocationPermissionCheck();
        }
      }
    }
  }

  /**
   * Checked fresh each time because the user can change the grant while the splash is showing.
   */
  private boolean isLocationPermissionGranted() {
    return ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  protected void onDestroy() {
    // Only a connected client has updates to remove; on the login branch the client is null and
    // this is skipped.
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
      mGoogleApiClient.disconnect();
    }
    MyApplicationContext.eventBus.unregister(this);
    // Drops the pending 10 s runnable so a destroyed splash never launches the dashboard.
    dashboardTimer.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    Log.i(SplashScreen.class.getSimpleName(), "onResume");
  }

  private void openLocationPermissionCheck() {
    ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          requestGPSCheckIfAble();
        } else {
          showNoLocationUI();
        }
        return;
      }
    }
  }

  /**
   * Needs two calls before it acts: the first only sets shouldRequestGPSCheck. For example,
   * permission granted in onCreate sets the flag, then onConnected passes all three tests and
   * starts the check once. The order of the two calls does not matter, but the last one must find
   * the client connected.
   */
  private void requestGPSCheckIfAble() {
    if (shouldRequestGPSCheck && mGoogleApiClient.isConnected()
        && !locationRequestSent) {
      checkLocationSettings();
      locationRequestSent = true;
    }
    shouldRequestGPSCheck = true;
  }

  /**
   * Runs at most once; the dashboard receives bundleToSend when a launch with "open_screen" set
   * it.
   */
  private void startDashBoard() {
    if (!dashboardStarted) {
      dashboardStarted = true;
      Intent intent = new Intent(SplashScreen.this, DashboardScreen.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (bundleToSend != null) {
        intent.putExtras(bundleToSend);
      }
      startActivity(intent);
    }
  }

  /**
   * Tests the extras in a fixed order and acts on the first match only. Each payload becomes
   * "notif_action" plus "notif_href", with "notif_name" for detail and review. Returns false only
   * when no key matches, so the caller falls through to the location flow. Unlike startDashBoard,
   * bundleToSend is not attached here.
   */
  private boolean handlePushNotification() {
    boolean notifActionTaken = true;
    Intent intent = new Intent(SplashScreen.this, DashboardScreen.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (getIntent().hasExtra("PUSH_PAYLOAD_CHAT")) {
      intent.putExtra("notif_action",  "PUSH_PAYLOAD_CHAT");
      intent.putExtra("notif_href",   getIntent().getStringExtra("PUSH_PAYLOAD_CHAT"));
      startActivity(intent);
    } else if (getIntent().hasExtra("PUSH_PAYLOAD_DETAIL")) {
      intent.putExtra("notif_action",  "PUSH_PAYLOAD_DETAIL");
      intent.putExtra("notif_href",   getIntent().getStringExtra("PUSH_PAYLOAD_DETAIL"));
      intent.putExtra("notif_name",   getIntent().getStringExtra("PUSH_PAYLOAD_NAME"));
      startActivity(intent);
    } else if (getIntent().hasExtra("PUSH_PAYLOAD_REVIEW")) {
      intent.putExtra("notif_action",  "PUSH_PAYLOAD_REVIEW");
      intent.putExtra("notif_href",    getIntent().getStringExtra("PUSH_PAYLOAD_REVIEW"));
      intent.putExtra("notif_name",    getIntent().getStringExtra("PUSH_PAYLOAD_NAME"));
      startActivity(intent);
    } else if(getIntent().hasExtra("PUSH_PAYLOAD_EVENT")){
      intent.putExtra("notif_action",  "PUSH_PAYLOAD_EVENT");
      intent.putExtra("notif_href",    getIntent().getStringExtra("PUSH_PAYLOAD_EVENT"));
      startActivity(intent);
    } else if (getIntent().hasExtra("FROM_MIXPANEL")) {
      LogicUtil.sendMixpanelEvent(this, "Mixpanel Notification Opened");
      startActivity(intent);
    } else {
      notifActionTaken = false;
    }

    return notifActionTaken;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Check for the integer request code originally supplied to startResolutionForResult().
      case REQUEST_CHECK_SETTINGS:
        // Result codes other than OK and CANCELED are ignored, leaving the splash as it is.
        if (resultCode == Activity.RESULT_OK) {
          doRequests();
        } else if (resultCode == Activity.RESULT_CANCELED) {
          showNoLocationUI();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Starts the three loads and a 10000 ms (10 s) fallback, so the dashboard opens after 10 s even
   * if some completion events never arrive, unless the splash is destroyed first.
   */
  private void doRequests() {
    MyApplicationContext.jobManager.addJobInBackground(new GetUsersJob(true, mLocationRequest, mGoogleApiClient, true));
    // Passing null and Priority.LOW here only configures the job; results return as
    // GetConversationsEvent.
    MyApplicationContext.jobManager.addJobInBackground(new GetConversationsJob(null, true, Priority.LOW, "GetConversationsJobFirst", true));
    MyApplicationContext.jobManager.addJobInBackground(new GetEventsJob(true, true));
    dashboardTimer.postDelayed(new Runnable() {
      @Override public void run() {
        startDashBoard();
      }
    }, 10000);
  }

  /**
   * Default EventBus thread mode, so this runs on the posting thread, while the
   * RecommendedResponse handler is forced onto the main thread.
   */
  @Subscribe public void onEvent(UsersLoadedEvent event) {
    usersLoaded = true;
    checkIfEventsDone();
  }

  @Subscribe (threadMode = ThreadMode.MAIN)
  public void onEvent(RecommendedResponse response) {
    recommendationsLoaded = true;
    checkIfEventsDone();
  }

  @Subscribe public void onEvent(GetConversationsEvent event) {
    conversationsLoaded = true;
    checkIfEventsDone();
  }

  /**
   * Whichever event arrives last opens the dashboard; if one never arrives, the doRequests timer
   * does.
   */
  private void checkIfEventsDone() {
    if (usersLoaded && recommendationsLoaded && conversationsLoaded) {
      startDashBoard();
    }
  }

  protected void checkLocationSettings() {
    // Skips while a check is pending or the client is disconnected, so a quick second tap on the
    // settings button does nothing.
    if(!locationSettingsRequestSending && mGoogleApiClient.isConnected()) {
      locationSettingsRequestSending = true;
      PendingResult<LocationSettingsResult> result =
          LocationServices.SettingsApi.checkLocationSettings(
              mGoogleApiClient,
              mLocationSettingsRequest);
      // This activity is the ResultCallback, so the outcome comes to onResult.
      result.setResultCallback(this);
    }
  }

  @Override
  public void onResult(LocationSettingsResult locationSettingsResult) {
    final Status status = locationSettingsResult.getStatus();
    switch (status.getStatusCode()) {
      case LocationSettingsStatusCodes.SUCCESS:
        // All location settings are satisfied. The client can
        // initialize location requests here.
        doRequests();
        break;
      case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to "
            + "upgrade location settings ");

        try {
          // Show the dialog by calling startResolutionForResult(), and check the result
          // in onActivityResult().
          status.startResolutionForResult(SplashScreen.this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException e) {
          Log.i(TAG, "PendingIntent unable to execute request.");
          showNoLocationUI();
        }
        break;
      case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog "
            + "not created.");
        Toast.makeText(this, R.string.there_was_an_error_with_location, Toast.LENGTH_LONG).show();
        showNoLocationUI();
        break;
    }
    // Cleared after the switch so status codes not listed above also allow a retry.
    locationSettingsRequestSending = false;
  }

  private void showNoLocationUI() {
    // The background changes on every call; the listener setup below runs only the first time.
    getWindow().setBackgroundDrawableResource(R.drawable.splash_bg_2_with_color);
    if (!noLocationUIShown) {
      FontLoader.set(this, R.id.tvLocationServicesOff, 0);
      FontLoader.set(this, settingsButton, 0);
      FontLoader.set(this, cancelButton, 0);
      settingsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A granted permission retries the settings check directly; otherwise the result arrives
          // in onRequestPermissionsResult and goes through requestGPSCheckIfAble and its flags.
          if (isLocationPermissionGranted()) {
            checkLocationSettings();
          } else {
            openLocationPermissionCheck();
          }
        }
      });
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          finish();
        }
      });
    }
    noLocationViewGroup.setVisibility(View.VISIBLE);
    noLocationUIShown = true;
  }


  /**
   * Ignores every fix; the listener only keeps updates registered under mLocationRequest until
   * onDestroy removes them.
   */
  private LocationListener locationListener = new LocationListener() {
    @Override public void onLocationChanged(Location location) {
    }
  };

  @Override public void onConnected(Bundle bundle) {
    // warmGPS is tried only here, so it starts updates only if permission was already granted when
    // the client connects.
    warmGPS();
    requestGPSCheckIfAble();
  }

  private void warmGPS() {
    // gpsWarmed limits registration to one listener even if onConnected fires again after a
    // reconnect.
    if (isLocationPermissionGranted() && !gpsWarmed && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      gpsWarmed = true;
      LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
    }
  }

  @Override
  public void onConnectionSuspended(int i) {
    // Only informs the user; nothing in this class reconnects the client.
    Toast.makeText(this, R.string.there_was_an_error_with_gPlay_services, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Toast.makeText(this, R.string.there_was_an_error_with_gPlay_services, Toast.LENGTH_LONG).show();
  }

  /**
   * Any activity started through this method also closes the splash, so the back button never
   * returns to it.
   */
  @Override public void startActivity(Intent intent) {
    super.startActivity(intent);
    finish();
  }

  private void handleFacebookAppInviteLink() {
    // Guarded so the link is read and reported at most once per instance.
    if(!fbURLChecked) {
      fbURLChecked = true;
      Uri targetUrl =
          AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
      // A one-element array lets the anonymous handler below assign the value.
      final String[] fbRefID = {null};
      if (targetUrl != null) {
        if(!TextUtils.isEmpty(targetUrl.toString())) {
          try{
            fbRefID[0] = targetUrl.getQueryParameter("referrer_id");
            // If the query lookup throws, the catch skips the app-open event entirely.
            sendMixPanelAppOpen(this, fbRefID[0]);
          }catch (Exception e){
            e.printStackTrace();
          }
        } else {
          sendMixPanelAppOpen(this, null);
        }
      } else {
        // no inbound link, look for a deferred one
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
          @Override
          public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            if (appLinkData != null) {
              Bundle bundle = appLinkData.getArgumentBundle();
              if (bundle != null) {
                String realTargetUrl = bundle.getString("target_url", null);
                if(!TextUtils.isEmpty(realTargetUrl)) {
                  try{
                    fbRefID[0] = Uri.parse(realTargetUrl).getQueryParameter("referrer_id");
                    sendMixPanelAppOpen(SplashScreen.this, fbRefID[0]);
                  }catch (Exception e){
                    e.printStackTrace();
                  }
                } else { //no target url
                  sendMixPanelAppOpen(SplashScreen.this, null);
                }
              } else { //no argument bundle.
                sendMixPanelAppOpen(SplashScreen.this, null);
              }
            } else { //no app link data.
              sendMixPanelAppOpen(SplashScreen.this, null);
            }
          }
        });
      }
    }
  }

  /**
   * Attaches "Source" and "Target User Id" only when refID is non-empty; otherwise "DidLaunchApp"
   * is sent with null properties. The referrer id is stored either way, including null.
   */
  public static void sendMixPanelAppOpen(Activity act, String refID ){
    JSONObject props = null;
    try {
      if(!TextUtils.isEmpty(refID)) {
        props = new JSONObject();
        props.put("Source", "FB Invite");
        props.put("Target User Id", refID);
      }
      LogicUtil.sendMixpanelEvent(act, "DidLaunchApp", props);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    LogicUtil.setFbAppInviteRefId(act, refID);
  }
}
