/*
 * Gson target for the reviews reply; getReviews returns null, not an empty list, when the reviews
 * key is missing.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;
import com.evrario.model.Review;

import java.util.ArrayList;

/**
 * Reply of GET {userHref}/reviews: {"reviews":[Review]}.
 */
public class UserReviewResponse {

	@Expose
	private ArrayList<Review> reviews;

	public ArrayList<Review> getReviews() {
		return reviews;
	}
}
