package com.evrario.model;

import com.google.gson.annotations.Expose;
import com.evrario.adapters.EditProfileImagesAdapter;

/**
 * A user photo: {"id","uri","href"}. uri is the image URL, href the photo's server path.
 */
public class Photo {
    @Expose
    private String id;

    @Expose
    private String uri;

    @Expose
    private String href;

    public Photo() {
    }

    /**
     * Copies the server id, the image URL and the href of an edited profile image.
     */
    public Photo(EditProfileImagesAdapter.ProfileImage profileImage) {
        this.id = profileImage.serverID;
        this.uri = profileImage.url;
        this.href = profileImage.href;
    }

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public String getHref() {
        return href;
    }
}
