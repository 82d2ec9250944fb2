/*
 * Shows venues as markers on a Google map inside an app screen; in single-location mode it centres
 * on the one venue it is given. The constructor inflates the map and one shared info-window view,
 * and onCreate picks the camera target and requests the map asynchronously. Venues arrive through
 * passSingleVenue or passNewVenus, and showMarkersIfReady draws them only once both the list and
 * the map exist, whichever comes last. Each marker's id maps to its Venue so the info window and
 * its click handler can find it. The host forwards MapView lifecycle calls through the *Real
 * methods and the overrides.
 */
package com.evrario.appview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrario.R;
import com.evrario.model.Venue;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.SelectVenueActivity;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.evrario.util.LogicUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class VenueMapScreen extends AppScreen  {

    private MapView mapView;
    private GoogleMap map;
    private View infoWindow;
    private TextView tvInfoWindowTitle, tvInfoWindowDistance;
    private LatLng userLocation;
    private BitmapDescriptor markerBitmap, featuredMarkerBitmap;
    private ArrayList<Venue> venues;
    /**
     * Marker id to the venue it was drawn for, filled by addMarkersToMap and read by both
     * info-window callbacks; get returns null for an id not added here.
     */
    private HashMap<String, Venue> markers = new HashMap<>();
    /**
     * markersShown lets the initial list be drawn at most once; singleLocationMode is fixed at
     * construction and turns off the list button and the info-window click.
     */
    private boolean markersShown = false, singleLocationMode = false;
    private int pwalBlueColor, featuredGreenColor;

    /**
     * MapView needs onCreate forwarded with the saved state before use; the info window is
     * inflated against mapView but not attached, so it can be returned later from getInfoWindow.
     */
    public VenueMapScreen(AppViewActivity act,
                          AppBarManager mAppBarManager, ViewGroup parent,
                          Bundle savedInstanceState,
                          boolean singleLocationMode) {
        super(act, mAppBarManager, parent, savedInstanceState);
        setView(R.layout.venue_map_appscreen);

        this.singleLocationMode = singleLocationMode;

        mapView = (MapView) view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);

        infoWindow = act.getLayoutInflater().inflate(R.layout.info_window, mapView, false);
        tvInfoWindowTitle = (TextView) infoWindow.findViewById(R.id.tvInfoWindowTitle);
        tvInfoWindowDistance = (TextView) infoWindow.findViewById(R.id.tvInfoWindowDistance);
        FontLoader.set(act, tvInfoWindowTitle, 1);
        FontLoader.set(act, tvInfoWindowDistance, 0);

        pwalBlueColor = act.getResources().getColor(R.color.pwal_blue);
        featuredGreenColor = act.getResources().getColor(R.color.featured_map_green_dark);

    }

    /**
     * In single-location mode this must run before onCreate, which reads venues.get(0) to centre
     * the camera.
     */
    public void passSingleVenue(Venue singleVenue) {

        ArrayList<Venue> venues = new ArrayList<>(1);
        venues.add(singleVenue);
        this.venues = venues;
        showMarkersIfReady();

    }

    /**
     * Called from both passing methods and from onMapReady, so whichever arrives second draws the
     * markers. Example: venues are passed while map is null and nothing is drawn; onMapReady later
     * finds both set and draws them.
     */
    private void showMarkersIfReady() {

        if (!markersShown && venues != null && map != null) {

            markersShown = true;
            addMarkersToMap(venues);

        }

    }

    /**
     * location[0] is taken as latitude and location[1] as longitude, and the featured icon is used
     * when isFeatured is true. The icons are created in onMapReady, so markers get them only after
     * the map has loaded.
     */
    private void addMarkersToMap(ArrayList<Venue> venues) {

        for (int i = 0; i < venues.size(); i++) {

            Venue venue = venues.get(i);
            Marker marker = map.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(venue.getLocation()[0], venue.getLocation()[1]))
                            .icon(venue.isFeatured() ? featuredMarkerBitmap : markerBitmap)
            );
            markers.put(marker.getId(), venue);

        }

    }

    /**
     * A later call with the map loaded only recentres on the stored location; the first call
     * computes that location and requests the map.
     */
    public void onCreate() {

        // Check if map has been loaded yet
        if ( map != null ) {
            // It has been loaded

            // Always go back to the initial location when the screen is created
            map.moveCamera(CameraUpdateFactory.newLatLng(userLocation));

        }
        else {
            // Not yet loaded

            float lat, lng;

            if (singleLocationMode) {
                lat = venues.get(0).getLocation()[0];
                lng = venues.get(0).getLocation()[1];
            }
            else {
                lat = LogicUtil.getUserCurrentLatitude(act);
                lng = LogicUtil.getUserCurrentLongitude(act);
            }

            userLocation = new LatLng(lat, lng);

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.getUiSettings().setCompassEnabled(false);
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    map.getUiSettings().setMapToolbarEnabled(false);

                    markerBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker);
                    featuredMarkerBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_featured);

                    // Always go back to the initial location when the map first loads
                    map.moveCamera(CameraUpdateFactory.newLatLng(userLocation));

                    showMarkersIfReady();

                    // Tapping an info window hands its venue to the host activity, cast to
                    // SelectVenueActivity; single-location mode sets no listener.
                    if (!singleLocationMode) {
                        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {

                                Venue venue = markers.get(marker.getId());

                                ((SelectVenueActivity)act).onVenueSelected(venue);

                            }
                        });
                    }

                    // Returning a view from getInfoWindow replaces the default window frame; the
                    // one view from the constructor is reused, its text and colours overwritten
                    // for each marker, with featured venues in the featured colour.
                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {

                            Venue venue = markers.get(marker.getId());

                            tvInfoWindowTitle.setText(venue.getName());
                            tvInfoWindowDistance.setText(venue.getDistance());
                            tvInfoWindowTitle.setTextColor(venue.isFeatured()
                                                            ? featuredGreenColor
                                                            : pwalBlueColor);
                            tvInfoWindowDistance.setTextColor(venue.isFeatured()
                                                                ? featuredGreenColor
                                                                : pwalBlueColor);

                            return infoWindow;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            // The map calls this only when getInfoWindow yields null, which never
                            // happens here since infoWindow is set in the constructor.
                            return null;
                        }
                    });
                }
            });
        }

    }

    /**
     * MapView needs the host's destroy, pause and resume forwarded to manage the map, so the host
     * must call these.
     */
    public void onDestroyReal() {
        mapView.onDestroy();
    }

    public void onPauseReal() {
        mapView.onPause();
    }

    public void onResumeReal() {
        mapView.onResume();
    }

    @Override
    public void onResume() {

        // The list button appears only outside single-location mode; the back button always
        // finishes the activity.
        if (!singleLocationMode) {
            mAppBarManager.setTextButton(R.string.list, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SelectVenueActivity) act).navigateToAppScreen(SelectVenueActivity.SCREEN_VENUE_LIST);
                }
            });
        }

        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.finish();
            }
        });
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        mapView.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Replaces the stored list, but after the first draw markersShown is true, so a list passed
     * here adds nothing to the map.
     */
    public void passNewVenus(ArrayList<Venue> venues) {
        this.venues = venues;
        showMarkersIfReady();
    }

    /**
     * Adds markers at once, bypassing the ready check and markersShown, and leaves the stored
     * venues list unchanged.
     */
    public void addNewVenues(ArrayList<Venue> venues) {
        addMarkersToMap(venues);
    }
}
