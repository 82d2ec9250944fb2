/*
 * Pairs a Review with an href string in public fields set by the constructor.
 */
package com.evrario.events;

import com.evrario.model.Review;

public class AddedReviewVisualEvent {
    public Review yourReview;
    public String href;

    public AddedReviewVisualEvent(Review review, String href) {
        yourReview = review;
        this.href = href;
    }
}
