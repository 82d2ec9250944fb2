/*
 * Drives a user's profile screen under Robolectric to read that user's reviews and to submit a new
 * one. Each result is checked twice: on screen, and through PWALServerApi against the local
 * server's review list. Both tests log in first, wait for the profile's data and then fill the
 * write-review form. The second test also checks that the form refuses a missing type and a short
 * text before it accepts a valid review.
 */
package com.evrario;

import static com.evrario.ProfileTest.choose;
import static com.evrario.ProfileTest.shown;
import static com.evrario.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrario.model.Review;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Reading a user's reviews and writing one (issue 10, job 4). */
public class ReviewTest extends AppTestBase {

	@Test
	public void readAndWriteAReview() throws Exception {
		logInAs("tess.tester@example.com");
		DashboardScreen dash = PeopleTest.launch(null).get();
		RecyclerView grid = dash.findViewById(R.id.usersGridView);
		waitUntil("the grid", () -> PeopleTest.count(grid) == 6);
		// PeopleTest.tap gives the Intent that a tap on the grid's cell at index 1 would start, so
		// the grid must already hold its six users.
		UserScreenActivity act = Robolectric.buildActivity(UserScreenActivity.class, PeopleTest.tap(dash, grid, 1)).setup().get(); // Anna
		RecyclerView reviews = act.findViewById(R.id.rvReviewList);
		waitUntil("Anna's reviews", () -> {
			act.findViewById(R.id.collumReviews).performClick(); // opens once the reviews are in
			return shown(act, R.id.rvReviewList);
		});
		// Anna starts with two reviews, which is why the later waits look for a count of three.
		assertEquals(2, PeopleTest.count(reviews));
		assertEquals("Fun night out.", body(reviews, 0)); // newest first

		act.findViewById(R.id.ivWriteReview).performClick();
		((EditText) act.findViewById(R.id.etWriteReview)).setText("Showed me the best rooftop in town.");
		act.findViewById(R.id.btPositiveReview).performClick();
		act.findViewById(R.id.btSaveReview).performClick();
		assertEquals(act.getString(R.string.your_review_has_been_submitted), ShadowToast.getTextOfLatestToast());
		// Saving closes the review list, so it has to be clicked open again before the final
		// count.
		assertTrue(!shown(act, R.id.rvReviewList));
		waitUntil("the count on the profile", () -> "3".equals(text(act, R.id.tvProfileNumReviews)));
		waitUntil("the review on the server", () -> reviewsOnServer().size() == 3);
		// Index 0 is taken as the review just written, so this relies on the server also listing
		// the newest first.
		Review sent = reviewsOnServer().get(0);
		assertEquals("Showed me the best rooftop in town.", sent.getBody());
		assertEquals("positive", sent.getExperience());
		act.findViewById(R.id.collumReviews).performClick();
		assertEquals(3, PeopleTest.count(reviews));
	}

	@Test
	public void aReviewNeedsATypeAndFourteenCharacters() throws Exception {
		logInAs("tess.tester@example.com");
		UserScreenActivity act = ProfileTest.openLink("/profile?user_id=1");
		waitUntil("Anna's profile", () -> shown(act, R.id.userDetailsParent));
		act.findViewById(R.id.ivAppBarButtonImage).performClick(); // the user menu
		choose(1); // write a review
		EditText body = act.findViewById(R.id.etWriteReview);
		body.setText("A lovely evening out!");
		act.findViewById(R.id.btSaveReview).performClick();
		assertEquals(act.getString(R.string.please_select_review_type), ShadowToast.getTextOfLatestToast());
		act.findViewById(R.id.btNegativeReview).performClick();
		// Thirteen characters after trimming must give a field error and leave the form open, so
		// leading and trailing spaces do not count toward the limit.
		body.setText("  Not so nice.  "); // 13 once trimmed
		act.findViewById(R.id.btSaveReview).performClick();
		assertEquals(act.getString(R.string.your_review_needs_to_be_longer), body.getError());
		assertTrue(shown(act, R.id.writeReviewParent));
		// "Not so nice!!" has 13 characters and the appended "!" makes 14, the shortest length
		// accepted.
		body.setText("Not so nice!!");
		body.append("!");
		act.findViewById(R.id.btSaveReview).performClick();
		assertEquals(act.getString(R.string.your_review_has_been_submitted), ShadowToast.getTextOfLatestToast());
		waitUntil("the review on the server", () -> reviewsOnServer().size() == 3);
		assertEquals("negative", reviewsOnServer().get(0).getExperience());
	}

	/**
	 * Runs idle first so the RecyclerView has bound its rows, because
	 * findViewHolderForAdapterPosition gives null for a position that is not laid out, and that
	 * null would throw here.
	 */
	private static String body(RecyclerView list, int pos) {
		idle();
		return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tvReviewBody)).getText().toString();
	}

	/**
	 * Reads user 1's reviews with the auth stored at login, so it works only after logInAs.
	 */
	private static List<Review> reviewsOnServer() {
		return PWALServerApi.getUserReviewsOnHref(LogicUtil.getUserAuthFromSharedPreferences(
				RuntimeEnvironment.getApplication()), "/2.0/users/1").getReviews();
	}
}
