// Stand-in for the Facebook SDK's AccessToken: Facebook sign-in is an outside service. Tokens are
// those of the local Facebook test user (see LoginManager). The current token is kept in memory
// for the process (the real SDK also caches it on disk).
package com.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken implements Parcelable {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(userId);
        dest.writeStringList(new ArrayList<>(permissions));
    }

    public static final Parcelable.Creator<AccessToken> CREATOR = new Parcelable.Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel source) {
            String token = source.readString();
            String userId = source.readString();
            List<String> permissions = new ArrayList<>();
            source.readStringList(permissions);
            return new AccessToken(token, userId, permissions);
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };
}
