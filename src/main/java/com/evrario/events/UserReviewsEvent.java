/*
 * Pairs a list of Review objects with reviewedUserHref, a string stored alongside them by the
 * constructor.
 */
package com.evrario.events;

import com.evrario.model.Review;

import java.util.ArrayList;

public class UserReviewsEvent {
    public ArrayList<Review> reviews;
    public String reviewedUserHref;

    public UserReviewsEvent(ArrayList<Review> reviews, String reviewedUserHref) {
        this.reviews = reviews;
        this.reviewedUserHref = reviewedUserHref;
    }
}
