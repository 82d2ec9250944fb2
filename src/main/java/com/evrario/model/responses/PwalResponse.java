/*
 * Shared Gson target for many API replies. Any key a reply omits leaves its field null, so callers
 * check only the field their call fills. The mutual_friends and mutual_likes keys map by
 * @SerializedName; the rest map by field name.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evrario.model.MutualItem;
import com.evrario.model.Photo;
import com.evrario.model.Rel;
import com.evrario.model.Review;
import com.evrario.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The general API reply: {"user","users","rel","photo","photos","review","error","mutual_friends",
 * "mutual_likes"}; each call fills only its own keys. statusCode is the HTTP status, set after
 * parsing, never read from the JSON.
 */
public class PwalResponse {

	@Expose
	private User user;

	@Expose
	private List<User> users;

	@Expose
	private Rel rel;

	@Expose
	private Photo photo;

	@Expose
	private ArrayList<Photo> photos;

	@Expose
	private Review review;

	/**
	 * Holds the reply's "error" text, and stays null when that key is absent.
	 */
	@Expose
	private String error;

	@Expose
	@SerializedName("mutual_friends")
	private ArrayList<MutualItem> mutualFriends;

	@Expose
	@SerializedName("mutual_likes")
	private ArrayList<MutualItem> mutualLikes;

	private int statusCode;

	public PwalResponse() {
	}

	public User getUser() {
		return user;
	}

	public List<User> getUsers() {
		return users;
	}

	public Rel getRel() {
		return rel;
	}

	public Photo getPhoto() {
		return photo;
	}

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	/**
	 * Apart from setStatusCode, the only setter, letting a caller replace the parsed photo list.
	 */
	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}

	public Review getReview() {
		return review;
	}

	public String getError() {
		return error;
	}

	public ArrayList<MutualItem> getMutualFriends() {
		return mutualFriends;
	}

	public ArrayList<MutualItem> getMutualLikes() {
		return mutualLikes;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
