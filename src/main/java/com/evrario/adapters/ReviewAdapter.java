/*
 * Lists reviews in a RecyclerView. Each row shows the author's avatar and name, a colored
 * positive, negative or neutral label, and the review body. passNewReviews swaps in a whole list,
 * and addNewReview puts a single review at the top. Each holder keeps the review it last bound, so
 * tapping the avatar opens that author's profile.
 */
package com.evrario.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.Review;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.FontLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewHolder> {

	/**
	 * Starts empty. passNewReviews stores the caller's list object itself, so addNewReview inserts
	 * into that same list.
	 */
	private List<Review> reviews = new ArrayList<Review>();

	private int negativeRedColor;
	private int positiveGreenColor;

	/**
	 * Both label colors are resolved once here rather than on every bind.
	 */
	public ReviewAdapter(Context context) {
		negativeRedColor = context.getResources().getColor(R.color.negative_review_red);
		positiveGreenColor = context.getResources().getColor(R.color.positive_review_green);
	}

	public void passNewReviews(List<Review> reviews) {
		this.reviews = reviews;
		notifyDataSetChanged();
	}

	@Override
	public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a view for the view holder
		View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_item, parent, false);
		return new ReviewHolder(vw);
	}

	@Override
	public void onBindViewHolder(ReviewHolder holder, int position) {
		Review review = reviews.get(position);
		// Stored because the click listener is built once per holder. Without this, a recycled row
		// would open the author of whichever review the holder showed first.
		holder.review = review;
		holder.tvReviewName.setText(review.getFrom().getName());

		// set up visual state based on positive or negative
		if (review.isPositive()) {
			holder.tvReviewType.setText(R.string.positive);
			holder.tvReviewType.setTextColor(positiveGreenColor);
		}
		else if (review.isNegative()) {
			holder.tvReviewType.setText(R.string.negative);
			holder.tvReviewType.setTextColor(negativeRedColor);
		}
		else {
			holder.tvReviewType.setText(R.string.neutral);
			holder.tvReviewType.setTextColor(Color.WHITE);
		}

		holder.tvReviewBody.setText(review.getBody());

		Picasso.with(holder.ivReviewAvatar.getContext())
				.load(review.getFrom().getPicture())
				.fit().centerCrop().into(holder.ivReviewAvatar);
	}

	@Override
	public int getItemCount() {
		// A null list passed to passNewReviews counts as empty here.
		return reviews != null ? reviews.size() : 0;
	}

	public void addNewReview(Review review) {
		reviews.add(0, review);
		// Inserting at index 0 and notifying only that position adds the review at the top without
		// rebinding the other rows.
		notifyItemInserted(0);
	}

	/**
	 * Looks up the row's views and sets their fonts once per holder. The avatar listener reads the
	 * holder's current review field when tapped.
	 */
	static class ReviewHolder extends RecyclerView.ViewHolder {

		Review review;

		ImageView ivReviewAvatar;
		TextView tvReviewName;
		TextView tvReviewType;
		TextView tvReviewBody;

		public ReviewHolder(View itemView) {
			super(itemView);
			this.ivReviewAvatar = (ImageView) itemView.findViewById(R.id.ivReviewAvatar);
			this.tvReviewName = (TextView) itemView.findViewById(R.id.tvReviewName);
			this.tvReviewType = (TextView) itemView.findViewById(R.id.tvReviewType);
			this.tvReviewBody = (TextView) itemView.findViewById(R.id.tvReviewBody);

			FontLoader.set(itemView.getContext(), tvReviewName, 1);
			FontLoader.set(itemView.getContext(), tvReviewType, 3);
			FontLoader.set(itemView.getContext(), tvReviewBody, 1);

			ivReviewAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserScreenActivity.open(ivReviewAvatar.getContext(), review.getFrom(),
							UserScreenActivity.SCREEN_PROFILE);
				}
			});
		}
	}
}
