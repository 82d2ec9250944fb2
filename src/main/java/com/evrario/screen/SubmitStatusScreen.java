/*
 * Lets the user compose a status message (typed, or picked from an overlay of presets), optionally
 * tie it to a venue picked in SelectVenueActivity, and choose an expiry of 1 to 24 hours. Sharing
 * or clearing shows a non-cancelable progress dialog and queues a SetStatusJob in the background.
 * The job's outcome comes back as a SetStatusEvent on the event bus. onEvent dismisses the dialog,
 * then either finishes with RESULT_OK or shows an error toast. Event delivery is bounded by
 * registering at the end of onCreate and unregistering in onDestroy.
 */
package com.evrario.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.evrario.R;
import com.evrario.events.SetStatusEvent;
import com.evrario.jobs.SetStatusJob;
import com.evrario.model.Broadcast;
import com.evrario.model.User;
import com.evrario.model.Venue;
import com.evrario.util.AppBarManager;
import com.evrario.util.BlurView;
import com.evrario.util.EmojiHelper;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitStatusScreen extends TrackingActivity {

    public static final String TAG = "SubmitStatusScreen";

    /**
     * Request code for the venue picker; onActivityResult reads venue extras only when this code
     * comes back with RESULT_OK.
     */
    private static final int VENUE_REQUEST = 18;
    /**
     * Hour bounds of the duration seek bar; DEFAULT_DURATION is applied on create and again on
     * clear.
     */
    public static final int MAX_DURATION = 24;
    public static final int MIN_DURATION = 1;
    public static final int DEFAULT_DURATION = 8;
    public static final float ALPHA_ENABLED = 1.0f;
    public static final float ALPHA_DISABLED = 0.3f;
    /**
     * Preset texts from R.array.statuses; onStatusSelected stores the index of the matching entry
     * in statusSelected.
     */
    private String[] statuses;

    private View statusSelectionView;
    private AppBarManager mAppBarManager;

    private TextView tvStatusDurationDisplay;
    private RangeSeekBar<Integer> seekBarDuration;
    private View venueParent;
    private TextView tvVenue;
    private TextView tvVenuePlace;

    private BlurView bvStatusSelectionBackground;
    private TextView tvChooseVenue;
    private TextView tvChooseStatus;
    private EditText etStatus;
    private TextInputLayout tilStatus;
    private ScrollView svStatusSelection;

    /**
     * Index into statuses, or -1 when the chosen text matched no preset; reported as "Status Id"
     * in analytics.
     */
    private int statusSelected = -1;
    /**
     * Changed only by the seek bar listener and clearAll, so it holds the last dragged value; it
     * is sent as "Expiration" in analytics.
     */
    private int logExpiration = DEFAULT_DURATION;
    private Venue selectedVenue;
    /**
     * Set only by picking a preset, and null before that and after clearAll. It is the fallback
     * when the edit field is blank, and it gates the venue-row tap.
     */
    private String statusToSend;
    /**
     * Most recent progress dialog, kept so hideProgressDialog can dismiss it.
     */
    private MaterialDialog dialog;
    private String status;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_status_activity);

        View appBar = findViewById(R.id.appBar);
        mAppBarManager = new AppBarManager(appBar);
        mAppBarManager.setTitle(R.string.set_your_status);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAppBarManager.setTextButton(R.string.clear, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAll();
            }
        });

        tvStatusDurationDisplay = (TextView) findViewById(R.id.tvStatusDurationDisplay);
        seekBarDuration = (RangeSeekBar<Integer>) findViewById(R.id.seekBarDuration);
        // Only the max thumb is read as the duration; the min value is ignored throughout.
        seekBarDuration.setRangeValues(MIN_DURATION, MAX_DURATION);
        // Notifying while dragging lets the duration label update live rather than only on
        // release.
        seekBarDuration.setNotifyWhileDragging(true);
        seekBarDuration.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Integer minVal, Integer maxVal) {
                // The max thumb becomes the expiration in hours, e.g. dragging to 5 sets
                // logExpiration to 5 and the label to the 5-hour text.
                logExpiration = maxVal;
                selectSeekbarPosition(maxVal);
            }
        });

        statuses = getResources().getStringArray(R.array.statuses);
        statusSelectionView = findViewById(R.id.statusSelectionView);
        tvChooseStatus = (TextView) findViewById(R.id.tvChooseStatus);

        etStatus = (EditText) findViewById(R.id.etStatus);
        // Returning false from onCreateActionMode suppresses the selection action bar. Together
        // with the two lines below, this blocks cut, copy and paste in the status field.
        etStatus.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
        etStatus.setLongClickable(false);
        etStatus.setTextIsSelectable(false);

        tilStatus = (TextInputLayout) findViewById(R.id.tilStatus);
        // Shows the typed length against 140 characters.
        tilStatus.setCounterEnabled(true);
        tilStatus.setCounterMaxLength(140);
        tilStatus.setHintEnabled(false);

        venueParent = findViewById(R.id.venueParent);
        bvStatusSelectionBackground = (BlurView) findViewById(R.id.bvStatusSelectionBackground);

        tvChooseVenue = (TextView) findViewById(R.id.tvChooseVenue);
        tvVenue = (TextView) findViewById(R.id.tvVenue);
        tvVenuePlace = (TextView) findViewById(R.id.tvVenuePlace);

        svStatusSelection = (ScrollView) findViewById(R.id.svStatusSelection);

        venueParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only while no preset is chosen, a tap on the venue row moves focus to the status
                // field and opens the keyboard.
                if (status == null) {
                    etStatus.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etStatus, InputMethodManager.SHOW_IMPLICIT);
                    etStatus.performClick();
                }
            }
        });

        // Prefills the screen from the user's existing broadcast, if any: its message goes into
        // the field and its venue, when present, into the venue row.
        User curUser = ((MyApplicationContext)getApplication())
                .getUserInteraction().getCurUser();


        if(curUser != null) {
            Broadcast broadcast = curUser.getBroadcast();
            if(broadcast != null) {
                etStatus.append(broadcast.getMessage());
                Venue venue = broadcast.getVenue();
                if(venue != null) {
                    setVenue(venue);
                }
            }
        }

        // Puts the label and the thumb at 8 hours.
        selectSeekbarPosition(DEFAULT_DURATION);
        bindFonts();
        // Registered last, after all views exist, because onEvent touches the dialog and the
        // activity state.
        MyApplicationContext.eventBus.register(this);
    }

    private void bindFonts() {
        //bind the fonts for the status choices
        ViewGroup choicesParent = (ViewGroup) findViewById(R.id.choicesParent);
        // Every direct TextView child of the choices container gets font 0; the six preset labels
        // then get emoji appended to their text.
        for(int i =0; i < choicesParent.getChildCount(); i++) {
            View child = choicesParent.getChildAt(i);
            if(child instanceof TextView) {
                FontLoader.set(this, (TextView)child, 0);
            }
        }

        TextView tvStatus1 = (TextView) choicesParent.findViewById(R.id.tvStatus1);
        TextView tvStatus2 = (TextView) choicesParent.findViewById(R.id.tvStatus2);
        TextView tvStatus3 = (TextView) choicesParent.findViewById(R.id.tvStatus3);
        TextView tvStatus31 = (TextView) choicesParent.findViewById(R.id.tvStatus31);
        TextView tvStatus4 = (TextView) choicesParent.findViewById(R.id.tvStatus4);
        TextView tvStatus5 = (TextView) choicesParent.findViewById(R.id.tvStatus5);

        tvStatus1.setText(EmojiHelper.add(getString(R.string.go_for_a_drink), " \uD83C\uDF7B"));    //beer
        tvStatus2.setText(EmojiHelper.add(getString(R.string.go_clubbing), "  \uD83D\uDC83"));    //dancer
        tvStatus3.setText(EmojiHelper.add(getString(R.string.go_out_as_a_group), " \uD83D\uDC6F"));    //people w/ bunny ears partying
        tvStatus31.setText(EmojiHelper.add(getString(R.string.go_crazy), " \uD83C\uDF7B\uD83C\uDF78\uD83C\uDF89\uD83D\uDC83\uD83D\uDE1C"));    //beer, cocktail, party popper, dancer, winking face with tongue
        tvStatus4.setText(EmojiHelper.add(getString(R.string.whats_good_tonight), " \uD83D\uDE03"));    //smiley
        tvStatus5.setText(EmojiHelper.add(getString(R.string.i_need_nightlife_tips_please), " \uD83E\uDD18"));  //devil horns

        FontLoader.set(this, R.id.tvWhatAreYouUpFor, 0);
        FontLoader.set(this, etStatus, 3);
        FontLoader.set(this, tvVenue, 0);
        FontLoader.set(this, tvVenuePlace, 0);
        FontLoader.set(this, tvChooseStatus, 0);
        FontLoader.set(this, tvChooseVenue, 0);
        FontLoader.set(this, R.id.tvSaveStatusLabel, 0);
        FontLoader.set(this, tvStatusDurationDisplay, 0);
        FontLoader.set(this, R.id.tvShareStatus, 0);
    }

    @Override public void onBackPressed() {
        // Back closes the preset overlay first, and leaves the screen only when the overlay is
        // hidden.
        if(statusSelectionView.getVisibility() == View.VISIBLE) {
            hideStatusSelectionView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops bus delivery so no SetStatusEvent reaches a destroyed activity.
        MyApplicationContext.eventBus.unregister(this);
    }

    /**
     * handle when they come back from selecting a venue
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebuilds a Venue from the "venue_id" and "venue_name" extras. Any other request or
        // result code goes to the superclass.
        if (requestCode == VENUE_REQUEST && resultCode == RESULT_OK) {
            Venue venue = new Venue();
            String id = data.getStringExtra("venue_id");
            String name = data.getStringExtra("venue_name");
            venue.setId(id);
            venue.setName(name);
            setVenue(venue);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    private void setStatus(String status) {
        this.status = status;
        // Replaces whatever the user had typed with the preset text.
        etStatus.setText(status);
    }

    private void setVenue(Venue venue) {
        selectedVenue = venue;
        tvVenuePlace.setText(venue.getName());
        // Fills the connector label that reads as "… at <venue name>" between the status and the
        // place.
        tvVenue.setText(" " + getString(R.string.at) + " ");
        tvVenue.setVisibility(View.VISIBLE);
        this.venueParent.setVisibility(View.VISIBLE);
    }

    /** clear all set status data and enable interaction with status/venue fields */
    private void clearAll() {
        // The dialog stays up until the SetStatusEvent for this clear arrives.
        showProgressDialog(R.string.clearing_status);

        selectedVenue = null;
        status = null;
        statusSelected = -1;
        logExpiration = DEFAULT_DURATION;
        etStatus.setText("");
        // Restores plain text input with auto-complete.
        etStatus.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        //regular alpha for choose staus label
        tvChooseStatus.setAlpha(ALPHA_ENABLED);

        //enable the status choose status label
        tvChooseStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                R.drawable.ic_menu_dark), null, null, null);
        tvChooseStatus.setEnabled(true);

        //hide the selected venue
        tvVenue.setVisibility(View.INVISIBLE);
        venueParent.setVisibility(View.GONE);
        this.tvVenuePlace.setText("");
        //regular alpha for choose venue label
        tvChooseVenue.setAlpha(ALPHA_ENABLED);
        //enable the select venue label
        tvChooseVenue.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                R.drawable.ic_action_place_dark), null, null, null);
        tvChooseVenue.setEnabled(true);

        selectSeekbarPosition(DEFAULT_DURATION);

        // Null status and venue, 0 hours and the clear flag true. The resulting event has
        // clearStatus set, so on success the screen stays open.
        MyApplicationContext.jobManager.addJobInBackground(new SetStatusJob(null, null, 0, true));
    }

    /**
     * v must be a TextView; its current text becomes the status.
     */
    public void onStatusSelected(final View v) {
        hideStatusSelectionView();
        String status = ((TextView)v).getText().toString();
        setStatus(status);

        statusSelected = -1;
        // Case-insensitive match against the preset array; the first match wins, otherwise
        // statusSelected stays -1.
        for(int i=0; i < statuses.length; i++) {
            String selectStatus = statuses[i];
            if(selectStatus.equalsIgnoreCase(status)) {
                statusSelected = i;
                break;
            }
        }
    }

    private void hideStatusSelectionView() {
        statusSelectionView.setVisibility(View.INVISIBLE);
    }

    public void onVenueSelectionStarted(View view) {
        Intent i = new Intent(this, SelectVenueActivity.class);
        startActivityForResult(i, VENUE_REQUEST);
    }

    private Venue createVenue() {
        Venue venue = new Venue();
        venue.setName("Alto Jazz Caf\u00e9");
        venue.setId("103131");
        return venue;
    }

    private boolean canSelectFacebook() {
        return true;
    }

    private boolean canSelectTwitter() {
        return true;
    }

    public void onStatusSelectionCancelled(final View v) {
        hideStatusSelectionView();
    }

    public void onStatusSelectionStarted(View view) {
        hideKeyboard();
        // Waits 200 ms after hiding the keyboard before showing the overlay; the null checks cover
        // views gone by then.
        statusSelectionView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(svStatusSelection!=null && statusSelectionView!=null && bvStatusSelectionBackground!=null) {
                    // Each opening starts the preset list scrolled to the top.
                    svStatusSelection.scrollTo(0,0);
                    statusSelectionView.setVisibility(View.VISIBLE);
                    setBlurImage();
                }
            }
        }, 200);
    }

    private void selectSeekbarPosition(int seekBarPosition) {
        // Plural suffix for the format string: 1 gives (1, ""), 8 gives (8, "s").
        String suffix = seekBarPosition == 1 ? "" : "s";
        tvStatusDurationDisplay.setText(String.format(getString(R.string.status_duration_text), seekBarPosition, suffix));
        // Moves the thumb only when it differs. A call from the seek bar listener therefore leaves
        // the thumb alone, while clearAll and onCreate move it to 8.
        if(!(seekBarDuration.getSelectedMaxValue() == seekBarPosition)) {
             seekBarDuration.setSelectedMaxValue(seekBarPosition);
        }
    }

    public void setBlurImage() {
        // Blurs the whole activity layout behind the overlay, tinted dark gray at alpha 185 of
        // 255.
        bvStatusSelectionBackground
                .withColor(getResources().getColor(R.color.dark_gray))
                .withAlpha(185)
                .blur(findViewById(R.id.set_status_activity));
    }

    public void onStatusShareClicked(View view) {
        statusToSend = null;

        // Typed text, trimmed, wins over the preset; a blank field falls back to the preset, and
        // if both are empty nothing is sent.
        String userTypedStatus = etStatus.getText().toString().trim();
        if(!TextUtils.isEmpty(userTypedStatus)) {
            statusToSend = userTypedStatus;
        } else if(!TextUtils.isEmpty(status)) {
            statusToSend = status;
        }
        // Strips a leading left curly quote and a trailing right curly quote, so a typed "“Hi”" is
        // sent as Hi.
        if(statusToSend!=null) statusToSend = statusToSend.replaceAll("^\u201c|\u201d$", "");

        // An empty result after stripping sends nothing and shows no dialog.
        if(!TextUtils.isEmpty(statusToSend)) {
            showProgressDialog(R.string.setting_status);

            // The job takes its hours from the seek bar thumb, while analytics reports
            // logExpiration.
            int durationHours = seekBarDuration.getSelectedMaxValue();

            JSONObject props;
            try {
                props = new JSONObject();
                props.put("Status Id", statusSelected);
                if(selectedVenue != null) {
                    props.put("Venue Id", selectedVenue.getId());
                    props.put("Venue Name", selectedVenue.getName());
                }
                props.put("Expiration", logExpiration);
                props.put("Status", statusToSend);
                // Analytics event with the properties above. A JSONException is only printed, so
                // the job below is still queued.
                AmplitudeClient mixpanel = LogicUtil.sendMixpanelEvent(this, "DidSetStatus", props);
                Identify identify = new Identify();
                // Increments the "Statuses set" user property by 1.
                identify.add("Statuses set", 1);
                mixpanel.identify(identify);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MyApplicationContext.jobManager.addJobInBackground(new SetStatusJob(statusToSend, selectedVenue, durationHours, false));
        }
    }

    @Subscribe
    public void onEvent(SetStatusEvent setStatusEvent) {
        Log.i(TAG, "SetStatusEvent!");
        // Tells a clear apart from a share, because the two are handled differently on success.
        final boolean clearStatus = setStatusEvent.clearStatus;
        boolean succeeded;
        // Success requires a non-null response with an empty error; a null response is logged as
        // an unknown error.
        if(setStatusEvent.response != null && TextUtils.isEmpty(setStatusEvent.response.getError())) {
            Log.i(TAG, "SetStatusEvent!");
            succeeded = true;
        } else if(setStatusEvent.response != null) {
            succeeded = false;
            Log.e(TAG, "SetStatusEvent! " + setStatusEvent.response.getError());
        } else {
            succeeded = false;
            Log.e(TAG, "SetStatusEvent! UNKNOWN ERROR");
        }
        final boolean succeeded2 = succeeded;
        // The UI work is posted to the main thread because a plain @Subscribe method runs on the
        // posting thread, which may be a job thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                if(succeeded2) {
                    // A successful share ends the screen with RESULT_OK, while a successful clear
                    // leaves it open for a new status.
                    if(!clearStatus) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    Toast.makeText(SubmitStatusScreen.this, R.string.there_was_a_generic_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showProgressDialog(int stringResourceId) {
        // Indeterminate and non-cancelable, so the user waits for the job's event; the reference
        // replaces any previous one.
        dialog = new MaterialDialog.Builder(this)
                .content(stringResourceId)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog was shown or it is already gone.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // The window token comes from the focused view, so the keyboard is only hidden when some
        // view has focus.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }
}
