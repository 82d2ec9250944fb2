// Stand-in for Google Play services' location LocationListener: the real client needs the Play
// services app of a device.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
