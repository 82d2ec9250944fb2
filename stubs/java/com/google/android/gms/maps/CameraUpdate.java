// Stand-in for Google Play services' maps CameraUpdate: the real maps client needs the Play
// services app of a device. Moves the camera's target, keeping zoom, tilt and bearing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
