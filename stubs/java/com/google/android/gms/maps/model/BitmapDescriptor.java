// Stand-in for Google Play services' maps BitmapDescriptor: the real maps client needs the Play
// services app of a device. Names the drawable a marker is shown with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
