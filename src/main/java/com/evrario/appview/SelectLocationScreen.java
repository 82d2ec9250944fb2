/*
 * Lets the user type a place name, shows matching suggestions and acts on the one picked. Each
 * edit restarts a 500 ms countdown. When it runs out, a background search job is queued, and its
 * reply comes back as a SearchLocationEvent that is moved to the UI thread to fill, show or hide
 * the list. In city-filter mode (neither forSignUp nor editHomeTown) a pick finishes the activity
 * with the location id and name. Otherwise the name is written into the field and an app-bar
 * button then saves the home town, returns the location, or starts email registration. The screen
 * joins the event bus in the constructor and leaves it in onDestroy, and the home-town and
 * registration events close the progress dialog opened before their jobs.
 */
package com.evrario.appview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.R;
import com.evrario.adapters.LocationResultsAdapater;
import com.evrario.events.EmailRegistrationEvent;
import com.evrario.events.HomeTownSetEvent;
import com.evrario.events.SearchLocationEvent;
import com.evrario.jobs.RegisterEmailUserJob;
import com.evrario.jobs.SearchLocationJob;
import com.evrario.jobs.SetHomeTownJob;
import com.evrario.model.EmailRegistrationUser;
import com.evrario.model.LocationSuggestion;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.EmailLoginSignupAct;
import com.evrario.util.AppBarManager;
import com.evrario.util.Log;
import com.evrario.util.MyApplicationContext;

import org.greenrobot.eventbus.Subscribe;

public class SelectLocationScreen extends AppScreen {

    private static final String TAG = "SelectLocationScreen";
    /**
     * Extra keys for the result intent built in finishActAndReturnIDAndName and in the locOnly
     * branch of startRegistrationJob.
     */
    public static final String KEY_LOCATION_ID = "loc_id";
    public static final String KEY_LOCATION_NAME = "loc_name";
    private TextView tvWhereLocalTo;
    private EditText etSearchLocation;
    private TextView tvLocationExplanation;
    private RecyclerView rvLocationList;
    /**
     * Tracks whether the suggestion list is visible; the SearchLocationEvent handler reads it to
     * decide how an empty result is shown.
     */
    private boolean locationListShown = false;
    /**
     * True while locationSelected rewrites the search field, so the text watcher does not take
     * that rewrite for typing and start a new search.
     */
    private boolean locationSelectedCatcher = false;
    private boolean locationSelected = false;
    /**
     * In milliseconds, used as both the countdown length and its tick interval; only onFinish does
     * any work.
     */
    private static final int LOCATION_SEARCH_DELAY = 500;
    private LocationResultsAdapater mLocationResultsAdapater;
    private LocationSuggestion selectedLocation = null;
    public static final int LOCATION_REQUEST_CODE = 6012;
    /**
     * These mode flags set the title, the back button, the prompt texts and what a pick leads to.
     */
    private boolean forSignUp;
    private boolean locOnly;
    private boolean editHomeTown;
    private MaterialDialog dialog;
    private String overrideHelpText;
    private boolean forSetEventCity;

    // debounces typing before a location search is launched
    private CountDownTimer timer = new CountDownTimer(LOCATION_SEARCH_DELAY, LOCATION_SEARCH_DELAY) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // Runs only if no edit restarted the timer within 500 ms, so quickly typing "Par"
            // sends a single search for "Par".
            launchSearchJob();
        }
    };

    public SelectLocationScreen(final AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parentView, Bundle icicle, final String overrideHelpText, boolean forSignUp, boolean locOnly, boolean editHomeTown, boolean slideDown, boolean forSetEventCity) {
        super(act, mAppBarManager, parentView, icicle);
        setView(R.layout.sign_up_select_location);

        this.forSignUp = forSignUp;
        this.locOnly = locOnly;
        this.editHomeTown = editHomeTown;
        this.overrideHelpText = overrideHelpText;
        this.forSetEventCity = forSetEventCity;

        // editHomeTown takes priority over forSetEventCity for the title, and forSignUp is only
        // checked when neither is set.
        if(editHomeTown){
            mAppBarManager.setTitle(R.string.select_hometown);
        }
        else if(forSetEventCity){
            mAppBarManager.setTitle(R.string.event_location);
        }
        else{
            mAppBarManager.setTitle(forSignUp ? R.string.select_hometown : R.string.search_other_city);
        }

        tvWhereLocalTo = (TextView) view.findViewById(R.id.tvWhereLocalTo);

        etSearchLocation = (EditText) view.findViewById(R.id.etSearchLocation);
        tvLocationExplanation = (TextView) view.findViewById(R.id.tvLocationExplanation);

        rvLocationList = (RecyclerView) view.findViewById(R.id.rvLocationList);
        rvLocationList.setHasFixedSize(false);
        rvLocationList.setLayoutManager(new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator)rvLocationList.getItemAnimator()).setSupportsChangeAnimations(false); //avoid flickering when we search - this disables the "change" animation by using same viewholder for old and new location

        // The back button is left out only for plain sign-up, where forSignUp is true and
        // editHomeTown is false.
        if(!forSignUp || editHomeTown) {
            mAppBarManager.showBackButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.finish();
                }
            });
        }

        // City-filter mode swaps the prompt and explanation for city-browsing texts.
        if(forSignUp==false && editHomeTown==false){
            tvWhereLocalTo.setText(R.string.select_a_city_to_look_into);
            tvLocationExplanation.setText(R.string.selecting_a_city_explanation);
        }

        etSearchLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Each real edit hides the Next/Select button, because the field no longer matches
                // the chosen location. It then restarts the countdown and gives the adapter the
                // trimmed term at once, while the search itself waits for the timer.
                if(!locationSelectedCatcher){
                    SelectLocationScreen.this.mAppBarManager.hideTextButton();
                    locationSelected = false;
                    restartTimer();
                    mLocationResultsAdapater.newSearchTerm(etSearchLocation.getText().toString().trim());
                }
            }
        });

        // A given help text replaces the prompt and hides the explanation, and hideLocationList
        // then leaves the explanation hidden.
        if(!TextUtils.isEmpty(overrideHelpText)){
            setHelpText();
        }

        mLocationResultsAdapater = new LocationResultsAdapater(
                new LocationResultsAdapater.OnLocationSelectedListener() {
                    @Override
                    public void onLocationSelected(final LocationSuggestion location) {
                        locationSelected(location);
                    }
                }
        );

        rvLocationList.setAdapter(mLocationResultsAdapater);

        // Needed for the @Subscribe methods below to receive events; onDestroy undoes it.
        MyApplicationContext.eventBus.register(this);
    }

    private void setHelpText() {
        tvWhereLocalTo.setText(overrideHelpText);
        tvLocationExplanation.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        MyApplicationContext.eventBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(final HomeTownSetEvent event){
        // Event fields are copied into finals for the Runnable, which carries the dialog and
        // navigation work onto the UI thread.
        final boolean success = event.success;
        final String newHomeTownName = event.newHomeTownName;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();

                if(success){
                    // selectedLocation was set by locationSelected before SetHomeTownJob was
                    // queued; on success its name is replaced by the name from the event before
                    // being returned.
                    selectedLocation.setName(newHomeTownName);
                    finishActAndReturnIDAndName();
                }
                else{
                    showHomeTownErrorDialog();
                }
            }
        });

    }

    private void showHomeTownErrorDialog() {
        new MaterialDialog.Builder(act)
                .content(R.string.there_was_a_generic_error)
                .cancelable(true)
                .positiveText(R.string.okay)
                .show();
    }

    @Subscribe
    public void onEvent(final EmailRegistrationEvent event) {
        Log.i("ON EVENT", "ON EVENT EmailRegistrationEvent");
        final boolean isSuccess = event.isSuccess;
        // The prefixed message is built only when the event carries error text; otherwise it stays
        // null, and the toast below falls back to the generic string.
        final String errorMessage = (!TextUtils.isEmpty(event.errorMessage)) ? act.getString(R.string.there_was_an_error_registering) + ": " + event.errorMessage : null;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                if (isSuccess) {
                    hideKeyboard();
                    ((EmailLoginSignupAct)act).navigateToAppScreen(EmailLoginSignupAct.SCREEN_MOBILE_LINK);
                } else {
                    if (TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(act, R.string.there_was_an_error_registering, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(act, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final SearchLocationEvent event) {
        final LocationSuggestion[] locations = event.locations;
        // A null array is ignored, so the list keeps whatever it showed before.
        if (locations != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown with zero results, the list is hidden with "no locations found" and
                    // the adapter still gets the empty array. Shown with results, the adapter is
                    // updated. Hidden with results, the list is shown and then updated. Hidden
                    // with zero results, it stays hidden with the no-results text.
                    if(locationListShown){
                        if(locations.length == 0){
                            hideLocationList(true);
                        }
                        mLocationResultsAdapater.passNewLocations(locations, etSearchLocation.getText().toString().trim());
                    }
                    else{
                        if(locations.length>0){
                            showLocationList();
                            mLocationResultsAdapater.passNewLocations(locations, etSearchLocation.getText().toString().trim());
                        }
                        else{
                            hideLocationList(true);
                        }
                    }
                }
            });
        }
    }

    private void launchSearchJob() {
        final String searchTerm = etSearchLocation.getText().toString().trim();
        // An empty or whitespace-only term sends no search, stops a pending one and shows the
        // normal explanation instead of "no locations found".
        if(TextUtils.isEmpty(searchTerm)){
            // Cancels every job tagged SearchLocationJob so a late reply cannot reopen the list
            // for a cleared field.
            MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "SearchLocationJob");
            hideLocationList(false);
        }
        else {
            // The new job is added only in the cancel callback, so searches for older terms are
            // cancelled before the one for the current term is queued.
            MyApplicationContext.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                @Override
                public void onCancelled(CancelResult cancelResult) {
                    MyApplicationContext.jobManager.addJobInBackground(new SearchLocationJob(searchTerm));
                }
            }, TagConstraint.ALL, "SearchLocationJob");
        }
    }

    private void showLocationList() {
        locationListShown = true;
        rvLocationList.setVisibility(View.VISIBLE);
        tvLocationExplanation.setVisibility(View.GONE);
    }

    private void hideLocationList(boolean noResults) {
        locationListShown = false;
        rvLocationList.setVisibility(View.GONE);
        if(TextUtils.isEmpty(overrideHelpText)){
            tvLocationExplanation.setVisibility(View.VISIBLE);
            // noResults picks "no locations found"; otherwise sign-up and home-town mode show the
            // location explanation, and city-filter mode shows the city-selecting one.
            tvLocationExplanation.setText(noResults ? R.string.no_locations_found : ((forSignUp || editHomeTown) ? R.string.location_explanation : R.string.selecting_a_city_explanation));
        }
    }

    private void locationSelected(final LocationSuggestion location) {
        // Stops queued searches and the pending countdown, so no late result reopens the list
        // after the pick.
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "SearchLocationJob");
        timer.cancel();

        // suppress the text watcher while the field is rewritten
        locationSelectedCatcher = true;
        locationSelected = true;
        selectedLocation = location;

        //Finish now
        if(forSignUp==false && editHomeTown==false){
            // In city-filter mode a tap returns the location at once, with no confirm button.
            saveCityFilter();
        }
        else {
            //show location name in bold
            final SpannableString ss = new SpannableString(location.getName());
            // The span covers the whole name. Both setText("") and append run while the catcher
            // flag is set, so the watcher ignores them.
            ss.setSpan(LocationResultsAdapater.boldStyle, 0, location.getName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            etSearchLocation.setText("");
            etSearchLocation.append(ss);

            // Cleared so that any later typing counts as a new search and hides the button again.
            locationSelectedCatcher = false;

            //simulate it like they're back searching
            locationListShown = false;
            rvLocationList.setVisibility(View.GONE);

            //set done button and listener
            mAppBarManager.setTextButton(forSignUp ? R.string.next : R.string.select, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editHomeTown){
                        saveNewHomeTown();
                    }
                    else {
                        startRegistrationJob();
                    }
                }
            });

            hideKeyboard();
        }
    }

    private void saveNewHomeTown() {
        // The dialog cannot be cancelled and stays up until the HomeTownSetEvent handler hides it.
        showProgressDialog(R.string.working);

        MyApplicationContext.jobManager.addJobInBackground(new SetHomeTownJob(selectedLocation.getId()));
    }
    private void saveCityFilter() {
        finishActAndReturnIDAndName();
    }
    private void finishActAndReturnIDAndName(){
        Intent i = new Intent();
        // getId and getName of the picked suggestion are returned under the two public keys with
        // RESULT_OK.
        i.putExtra(KEY_LOCATION_ID, selectedLocation.getId());
        i.putExtra(KEY_LOCATION_NAME, selectedLocation.getName());
        act.setResult(Activity.RESULT_OK, i);
        act.finish();
    }

    private void startRegistrationJob() {
        // With locOnly the location is returned the same way as in finishActAndReturnIDAndName,
        // and no registration is done.
        if(locOnly){
            //finish - passing ID back
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            });

            Intent i = new Intent();
            i.putExtra(KEY_LOCATION_ID, selectedLocation.getId());
            i.putExtra(KEY_LOCATION_NAME, selectedLocation.getName());
            act.setResult(Activity.RESULT_OK, i);
            act.finish();
        }
        else {
            showProgressDialog(R.string.registering);

            // The cast expects the host activity to be EmailLoginSignupAct. The job's outcome
            // arrives as an EmailRegistrationEvent.
            EmailRegistrationUser user = ((EmailLoginSignupAct) act).getEmailRegistrationUser();
            MyApplicationContext.jobManager.addJobInBackground(new RegisterEmailUserJob(user, selectedLocation));
        }
    }

    private void restartTimer(){
        // Cancelling before starting resets the countdown to the full 500 ms on every keystroke.
        timer.cancel();
        timer.start();
    }

    private void hideKeyboard() {
        View view = act.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Focus is cleared even when nothing had focus, so the field shows no cursor after a pick.
        etSearchLocation.clearFocus();
    }

    public void showProgressDialog(int progressDialogText) {
        // The field keeps only the latest dialog, so hideProgressDialog can dismiss only that one.
        dialog = new MaterialDialog.Builder(act)
                .content(progressDialogText)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void hideProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is opened automatically only in sign-up mode.
        if(forSignUp){
            showKeyboard();
        }
    }

    private void showKeyboard(){
        // Runs 200 ms later and returns early if the activity or field reference is null by then.
        etSearchLocation.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(act==null || etSearchLocation==null){
                    return;
                }
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's state, so it shows the keyboard only when
                // it is hidden.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                etSearchLocation.requestFocus();
            }
        }, 200);

    }
}
