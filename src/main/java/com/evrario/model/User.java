/*
 * Gson-mapped user profile with identity, demographic, location, badge and blocking data. Nullable
 * wrapper fields such as local, sign_up, is_online, is_champion and friend_invites are read
 * through getters that turn null into false or 0. Display helpers build a badge-decorated name, a
 * "gender | age | city" subtitle and an online-indicator background, and static helpers convert
 * between a user id and its "/2.0/users/" href. Most fields are @Expose; referrer_id, via and
 * place are set-only and not exposed.
 */
package com.evrario.model;

import android.text.TextUtils;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.evrario.R;
import com.evrario.util.EmojiHelper;

import java.io.Serializable;
import java.util.List;

/**
 * Class representing a user.
 */

public class User implements Serializable {
    public static final String VIA_FACEBOOK = "facebook";
    public static final String VIA_EMAIL = "manual";
    /**
     * Compared case-insensitively by isSuperLocal here and in Conversation.With.
     */
    public static final String RANK_SUPER_LOCAL = "Super Local";

    @Expose
    private String id;

    @Expose
    private String rank;

    @Expose
    private String auth;

    @Expose
    private String name;

    @Expose
    private String gender;

    @Expose
    private Integer age;

    @Expose
    private String occupation;

    @Expose
    private String href;

    @Expose
    private Boolean local;

    @Expose
    private String nearby;

    @Expose
    private String bio;

    @Expose
    private String device_token;

    @Expose
    private String device_token_platform;

    private String referrer_id;

    private String via;

    private String place;

    @Expose
    private String email;

    @Expose
    private Broadcast broadcast;

    @Expose
    private Detail details;

    @Expose
    private String picture;

    @Expose
    private HomeTown hometown;

    @Expose
    private Integer num_friends;

    @Expose
    private Integer num_reviews;

    @Expose
    private List<Float> location;

    @Expose
    private CurrentLocation currently_in;

    @Expose
    private

    String distance;

    @Expose
    private Settings settings = null;

    /**
     * Both block lists stay null until set or deserialized; getBlockedBy reads the blocked_for
     * key.
     */
    @Expose
    private List<String> blocked_users = null;

    @Expose
    private List<String> blocked_for = null;

    @Expose
    private Boolean is_online;

    /**
     * A JSON null can still overwrite this default, which is why isChampion checks for null.
     */
    @Expose
    private Boolean is_champion = false;

    @Expose
    private boolean is_verified = false;

    @Expose
    private Boolean sign_up;

    @Expose
    private Integer friend_invites;

    @Expose
    private String facebook_access_token;

    public String getFacebook_access_token() {
        return facebook_access_token;
    }

    public void setFacebook_access_token(String facebook_access_token) {
        this.facebook_access_token = facebook_access_token;
    }

    public User() {
    }

    public User(String picture, String name, String id) {
        this.picture = picture;
        this.name = name;
        this.id = id;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getName() {
        return name;
    }

    /**
     * Appends a check mark and/or a trophy, check mark first. is_champion is read through
     * isChampion, so null counts as false.
     */
    public String getNameVerified() {
        if (is_verified && isChampion()) {
            return EmojiHelper.add(name, " ✔️\uD83C\uDFC6️");
        } else if (is_verified) {
            return EmojiHelper.add(name, " ✔️");
        } else if (isChampion()) {
            return EmojiHelper.add(name, " \uD83C\uDFC6");
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public HomeTown getHomeTown() {
        return hometown;
    }

    public void setHomeTown(HomeTown hometown) {
        this.hometown = hometown;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(int age) {
        // Autoboxed into an Integer; getAge returns null when the age was never set or received.
        this.age = age;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public Integer getNum_friends() {
        return num_friends;
    }

    public void setNum_friends(int num_friends) {
        this.num_friends = num_friends;
    }

    public Integer getNum_reviews() {
        return num_reviews;
    }

    public void setNum_reviews(int num_reviews) {
        this.num_reviews = num_reviews;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Float> getLocation() {
        return location;
    }

    public void setLocation(List<Float> location) {
        this.location = location;
    }

    public CurrentLocation getCurrently_in() {
        return currently_in;
    }

    public void setCurrently_in(CurrentLocation currently_in) {
        this.currently_in = currently_in;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public Detail getDetails() {
        return details;
    }

    public void setDetails(Detail details) {
        this.details = details;
    }

    public String getDevice_token() {
        return device_token;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public String getDevice_token_platform() {
        return device_token_platform;
    }

    public void setDevice_token_platform(String device_token_platform) {
        this.device_token_platform = device_token_platform;
    }

    public Broadcast getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(Broadcast broadcast) {
        this.broadcast = broadcast;
    }

    public boolean getLocal() {
        // A missing local flag reads as false.
        return (local != null) ? local.booleanValue() : false;
    }

    public String getNearby() {
        return nearby;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getSignUp() {
        // Declared as Boolean but never returns null, since a missing sign_up becomes false.
        return (sign_up != null) ? sign_up.booleanValue() : false;
    }

    public boolean isOnline() {
        return (is_online != null) ? is_online.booleanValue() : false;
    }

    public void setIsOnline(boolean isOnline) {
        is_online = isOnline;
    }

    public boolean isChampion() {
        return (is_champion != null) ? is_champion.booleanValue() : false;
    }

    public void setIsChampion(boolean isChampion) {
        this.is_champion = isChampion;
    }

    public boolean isVerified() {
        return is_verified;
    }

    public void setIsVerified(boolean isVerified) {
        is_verified = isVerified;
    }

    public String getDistance() {
        return distance;
    }

    public boolean isSuperLocal() {
        // Empty or null rank gives false before the case-insensitive comparison.
        return (!TextUtils.isEmpty(getRank())) && (getRank().equalsIgnoreCase(RANK_SUPER_LOCAL));
    }

    /**
     * Header subtitle of a user: gender, age and, if known, a location.
     */
    public String getHeaderSubtitleDisplay() {
        // Defaults to preferring the current city over the hometown.
        return getHeaderSubtitleDisplay(true);
    }

    public String getHeaderSubtitleDisplay(boolean preferCurrentlyIn) {
        // Returns null whenever age is null, even if gender or a city is known; an age of 0 shows
        // as "?", and a null gender is concatenated as the text "null".
        String headline = null;
        if (getAge() != null) {
            String age = (getAge().intValue() == 0) ? "?" : String.valueOf(getAge());
            headline = getGender() + " | " + age;
            String city = null;
            // Order of the two sources decides the city: with preferCurrentlyIn the current city
            // wins and the hometown is the fallback, otherwise the reverse; an empty name counts
            // as missing, so female, age 0 and currently_in "Berlin" give "female | ? | Berlin".
            if (preferCurrentlyIn) {
                if ((getCurrently_in() != null) && (!TextUtils.isEmpty(getCurrently_in().getName()))) {
                    city = getCurrently_in().getName();
                } else if ((getHomeTown() != null) && (!TextUtils.isEmpty(getHomeTown().getName()))) {
                    city = getHomeTown().getName();
                }
            } else {
                if ((getHomeTown() != null) && (!TextUtils.isEmpty(getHomeTown().getName()))) {
                    city = getHomeTown().getName();
                } else if ((getCurrently_in() != null) && (!TextUtils.isEmpty(getCurrently_in().getName()))) {
                    city = getCurrently_in().getName();
                }
            }
            if (!TextUtils.isEmpty(city)) {
                headline += " | " + city;
            }
        }
        return headline;
    }

    /**
     * Only gets the nearby place name, the nearby object is expected to be place:...
     */
    public String getNearbyName() {
        String nearbyName = null;
        // "place:xyz" gives "xyz" and "a:b:c" gives "b"; a value without a colon has no index 1,
        // so the exception is caught and null is returned.
        if (!TextUtils.isEmpty(nearby)) {
            try {
                nearbyName = nearby.split(":")[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nearbyName;
    }

    public static void setOnlineStatusBadge(View onlineStatusIndicator, User user) {
        // Delegates with the null-safe isOnline value, so a missing is_online shows the offline
        // drawable.
        setOnlineStatusBadge(onlineStatusIndicator, user.isOnline());
    }

    public static void setOnlineStatusBadge(View onlineStatusIndicator, boolean online) {
        if (online) {
            onlineStatusIndicator.setBackgroundResource(R.drawable.online_indicator);
        } else {
            onlineStatusIndicator.setBackgroundResource(R.drawable.offline_indicator);
        }
    }

    public void setVia(String via) {
        this.via = via;
    }

    public void setReferrerId(String referrerID) {
        this.referrer_id = referrerID;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public int getNumFBFriendsInvited() {
        // A missing friend_invites count reads as 0.
        return (friend_invites != null) ? friend_invites.intValue() : 0;
    }

    /**
     * Convenience method to form the api path to a user
     */
    public static String hrefFromID(String userID) {
        // "abc" gives "/2.0/users/abc"; idFromHref reverses this.
        return "/2.0/users/" + userID;
    }

    /**
     * Gets the id from a user href
     */
    public static String idFromHref(String href) {
        // Returns the text after the first "/users/" up to any later "/users/"; a non-empty href
        // without it leaves one split element, so index 1 throws ArrayIndexOutOfBoundsException.
        return (TextUtils.isEmpty(href)) ? null : href.split("/users/")[1];
    }

    /**
     * Helper to match a passed in href
     */
    public boolean doesHrefMatch(String responseHref) {
        // Both hrefs must be non-empty, so two empty hrefs do not match; the comparison ignores
        // case.
        return (!TextUtils.isEmpty(getHref())) && (!TextUtils.isEmpty(responseHref)) && (responseHref.equalsIgnoreCase(getHref()));
    }

    public List<String> getBlockedUsers() {
        return blocked_users;
    }
    public void setBlockedUsers(List<String> blockedUsers) {
        blocked_users = blockedUsers;
    }

    public List<String> getBlockedBy() {
        return blocked_for;
    }
    public void setBlockedBy(List<String> blockedBy) {
        blocked_for = blockedBy;
    }
}
