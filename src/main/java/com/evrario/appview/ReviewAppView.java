/*
 * Runs an overlay that lists a user's reviews, lets the viewer write one, and can instead show one
 * of three information pop-ups (super local, champion, verified). The constructor sets up the
 * layout, registers on the event bus, routes most taps to this object's onClick, and fills in
 * user-specific text when a user is given; a later UserDetailsEvent can supply or replace that
 * user. Callers choose what appears with show(...) or one of the showXPopUp methods, and hide() or
 * the back key closes it; the three pop-up flags decide whether a tap on the blurred background
 * closes the overlay. Submitting checks the text and the chosen type, queues a SubmitReviewJob,
 * and adds a local copy to the list and to the bus. onDestroy must run to unregister from the bus.
 */
package com.evrario.appview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrario.R;
import com.evrario.adapters.ReviewAdapter;
import com.evrario.events.AddedReviewVisualEvent;
import com.evrario.events.UserDetailsEvent;
import com.evrario.jobs.SubmitReviewJob;
import com.evrario.model.Review;
import com.evrario.model.User;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.MyProfileActivity;
import com.evrario.util.BlurView;
import com.evrario.util.FontLoader;
import com.evrario.util.HTMLUtils;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views; onClick tells them apart by comparing the
 * clicked view against the stored fields, so a field must hold the same view that got the
 * listener.
 */
public class ReviewAppView extends AppView implements View.OnClickListener {
    public static final String TAG = "ReviewAppView";

    /**
     * Read once in the constructor from middle_grey; used as the text colour of whichever
     * review-type button is not selected.
     */
    private final int unselectedTextColor;

    // Current User Information
    private User user;
    private boolean isSelf; // whether this is a view someone else's reviews or my own
    private boolean enableWriteReview; // write review button - whether to show it

    // Appview inflation
    private TextView tvReviewScreenTitle;
    private TextView tvNoReviews;
    private RecyclerView rvReviewList;
    private View ivWriteReview;
    private View writeReviewParent;
    private TextView btSaveReview;
    private EditText etWriteReview;
    private Button btPositiveReview;
    private Button btNegativeReview;
    private View line;
    private View ivCloseReviews;
    private BlurView blurBG;
    private View reviewParent;


    // Super Local Pop Up
    private View superLocalPopUp;
    private Button btEditProfileSuperLocalPopUp;
    private Button btInviteFriendsSuperLocalPopUp;
    private TextView tvSuperLocalExplanation;

    // Champion Pop Up
    private View championPopUp;
    private Button btBecomeAChamp;

    // Verified Pop Up
    private View verifiedPopUp;
    private Button btBecomeVerified;

    /**
     * Created on the first valid submit and kept afterwards, so a second submit sends the same
     * object with updated body and experience, and reopening write mode refills the editor from
     * it.
     */
    private Review yourReview;
    /**
     * These three flags are each set by their showXPopUp method and cleared together by show and
     * hide; onClick reads them to decide whether a background tap closes the overlay.
     */
    private boolean superLocalMode;
    private boolean verifiedMode;
    private boolean championMode;
    private boolean writeReviewMode = false;
    /**
     * Holds null, "positive" or "negative"; a submit is refused while it is null.
     */
    private String reviewTypeSelected = null;

    private ReviewAdapter reviewAdapter;

    /**
     * The findViewById lookups below use the view set up by setView, so setView has to come first.
     */
    public ReviewAppView(AppViewActivity act, ViewGroup parent, boolean enableWriteReview, User user, boolean isSelf) {
        super(act, parent);

        this.user = user;
        this.isSelf = isSelf;

        setView(R.layout.reviews_appview);
        // Paired with the unregister in onDestroy; without that call the bus keeps delivering
        // UserDetailsEvent to this object.
        MyApplicationContext.eventBus.register(this);
        this.enableWriteReview = enableWriteReview;

        tvReviewScreenTitle = (TextView) view.findViewById(R.id.tvReviewScreenTitle);
        tvNoReviews = (TextView) view.findViewById(R.id.tvNoReviews);
        rvReviewList = (RecyclerView) view.findViewById(R.id.rvReviewList);
        ivWriteReview = view.findViewById(R.id.ivWriteReview);
        writeReviewParent = view.findViewById(R.id.writeReviewParent);
        btSaveReview = (TextView) view.findViewById(R.id.btSaveReview);
        etWriteReview = (EditText) view.findViewById(R.id.etWriteReview);
        btPositiveReview = (Button) view.findViewById(R.id.btPositiveReview);
        btNegativeReview = (Button) view.findViewById(R.id.btNegativeReview);
        line = view.findViewById(R.id.line);
        ivCloseReviews = view.findViewById(R.id.ivCloseReviews);
        blurBG = (BlurView) view.findViewById(R.id.blurBG);
        reviewParent = view.findViewById(R.id.reviewParent);

        // Super Local Pop Up
        superLocalPopUp = view.findViewById(R.id.superLocalPopUp);
        btEditProfileSuperLocalPopUp = (Button) view.findViewById(R.id.btEditProfileSuperLocalPopUp);
        btInviteFriendsSuperLocalPopUp = (Button) view.findViewById(R.id.btInviteFriendsSuperLocalPopUp);
        tvSuperLocalExplanation = (TextView) view.findViewById(R.id.tvSuperLocalExplanation);

        // Champion Pop Up
        championPopUp = view.findViewById(R.id.championPopUp);
        btBecomeAChamp = (Button) view.findViewById(R.id.btBecomeAChamp);

        // Verified Pop Up
        verifiedPopUp = view.findViewById(R.id.verifiedPopUp);
        btBecomeVerified = (Button) view.findViewById(R.id.btBecomeVerified);

        rvReviewList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
        rvReviewList.setLayoutManager(llm);

        reviewAdapter = new ReviewAdapter(act);
        rvReviewList.setAdapter(reviewAdapter);

        ivCloseReviews.setOnClickListener(this);
        blurBG.setOnClickListener(this);
        btEditProfileSuperLocalPopUp.setOnClickListener(this);
        btInviteFriendsSuperLocalPopUp.setOnClickListener(this);

        unselectedTextColor = act.getResources().getColor(R.color.middle_grey);

        // With writing disabled, the editor and type buttons get no listeners, so taps on them do
        // nothing, and the write icon is removed from layout.
        if(enableWriteReview) {
            ivWriteReview.setOnClickListener(this);
            btSaveReview.setOnClickListener(this);
            btNegativeReview.setOnClickListener(this);
            btPositiveReview.setOnClickListener(this);
        } else {
            ivWriteReview.setVisibility(View.GONE);
        }

        // For the viewer's own reviews only the empty-state text changes; for someone else's, each
        // pop-up close button gets a listener that hides the whole overlay. In the self case those
        // close buttons get no listener here.
        if(isSelf) {
            tvNoReviews.setText(R.string.no_one_has_reviewed_you_yet);
        } else {
            view.findViewById(R.id.ivCloseSuperLocalPopUp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();

                }
            });
            view.findViewById(R.id.ivCloseChampion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();

                }
            });
            view.findViewById(R.id.ivCloseVerified).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();

                }
            });
        }

        // Fonts for the pop-up texts are applied only when viewing someone else.
        if(!isSelf) {
            FontLoader.set(view, R.id.tvSuperLocalExplanationHeader, 1);
            FontLoader.set(act, tvSuperLocalExplanation, 0);

            FontLoader.set(view, R.id.tvChampName, 1);
            FontLoader.set(view, R.id.tvChampLine1, 0);
            FontLoader.set(view, R.id.tvChampLine2, 1);
            FontLoader.set(act, btBecomeAChamp, 0);
            btBecomeAChamp.setText(act.getString(R.string.become_a_champion) + " 🏆");

            FontLoader.set(view, R.id.tvVerifiedName, 1);
            FontLoader.set(view, R.id.tvVerifiedLine1, 0);
            FontLoader.set(view, R.id.tvVerifiedLine2, 0);
            FontLoader.set(act, btBecomeVerified, 0);
        }
        // With a null user the hint, the explanation text and setUpChamp all wait; setUpChamp is
        // called only here, so the champion and verified buttons then never get listeners or badge
        // text.
        if (user != null) {
            fillOutUserDetails(user);

            setUpChamp();
        }

        FontLoader.set(act, tvReviewScreenTitle, 1);
        FontLoader.set(act, btSaveReview, 0);
        FontLoader.set(act, tvNoReviews, 0);
        FontLoader.set(view, R.id.tvIsYourReviewPositive, 1);
        FontLoader.set(act, btNegativeReview, 0);
        FontLoader.set(act, btPositiveReview, 0);
        FontLoader.set(act, etWriteReview, 0);
        FontLoader.set(act, btEditProfileSuperLocalPopUp, 0);
        FontLoader.set(act, btInviteFriendsSuperLocalPopUp, 0);
    }

    /**
     * Requires a non-null user, since it formats the title with user.getName(). The verified link
     * is built from the signed-in user's id taken from the application, not from the viewed user.
     */
    private void setUpChamp() {
        ((TextView) view.findViewById(R.id.tvChampName)).setText(String.format(act.getString(R.string.x_is_a_champion), user.getName()));
        ((TextView) view.findViewById(R.id.tvChampionBadge)).setText(" 🏆");
        btBecomeAChamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HTMLUtils.openChromeTab(act, "https://champion.app.example/");

            }
        });

        ((TextView) view.findViewById(R.id.tvVerifiedBadge)).setText(" ✔️");
        btBecomeVerified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HTMLUtils.openChromeTab(act, "https://payments.app.example/f/verifiedy?id=" + ((MyApplicationContext) act.getApplication()).getUserInteraction().getCurUser().getId());

            }
        });
    }

    /**
     * Checks run in order and stop at the first failure. After trimming, text under 14 characters,
     * such as "Great host" (10), sets an error on the field; then a missing type shows a toast;
     * with a null user nothing happens at all, with no message and the editor left open.
     */
    private void validateAndConfirmReview() {
        String reviewText = etWriteReview.getText().toString().trim();

        if(TextUtils.isEmpty(reviewText) || reviewText.length() < 14) {
            etWriteReview.setError(act.getString(R.string.your_review_needs_to_be_longer));
        } else if(reviewTypeSelected == null) { // review isn't selected
            Toast.makeText(act, R.string.please_select_review_type, Toast.LENGTH_SHORT).show();
        } else if(user != null) { // nothing is sent until the reviewed user is known
            if(yourReview == null) {
                yourReview = new Review();
            }
            yourReview.setBody(reviewText);
            yourReview.setExperience(reviewTypeSelected);

            // mixpanel tracking
            try {
                LogicUtil.sendReviewWroteEvent(act, user.getId(), user.getName(), reviewText.length(), reviewTypeSelected);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The job is queued in the background with the reviewed user's href; the local preview
            // below does not depend on it.
            SubmitReviewJob bj = new SubmitReviewJob(yourReview, user.getHref());
            MyApplicationContext.jobManager.addJobInBackground(bj);

            // The preview's author comes from values saved in shared preferences. If any of
            // picture, href or name is empty, no preview is shown or posted, though the job was
            // already queued.
            Review.From fromMe = new Review.From();
            fromMe.setPicture(LogicUtil.getUserProfilePicUrlFromSharedPreferences(act));
            fromMe.setHref(LogicUtil.getUserHrefFromSharedPreferences(act));
            fromMe.setName(LogicUtil.getUserNameFromSharedPreferences(act));

            // make sure this information has been filled out.
            if(!TextUtils.isEmpty(fromMe.getPicture()) && !TextUtils.isEmpty(fromMe.getHref()) && !TextUtils.isEmpty(fromMe.getName())){
                Review tempReview = new Review();
                tempReview.setFrom(fromMe);
                tempReview.setBody(reviewText);
                tempReview.setExperience(reviewTypeSelected);

                // Other subscribers get the new review through the bus, and this list shows it at
                // once through the adapter.
                MyApplicationContext.eventBus.post(new AddedReviewVisualEvent(tempReview, user.getHref()));
                reviewAdapter.addNewReview(tempReview);
            }
            // After hiding, the editor text and type selection are reset, but yourReview keeps the
            // submitted body and type for the next time write mode opens.
            hide();

            etWriteReview.setText("");
            reviewTypeSelected = null;
            changeReviewTypeStates();
            Toast.makeText(act, R.string.your_review_has_been_submitted, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        MyApplicationContext.eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Only hands the list to the adapter; the empty-state text and list visibility are set in
     * showReviewsListMode, so they change the next time list mode is shown.
     */
    public void passNewReviews(List<Review> reviews) {
        reviewAdapter.passNewReviews(reviews);
        view.invalidate();
    }

    /**
     * Clears all pop-up flags, so in reviews mode a background tap does not close the overlay;
     * only the close icon, back key or a submit does.
     */
    public void show(boolean writeReviewMode, boolean blurBG) {
        this.writeReviewMode = writeReviewMode;
        superLocalMode = false;
        championMode = false;
        verifiedMode = false;
        reviewParent.setVisibility(View.VISIBLE);
        superLocalPopUp.setVisibility(View.GONE);
        championPopUp.setVisibility(View.GONE);
        verifiedPopUp.setVisibility(View.GONE);

        // The write icon calls show(true, false), so switching from the list to the editor does
        // not blur again.
        if(blurBG) blurBGTwice();
        if(writeReviewMode) {
            showWriteReviewMode();
        } else {
            showReviewsListMode();
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Each pop-up method sets its own flag but leaves the other two as they are; show and hide are
     * what clear all three.
     */
    public void showSuperLocalPopUp() {
        superLocalMode = true;
        reviewParent.setVisibility(View.GONE);
        superLocalPopUp.setVisibility(View.VISIBLE);
        championPopUp.setVisibility(View.GONE);
        verifiedPopUp.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        blurBGTwice();
    }

    public void showChampionPopUp() {
        championMode = true;
        reviewParent.setVisibility(View.GONE);
        superLocalPopUp.setVisibility(View.GONE);
        championPopUp.setVisibility(View.VISIBLE);
        verifiedPopUp.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        blurBGTwice();
    }

    public void showVerifiedPopUp() {
        verifiedMode = true;
        reviewParent.setVisibility(View.GONE);
        superLocalPopUp.setVisibility(View.GONE);
        championPopUp.setVisibility(View.GONE);
        verifiedPopUp.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
        blurBGTwice();
    }

    /**
     * Blurs now and again 100 ms later on a Handler bound to the calling thread's looper; the
     * second pass redraws the blur from the parent as it is by then.
     */
    private void blurBGTwice() {
        blurBG();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                blurBG();
            }
        }, 100L);
    }

    /**
     * Skips silently if any reference is null. The tint is dark_gray with alpha 185 out of 255,
     * about 73% opaque.
     */
    private void blurBG() {
        if(blurBG != null && act != null && parent != null) {
            blurBG.withColor(act.getResources().getColor(R.color.dark_gray)).withAlpha(185).blur(parent);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the overlay keeps its layout space. writeReviewMode and
     * reviewTypeSelected are not reset here.
     */
    public void hide() {
        hideKeyboard();
        view.setVisibility(View.INVISIBLE);
        superLocalMode = false;
        championMode = false;
        verifiedMode = false;
    }

    /**
     * With a null user, user.getId() throws a NullPointerException that the generic catch absorbs,
     * so tracking is skipped and the editor still opens.
     */
    private void showWriteReviewMode() {
        try {
            // mixpanel tracking
            JSONObject props = new JSONObject();
            props.put("Target User Id", user.getId());
            props.put("Target User Name", user.getName());
            LogicUtil.sendMixpanelEvent(act, "Write Review Tapped", props);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        writeReviewMode = true;
        tvReviewScreenTitle.setText(R.string.review);
        // Clearing and then appending replaces any leftover text with the saved draft from
        // yourReview, if one exists.
        etWriteReview.setText("");
        if(yourReview != null) {
            etWriteReview.append(yourReview.getBody());
            reviewTypeSelected = yourReview.getExperience();
        } else {
            reviewTypeSelected = null;
        }
        changeReviewTypeStates();

        writeReviewParent.setVisibility(View.VISIBLE);
        tvNoReviews.setVisibility(View.INVISIBLE);
        rvReviewList.setVisibility(View.INVISIBLE);
        btSaveReview.setVisibility(View.VISIBLE);
        ivWriteReview.setVisibility(View.INVISIBLE);
        line.setVisibility(View.INVISIBLE);
        ivCloseReviews.setVisibility(View.INVISIBLE);

        // The keyboard is requested 150 ms later, after the editor is visible; toggleSoftInput
        // flips the current state, so this counts on the keyboard being hidden at that moment.
        etWriteReview.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();

            }
        }, 150L);

    }

    private void showReviewsListMode() {
        writeReviewMode = false;
        tvReviewScreenTitle.setText(R.string.reviews);
        writeReviewParent.setVisibility(View.INVISIBLE);
        btSaveReview.setVisibility(View.INVISIBLE);
        line.setVisibility(View.VISIBLE);
        ivCloseReviews.setVisibility(View.VISIBLE);

        if(enableWriteReview) ivWriteReview.setVisibility(View.VISIBLE);

        // The empty state is chosen from the adapter's count at the moment list mode is shown.
        if(reviewAdapter.getItemCount() == 0) {
            tvNoReviews.setVisibility(View.VISIBLE);
            rvReviewList.setVisibility(View.INVISIBLE);
        } else {
            rvReviewList.setVisibility(View.VISIBLE);
            tvNoReviews.setVisibility(View.INVISIBLE);
            // Posted so the scroll to the top runs after the list has become visible and laid out.
            rvReviewList.post(new Runnable() {
                @Override
                public void run() {
                    rvReviewList.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * Consumes back only while the overlay is fully VISIBLE; when hidden, the base class decides.
     */
    @Override
    public boolean onBackPressed() {
        boolean retValue;
        if(view.getVisibility() == View.VISIBLE) {
            hide();
            retValue = true;
        } else {
            retValue = super.onBackPressed();
        }
        return retValue;
    }

    /**
     * The bus may deliver on another thread, so the view updates are moved onto the UI thread with
     * runOnUiThread.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(final UserDetailsEvent event) {
        // A failed load posts no response, and a response may hold no user. Neither is passed on.
        final User userResponse = event.response != null ? event.response.getUser() : null;
        if(userResponse != null && doesHrefMatch(userResponse)) {

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillOutUserDetails(userResponse);
                }
            });
        }
    }

    private boolean doesHrefMatch(User userResponse) {
        String eventHref = null;
        if(userResponse != null) {
            eventHref = userResponse.getHref();
        }
        return doesHrefMatch(eventHref);
    }

    /**
     * && binds tighter than ||, so this is true when the current user's href matches or when there
     * is no current user. With user null, the first UserDetailsEvent carrying a user is adopted.
     */
    private boolean doesHrefMatch(String eventHref) {
        return user != null && user.doesHrefMatch(eventHref) || user == null;
    }


    /**
     * Replaces the stored user, so later submits go to this user's href; the argument must be
     * non-null. setUpChamp is not re-run, so the champion title keeps the name from construction.
     */
    private void fillOutUserDetails(User user) {
        this.user = user;
        if(enableWriteReview) etWriteReview.setHint(String.format(act.getString(R.string.what_do_you_think_of), user.getName()));

        if(!isSelf) {
            String bodyText = String.format(act.getString(R.string.super_local_explanation), user.getName());
            tvSuperLocalExplanation.setText(bodyText);
        }
    }

    /**
     * Only views that received this listener reach here; the write-related branches fire only when
     * writing is enabled.
     */
    @Override
    public void onClick(View view) {
        if(view == ivWriteReview) {
            show(true, false);
        } else if(view == btSaveReview) {
            validateAndConfirmReview();
        } else if(view == btNegativeReview) {
            onReviewTypeSelected("negative");
        } else if(view == btPositiveReview) {
            onReviewTypeSelected("positive");
        } else if(view == ivCloseReviews) {
            hide();
        } else if(view == blurBG) {
            // The background closes the overlay only in pop-up modes, so a stray tap cannot throw
            // away a review being typed.
            if(superLocalMode || championMode || verifiedMode) hide();
        } else if(view == btEditProfileSuperLocalPopUp) {
            openEditMyProfile();
        } else if(view == btInviteFriendsSuperLocalPopUp) {
            openInviteFriends();
        }
    }

    private void openEditMyProfile() {
        Intent i = new Intent(act, MyProfileActivity.class);
        act.startActivity(i);
    }

    private void openInviteFriends() {
        MoreScreen.openInviteFriends(act);
    }

    /**
     * Choosing the type already selected does nothing; the comparison ignores case.
     */
    private void onReviewTypeSelected(String newReviewType) {
        if(reviewTypeSelected == null || !reviewTypeSelected.equalsIgnoreCase(newReviewType)) {
            reviewTypeSelected = newReviewType;
            changeReviewTypeStates();
        }
    }

    /**
     * Any non-null value other than "positive" or "negative", ignoring case, matches no branch and
     * leaves both buttons as they were.
     */
    private void changeReviewTypeStates() {
        if(reviewTypeSelected == null) {
            btNegativeReview.setBackgroundResource(R.drawable.sign_up_button_unselected);
            btPositiveReview.setBackgroundResource(R.drawable.sign_up_button_unselected);
            btNegativeReview.setTextColor(unselectedTextColor);
            btPositiveReview.setTextColor(unselectedTextColor);
        } else if(reviewTypeSelected.equalsIgnoreCase("positive")) {
            btNegativeReview.setBackgroundResource(R.drawable.sign_up_button_unselected);
            btPositiveReview.setBackgroundResource(R.drawable.sign_up_button_selected);
            btNegativeReview.setTextColor(unselectedTextColor);
            btPositiveReview.setTextColor(Color.WHITE);
        } else if(reviewTypeSelected.equalsIgnoreCase("negative")) {
            btNegativeReview.setBackgroundResource(R.drawable.sign_up_button_selected);
            btPositiveReview.setBackgroundResource(R.drawable.sign_up_button_unselected);
            btNegativeReview.setTextColor(Color.WHITE);
            btPositiveReview.setTextColor(unselectedTextColor);
        }
    }


    /**
     * Hides the keyboard for whichever view has focus in the activity, if any, and then always
     * clears focus from the editor.
     */
    private void hideKeyboard() {
        View view = act.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        etWriteReview.clearFocus();
    }

    /**
     * Focus is requested after the toggle, so the shown keyboard then targets the review editor.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        etWriteReview.requestFocus();
    }
}
