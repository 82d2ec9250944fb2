// Stand-in for Google Play services' Api: the real client needs the Play services app of a device.
// Only names an API a client is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
