/*
 * Lets the user pick what to share, either their own current position from fused location updates
 * or a venue from a paged list that is also drawn as map markers, and returns that choice to the
 * caller as a result extra before finishing. onCreate queues the first venue page, builds the
 * Google API client and asks for the map asynchronously. Once the client connects, a location
 * settings check runs, and when it is satisfied location updates start. The map, the first fix and
 * venue pages can arrive in any order, so setInitialLocationIfNeeded and addMarkers each wait for
 * the missing piece, and onMapReady replays what came before it. Venue pages arrive as
 * GetVenuesEvent on the event bus and are applied on the UI thread, while the markers map ties
 * each marker id to its venue for the info window and selection.
 */
package com.evrario.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.birbit.android.jobqueue.TagConstraint;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrario.R;
import com.evrario.adapters.VenueAdapter;
import com.evrario.appview.PeopleScreen;
import com.evrario.events.GetVenuesEvent;
import com.evrario.jobs.GetVenuesJob;
import com.evrario.model.Venue;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.MyApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own listener for location updates, the settings check result, client
 * connection and map readiness, so all of these callbacks work on the same fields below.
 */
public class PickShareLocationAct extends TrackingActivity implements LocationListener, ResultCallback<LocationSettingsResult>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    public static final String TAG = "PickShareLocationAct";
    private GoogleMap map;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code passed to startResolutionForResult and matched again in onActivityResult to
     * learn the answer from the settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 200;
    private MapView mapView;
    /**
     * Keeps a second settings check from starting while one is pending; onResult clears it
     * whatever the status.
     */
    private boolean locationSettingsRequestSending = false;
    private AppBarManager appBarManager;
    private View pbLoading;
    private View selectShareLocationParent;
    private TextView tvUseMyLocation;
    private TextView tvAccuracyDisplay;
    private String accuracyText;
    /**
     * Latest fix from onLocationChanged; null until the first update arrives.
     */
    private Location currentLocation;
    /**
     * Makes the camera jump to the user's position only once, however many fixes follow.
     */
    private boolean initialLocationSet = false;
    private View venueListInfoParent;
    private View venueListLoading;
    private TextView tvNoVenues;
    private RecyclerView rvVenueList;
    private VenueAdapter venueAdapter;
    /**
     * Marker id to venue, filled by addMarkers and read by the info window adapter and the info
     * window click listener.
     */
    private HashMap<String, Venue> markers = new HashMap<>();
    /**
     * True until the first non-empty venue page; it chooses between replacing and appending and
     * whether the info panel is swapped for the list.
     */
    private boolean firstTime = true;
    private PeopleScreen.ProgressScrollHelper progressScrollHelper;
    /**
     * Result extra keys: a result carries a Location under this key or a Venue under the next one,
     * never both.
     */
    public static final String KEY_SELECTED_LOCATION = "selected_location";
    public static final String KEY_SELECTED_VENUE = "selected_venue";
    private TextView tvInfoWindowTitle;
    private TextView tvInfoWindowDistance;
    private View infoWindow;
    /**
     * Both icons are built in onMapReady and read only by addMarkers, which returns early until
     * the map exists.
     */
    private BitmapDescriptor markerBitmap;
    private BitmapDescriptor featuredMarkerBitmap;
    private int pwalBlueColor;
    private int featuredGreenColor;

    /**
     * Views and listeners are wired first, then the first venue request and the location client
     * start before the map is ready; later callbacks cope with either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_share_location_act);
        // Registered before requestVenues so the reply event is delivered here; it is unregistered
        // in onDestroy.
        MyApplicationContext.eventBus.register(this);
        View appBar = findViewById(R.id.appBar);
        appBarManager = new AppBarManager(appBar);
        appBarManager.setTitle(R.string.share_location);
        appBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickShareLocationAct.this.finish();
            }
        });
        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded; this and the overrides below pass on
        // create, pause, resume, save, low memory and destroy.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        findViewById(R.id.useMyLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickShareLocationAct.this.locationSelected(currentLocation);
            }
        });
        pbLoading = findViewById(R.id.pbLoading);
        selectShareLocationParent = findViewById(R.id.selectShareLocationParent);
        tvUseMyLocation = (TextView) findViewById(R.id.tvUseMyLocation);
        tvAccuracyDisplay = (TextView) findViewById(R.id.tvAccuracyDisplay);
        accuracyText = getString(R.string.accurate_up_to);
        venueListInfoParent = findViewById(R.id.venueListInfoParent);
        venueListLoading = findViewById(R.id.venueListLoading);
        tvNoVenues = (TextView) findViewById(R.id.tvNoVenues);
        rvVenueList = (RecyclerView) findViewById(R.id.rvVenueList);
        LinearLayoutManager llm = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);
        rvVenueList.setLayoutManager(llm);
        ((SimpleItemAnimator) rvVenueList.getItemAnimator()).setSupportsChangeAnimations(false);
        venueAdapter = new VenueAdapter(this);
        rvVenueList.setAdapter(venueAdapter);
        // The helper keeps the next-page link; when scrolling nears the end it calls back, and
        // requestVenues reads the link from the helper itself rather than from the argument.
        progressScrollHelper =
                new PeopleScreen.ProgressScrollHelper(llm, new PeopleScreen.ProgressScrollHelper.OnRequestMoreDataListener() {
                    @Override
                    public void onRequestMoreData(String nextRel) {
                        requestVenues();
                    }
                }, false);
        rvVenueList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                progressScrollHelper.onScrolledConversations();
            }
        });
        requestVenues();
        setUpGoogleAPIStuff();
        // One info window view is inflated and reused for every marker; it is not attached to the
        // MapView, since the map draws it itself.
        infoWindow = getLayoutInflater().inflate(R.layout.info_window, mapView, false);
        tvInfoWindowTitle = (TextView) infoWindow.findViewById(R.id.tvInfoWindowTitle);
        tvInfoWindowDistance = (TextView) infoWindow.findViewById(R.id.tvInfoWindowDistance);
        FontLoader.set(this, tvInfoWindowTitle, 1);
        FontLoader.set(this, tvInfoWindowDistance, 0);
        FontLoader.set(this, tvUseMyLocation, 0);
        FontLoader.set(this, tvAccuracyDisplay, 0);
        pwalBlueColor = getResources().getColor(R.color.pwal_blue);
        featuredGreenColor = getResources().getColor(R.color.featured_map_green_dark);
    }

    private void requestVenues() {
        // Queues a background job for the page at the helper's current link; onEvent stores each
        // reply's link before the next scroll request reads it.
        MyApplicationContext.jobManager.addJobInBackground(new GetVenuesJob(null, 30, progressScrollHelper.getNextRel()));
    }

    private void setUpGoogleAPIStuff() {
        // High-accuracy updates every 2 s, never faster than every 0.5 s; the same request is
        // wrapped into the settings request, with setAlwaysShow set so the settings dialog is
        // offered.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(500);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect is asynchronous; the settings check waits for onConnected.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        // Updates are removed through the client, so this must come before disconnect, and only
        // while it is connected: leaving before it connects, or after it failed, has none.
        if (mGoogleApiClient.isConnected()) {
            unsubscribeLocation();
        }
        mGoogleApiClient.disconnect();
        MyApplicationContext.eventBus.unregister(this);
        // Cancels queued or running jobs tagged "GetVenuesJob", after the bus unregistration, so
        // no page is applied to a finished screen.
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "GetVenuesJob");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the settings dialog means location can now be used, so updates start; on
        // cancel no fix arrives, so the loading spinner stays and only the venue list can be used.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        subscribeLocation();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    // check the current location settings before using the FusedLocationApi
    // If the location settings are not satisfied, we can attempt to take care of the issue.
    protected void checkLocationSettings() {
        // Skips when a check is pending or the client is not connected; onConnected is the caller
        // here.
        if (!locationSettingsRequestSending && mGoogleApiClient.isConnected()) {
            locationSettingsRequestSending = true;
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
            result.setResultCallback(this);
        }
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // SUCCESS subscribes at once; RESOLUTION_REQUIRED shows the system dialog, whose answer
        // comes back through onActivityResult; SETTINGS_CHANGE_UNAVAILABLE leaves location off.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                subscribeLocation();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                try {
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                break;
        }
        locationSettingsRequestSending = false;
    }

    private void unsubscribeLocation() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient,
                this
        );
    }

    private void subscribeLocation() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient,
                mLocationRequest,
                this
        );
    }

    @Override
    public void onConnected(Bundle bundle) {
        checkLocationSettings();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Stores the fix, centers the map on the first one and stops updates once accuracy is under 35
     * m; for fixes at 60 m then 20 m, the first centers the map and keeps updates running, and the
     * second stops them.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        setInitialLocationIfNeeded();
        if (currentLocation.hasAccuracy() && currentLocation.getAccuracy() < 35) {
            unsubscribeLocation();
        }
        updateAccuracyText();
    }

    /**
     * Shows the accuracy in whole meters, since the cast truncates (12.7 becomes 12); a fix
     * without accuracy hides the view, and no code here makes it visible again.
     */
    private void updateAccuracyText() {
        if (currentLocation.hasAccuracy()) {
            tvAccuracyDisplay.setText(String.format(accuracyText, (int) currentLocation.getAccuracy()));
        } else {
            tvAccuracyDisplay.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the location with RESULT_OK and closes; onVenueSelected does the same for a venue.
     */
    private void locationSelected(Location selectedLocation) {
        Intent i = new Intent();
        i.putExtra(KEY_SELECTED_LOCATION, selectedLocation);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Sets up the map, replays the pending first fix and any venues listed so far, and installs
     * the marker, info window and map click handlers.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        setInitialLocationIfNeeded();
        markerBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker);
        featuredMarkerBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_featured);
        // Venue pages that came before the map get their markers now.
        if (venueAdapter.getVenues() != null) {
            addMarkers(venueAdapter.getVenues());
        }
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Looks up the clicked window's venue by marker id and hands it back as the
                // result.
                Venue venue = markers.get(marker.getId());
                onVenueSelected(venue);
            }
        });
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                Venue venue = markers.get(marker.getId());
                tvInfoWindowTitle.setText(venue.getName());
                tvInfoWindowDistance.setText(venue.getDistance());
                // Featured venues get the green text and all others the blue.
                tvInfoWindowTitle.setTextColor(venue.isFeatured() ? featuredGreenColor : pwalBlueColor);
                tvInfoWindowDistance.setTextColor(venue.isFeatured() ? featuredGreenColor : pwalBlueColor);
                // scroll to
                scrollToVenue(venue);
                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map clears the list highlight.
                venueAdapter.clearHighlightedVenue();
            }
        });
        // this is for animating it up sort of
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                Projection projection = map.getProjection();
                Point marketCenter = projection.toScreenLocation(marker.getPosition());
                float tiltFactor = (90.f - map.getCameraPosition().tilt) / 90.f;
                marketCenter.y = (int) (marketCenter.y - ((infoWindow.getMeasuredHeight() / 2) * tiltFactor));
                LatLng fixLatLng = projection.fromScreenLocation(marketCenter);
                map.animateCamera(CameraUpdateFactory.newLatLng(fixLatLng), 300, null);
                return true;
            }
        });
    }

    /**
     * Finds the venue's position by id with a linear search; a venue missing from the list leaves
     * the highlight and scroll as they were.
     */
    private void scrollToVenue(Venue venue) {
        List<Venue> venues = venueAdapter.getVenues();
        int index = -1;
        for (int i = 0; i < venues.size(); i++) {
            if (venues.get(i).getId().equals(venue.getId())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            venueAdapter.setHighlightedVenue(index);
            rvVenueList.smoothScrollToPosition(index);
        }
    }

    /**
     * Called from onLocationChanged and onMapReady; whichever finds both map and fix first makes
     * the one-time jump, hides the spinner and shows the "use my location" panel.
     */
    private void setInitialLocationIfNeeded() {
        if (!initialLocationSet && map != null && currentLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));
            initialLocationSet = true;
            pbLoading.setVisibility(View.GONE);
            selectShareLocationParent.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(final GetVenuesEvent event) {
        final ArrayList<Venue> venues = event.venues;
        // Stored on the posting thread before the UI work, so the link is already set when paging
        // is re-enabled below.
        progressScrollHelper.setNextRel(event.nextRel);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (venues != null && !venues.isEmpty()) {
                    if (firstTime) {
                        venueAdapter.passNewVenues(venues);
                    } else {
                        venueAdapter.getVenues().addAll(venues);
                        venueAdapter.appendNewVenues(venues);
                    }
                    // add markers now on map
                    addMarkers(venues);
                    if (firstTime) {
                        venueListInfoParent.setVisibility(View.GONE);
                        rvVenueList.setVisibility(View.VISIBLE);
                    }
                    firstTime = false;
                    startListeningForScrollIfMore();
                } else if (firstTime) {
                    venueListLoading.setVisibility(View.GONE);
                    FontLoader.set(PickShareLocationAct.this, tvNoVenues, 0);
                    tvNoVenues.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void addMarkers(List<Venue> venues) {
        // Without a map yet, onMapReady adds the markers of the venues listed by then.
        if (map == null) {
            return;
        }
        for (int i = 0; i < venues.size(); i++) {
            Venue venue = venues.get(i);
            // getLocation() is read as latitude at index 0 and longitude at index 1, the LatLng
            // order.
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(venue.getLocation()[0], venue.getLocation()[1]))
                    .icon(venue.isFeatured() ? featuredMarkerBitmap : markerBitmap));
            markers.put(marker.getId(), venue);
        }
    }

    /**
     * Returns the venue with RESULT_OK and closes; it is called from the info window click.
     */
    public void onVenueSelected(Venue venue) {
        Intent i = new Intent();
        i.putExtra(KEY_SELECTED_VENUE, venue);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * A non-empty next link turns on scroll paging and the adapter's loading row.
     */
    private void startListeningForScrollIfMore() {
        if (!TextUtils.isEmpty(progressScrollHelper.getNextRel())) {
            progressScrollHelper.setListenForMoreOnScroll(true);
            venueAdapter.setHasMoreData(true);
        } else if (venueAdapter.hasMoreData()) {
            // The loading row goes with the last page.
            venueAdapter.setHasMoreData(false);
            venueAdapter.hideLoadingViewIfNeeded();
        }
    }
}
