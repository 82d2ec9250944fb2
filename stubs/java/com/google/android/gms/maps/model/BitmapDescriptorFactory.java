// Stand-in for Google Play services' maps BitmapDescriptorFactory: the real maps client needs the
// Play services app of a device.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
