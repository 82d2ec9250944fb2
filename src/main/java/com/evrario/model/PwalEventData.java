/*
 * Gson model of one event, each field bound to an explicit JSON key through @SerializedName, and
 * Serializable with a fixed version id. Times and dates stay raw strings; the Boolean fields are
 * wrappers, so they can be null as well as true or false. getFullPicture chooses between the
 * nested cover and a plain cover URL, and getIDFromHref splits an href path. The class carries two
 * separate identifiers, id and _id, with no link between them.
 */
package com.evrario.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PwalEventData implements Serializable {

    /**
     * Changing this value makes earlier Java-serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2L;
    /**
     * Not used in this class; start, end and created times are kept as the raw strings received.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("created")
    private String created;

    /**
     * Boolean wrappers (deleted, is_available, end_time_available, is_featured) are null when
     * absent, and their getters return that null, so unboxing it in a caller throws.
     */
    @Expose
    @SerializedName("deleted")
    private Boolean deleted;

    @Expose
    @SerializedName("start_time")
    private String startTime;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("cover")
    private EventCover cover;

    /**
     * id and _id are separate JSON keys; the three-argument constructor fills only _id.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("cover_url")
    private String coverUrl;

    /**
     * Primitive counts default to 0 when the key is absent, the same for facebookId below.
     */
    @Expose
    @SerializedName("attending_count")
    private int attendingCount;

    @Expose
    @SerializedName("place")
    private EventPlace place;

    /**
     * Because Gson uses the public no-argument constructor, an event without a location key keeps
     * this empty list; an explicit JSON null or setLocation(null) replaces it with null.
     */
    @Expose
    @SerializedName("location")
    private ArrayList<Double> location = new ArrayList<>();

    @Expose
    @SerializedName("_id")
    private String _id;

    @Expose
    @SerializedName("is_available")
    private Boolean isAvailable;

    @Expose
    @SerializedName("timezone")
    private String timezone;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("end_time")
    private String endTime;

    @Expose
    @SerializedName("end_time_available")
    private Boolean endTimeAvailable;

    @Expose
    @SerializedName("external_link")
    private String externalLink;

    @Expose
    @SerializedName("city_id")
    private String cityID;

    @Expose
    @SerializedName("is_featured")
    private Boolean isFeatured;

    @Expose
    @SerializedName("participating_text")
    private String participatingText;

    @Expose
    @SerializedName("facebook_id")
    private long facebookId;

    public PwalEventData() {
    }

    /**
     * Leaves every other field null or 0 and location as an empty list.
     */
    public PwalEventData(String name, String coverUrl, String _id) {
        this.name = name;
        this.coverUrl = coverUrl;
        this._id = _id;
    }

    public Boolean getFeatured() {
        return isFeatured;
    }

    public void setFeatured(Boolean featured) {
        isFeatured = featured;
    }

    public Boolean getEndTimeAvailable() {
        return endTimeAvailable;
    }

    public void setEndTimeAvailable(Boolean endTimeAvailable) {
        this.endTimeAvailable = endTimeAvailable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public EventCover getCover() {
        return cover;
    }

    public void setCover(EventCover cover) {
        this.cover = cover;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getAttendingCount() {
        return attendingCount;
    }

    public void setAttendingCount(int attendingCount) {
        this.attendingCount = attendingCount;
    }

    public EventPlace getPlace() {
        return place;
    }

    public void setPlace(EventPlace place) {
        this.place = place;
    }

    public ArrayList<Double> getLocation() {
        return location;
    }

    public void setLocation(ArrayList<Double> location) {
        this.location = location;
    }

    public Boolean getAvailable() {
        return isAvailable;
    }

    public void setAvailable(Boolean available) {
        isAvailable = available;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getCityID() {
        return cityID;
    }

    public void setCityID(String cityID) {
        this.cityID = cityID;
    }

    public String getParticipatingText() {
        return participatingText;
    }

    public void setParticipatingText(String participatingText) {
        this.participatingText = participatingText;
    }

    /**
     * Returns the third "/"-separated segment of an href.
     */
    public static String getIDFromHref(String href) {
        // For "/events/abc" the split gives "", "events" and "abc", so the leading slash makes
        // index 0 empty and "abc" is returned; fewer than three segments throws
        // ArrayIndexOutOfBoundsException and a null href throws NullPointerException.
        return href.split("/")[2];
    }

    public String getFullPicture() {
        // Uses the nested cover's source only when the cover exists and its source is non-empty;
        // otherwise returns coverUrl, which may itself be null.
        if ((getCover() != null) && (!TextUtils.isEmpty(getCover().getSource()))) {
            return getCover().getSource();
        }
        return getCoverUrl();
    }

    public long getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(long facebookId) {
        this.facebookId = facebookId;
    }
}
