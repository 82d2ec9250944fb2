/*
 * Lets the user pick one of their upcoming, non-private Facebook events and start importing it.
 * onCreate checks the current access token for the user_events permission: without it, a
 * permission panel asks for that permission through a Facebook login; with it, me/events is
 * fetched page by page into the list adapter. launchEventCheckJob queues a server-side check and
 * stores the chosen event in eventToAdd. The CheckEventEvent posted back on the event bus then
 * shows a warning, offers the existing server event, or moves on to the details screen, first
 * asking for a city when the event has no usable coordinates. A successful result from the details
 * screen closes this screen with OK.
 */
package com.evrario.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.birbit.android.jobqueue.TagConstraint;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.evrario.R;
import com.evrario.server.PWALServerApi;
import com.evrario.adapters.AddFBEventsAdapter;
import com.evrario.events.CheckEventEvent;
import com.evrario.jobs.events.CheckEventJob;
import com.evrario.model.EventLocation;
import com.evrario.model.EventPlace;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.MyApplicationContext;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class AddEventActivity extends TrackingActivity {
    private static final String TAG = "AddEventActivity";

    /**
     * Created lazily by the first page of Graph results and reused for every later page.
     */
    private AddFBEventsAdapter addFBEventsAdapter;
    /**
     * Sticky-header decoration bound to the adapter; it exists only once the adapter has been
     * created.
     */
    private StickyRecyclerHeadersDecoration deco;

    private RecyclerView rwAddEventList;
    private View vwAccessEventsPerm;

    /**
     * Event whose server check is in progress or whose details are being completed. It is read
     * when CheckEventEvent arrives and again when the location picker returns, and cleared if the
     * picker is cancelled.
     */
    private PwalEventData eventToAdd;
    private MaterialDialog materialDialog;

    /**
     * Request code for the city picker; onActivityResult uses it to tell that result apart from
     * ADD_EVENT_DETAILS.
     */
    public static final int SET_EVENT_LOCATION = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initial setup
        setContentView(R.layout.add_event_act);
        View appBar = findViewById(R.id.appBar);
        AppBarManager mAppBarManager = new AppBarManager(appBar);
        mAppBarManager.setTitle(R.string.add_event);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddEventActivity.this.onBackPressed();
            }
        });

        //get views
        vwAccessEventsPerm = findViewById(R.id.vwAccessEventsPerm);
        rwAddEventList = (RecyclerView) findViewById(R.id.rwAddEventList);
        rwAddEventList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        //switch layout
        if (AccessToken.getCurrentAccessToken() != null) {
            if (AccessToken.getCurrentAccessToken().getPermissions().contains("user_events")) {
                switchLayout(true);
            } else {
                switchLayout(false);
            }
        } else {
            callbackManager = CallbackManager.Factory.create();
            switchLayout(false);
        }

        //post a party status instead
        SpannableString ss = new SpannableString(getString(R.string.post_a_party_status_instead));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent i = new Intent(AddEventActivity.this, SubmitStatusScreen.class);
                startActivity(i);
                AddEventActivity.this.finish();
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // The clickable range comes from integer resources, so each translation of the string
        // needs matching start and end indices. An end index beyond the string length makes
        // setSpan throw.
        int add_event_party_status_start = getResources().getInteger(R.integer.add_event_party_status_start);
        int add_event_party_status_end = getResources().getInteger(R.integer.add_event_party_status_end);
        ss.setSpan(clickableSpan, add_event_party_status_start, add_event_party_status_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tvPostAPartyStatus = (TextView) findViewById(R.id.tvPostAPartyStatus);
        tvPostAPartyStatus.setText(ss);
        // Without LinkMovementMethod the span is drawn but never receives taps; the transparent
        // highlight stops the tapped range from flashing a colored background.
        tvPostAPartyStatus.setMovementMethod(LinkMovementMethod.getInstance());
        tvPostAPartyStatus.setHighlightColor(Color.TRANSPARENT);

        //set text
        FontLoader.set(this, R.id.tvAddAnEventToGather, 2);
        FontLoader.set(this, R.id.tvWhyFacebook, 2);
        FontLoader.set(this, R.id.tvWeUseEvents, 0);
        FontLoader.set(this, R.id.tvRatherBe, 2);
        FontLoader.set(this, R.id.btGetEventPerm, 0);
        FontLoader.set(this, tvPostAPartyStatus, 0);

        // Registered here and unregistered in onDestroy, so CheckEventEvent is delivered only
        // while the activity exists.
        MyApplicationContext.eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        MyApplicationContext.eventBus.unregister(this);
        // Cancels queued or running jobs tagged "CheckEventJob", so no check outlives the screen
        // that would react to its result.
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "CheckEventJob");
        super.onDestroy();
    }

    /**
     * With permission, shows the list and starts fetching events at once. Without it, shows the
     * permission panel and only wires its button; the list keeps its layout visibility.
     */
    private void switchLayout(boolean hasPerm) {
        if (hasPerm) {
            Log.i(TAG, "SWITCHING TO NORMAL ADD EVENT LIST");
            rwAddEventList.setVisibility(View.VISIBLE);
            vwAccessEventsPerm.setVisibility(View.GONE);
            requestFacebookEvents();
        } else {
            setUpAddPermission();
            vwAccessEventsPerm.setVisibility(View.VISIBLE);
        }
    }

    private boolean didAllowEventPermission() {
        return AccessToken.getCurrentAccessToken().getPermissions().contains("user_events");
    }

    private void setUpAddPermission() {
        View btGetEventPerm = findViewById(R.id.btGetEventPerm);
        btGetEventPerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfilePermission();
            }
        });
    }

    private void openProfilePermission() {
        // The callback is registered just before the login request so the permission result comes
        // back to this screen's result handler.
        LoginManager.getInstance().registerCallback(getCallbackManager(), result);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_events"));
    }

    /**
     * Login outcome for the user_events request. Success alone is not enough: the permission set
     * on the token is checked again, because the user can finish the login while declining the
     * permission.
     */
    final FacebookCallback<LoginResult> result = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            if (didAllowEventPermission()) {
                Log.i(TAG, "SUCCESS DID PERMIT PERMS");
                switchLayout(true);
            } else {
                Toast.makeText(AddEventActivity.this, R.string.you_need_to_grant_events_perm, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "onCancel login");
            Toast.makeText(AddEventActivity.this, R.string.you_need_to_grant_events_perm, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(FacebookException e) {
            e.printStackTrace();
        }
    };

    @Override
    protected boolean needsFacebookSetUp() {
        return true;
    }

    private void requestFacebookEvents() {
        Bundle parameters = new Bundle();
        // "since" is the current time in whole epoch seconds, so only events starting from now are
        // requested. For example, 1234567890123 ms becomes "1234567890".
        parameters.putString("fields", "id,name,type,start_time,end_time,place,description,cover,timezone,ticket_uri,rsvp_status");
        parameters.putString("since", String.valueOf(System.currentTimeMillis() / 1000L));

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/events",
                parameters,
                HttpMethod.GET,
                eventsCallback);
        request.executeAsync();
    }

    /**
     * Handles one page of me/events and then requests the next page with itself as the callback,
     * so pages arrive one after another until the response has no NEXT page.
     */
    private GraphRequest.Callback eventsCallback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            String resp = response.toString();
            Log.i(TAG, "fb resp -> " + resp);
            ArrayList<PwalEventData> fbEvents = new ArrayList<>();
            Gson gson = new Gson();
            // Any failure while reading the page, including a missing JSON body, ends the loop.
            // Events parsed before the failure are still passed on, and an empty list is passed
            // when nothing was parsed.
            try {
                JSONArray data = response.getJSONObject().getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    PwalEventData fbEvent = gson.fromJson(data.getJSONObject(i).toString(), PwalEventData.class);
                    // Private events are skipped; only the remaining types reach the list.
                    if (fbEvent.getType().equalsIgnoreCase("private")) {
                        continue;
                    }
                    // The cover URL is built from the event id as a Graph picture request for the
                    // square size.
                    fbEvent.setCoverUrl(PWALServerApi.getGraphBase("http://graph.facebook.com/") + fbEvent.getId() + "/picture?type=square");
                    fbEvents.add(fbEvent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "DONE PARSING EVENTS");
            AddEventActivity.this.populateEventList(fbEvents);

            GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            if (nextRequest != null) {
                nextRequest.setCallback(this);
                nextRequest.executeAsync();
            }
        }
    };

    /**
     * The first call builds the header and footer views, the adapter and the sticky-header
     * decoration. Later calls hand each new page to the existing adapter and refresh it. The
     * headers are invalidated in both cases so they are recomputed for the new rows.
     */
    private void populateEventList(ArrayList<PwalEventData> fbEvents) {
        if (addFBEventsAdapter == null) {
            View listHeader = getLayoutInflater().inflate(R.layout.add_event_header, rwAddEventList, false);
            View listFooter = getLayoutInflater().inflate(R.layout.add_event_footer, rwAddEventList, false);
            FontLoader.set(listHeader, R.id.tvAddEventHeader1, 1);
            FontLoader.set(listHeader, R.id.tvAddEventHeader2, 0);
            FontLoader.set(listFooter, R.id.tvAddEventFooter, 1);
            addFBEventsAdapter = new AddFBEventsAdapter(this, fbEvents, listHeader, listFooter);
            rwAddEventList.setAdapter(addFBEventsAdapter);
            deco = new StickyRecyclerHeadersDecoration(addFBEventsAdapter);
            rwAddEventList.addItemDecoration(deco);
        } else {
            addFBEventsAdapter.passNewEvents(fbEvents);
            addFBEventsAdapter.notifyDataSetChanged();
        }
        deco.invalidateHeaders();
    }

    /**
     * A non-cancelable progress dialog blocks the screen until CheckEventEvent arrives and onEvent
     * dismisses it. The event is remembered so onEvent can continue with it.
     */
    public void launchEventCheckJob(PwalEventData event) {
        materialDialog = new MaterialDialog.Builder(this)
                .content(R.string.adding_event)
                .progress(true, 0)
                .cancelable(false)
                .show();
        MyApplicationContext.jobManager.addJobInBackground(new CheckEventJob(event));
        eventToAdd = event;
    }

    /**
     * Runs on the main thread because it dismisses and shows dialogs and starts activities. A
     * failed check only logs, so the user stays on the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CheckEventEvent checkEventEvent) {
        materialDialog.dismiss();
        if (checkEventEvent.success) {
            if (checkEventEvent.deleted) {
                new MaterialDialog.Builder(this)
                        .title(R.string.warning)
                        .content(R.string.this_event_is_not_suitable)
                        .cancelable(true)
                        .positiveText(R.string.got_it)
                        .show();
            } else if (checkEventEvent.exists) {
                // The server already has this event from another organiser. Accepting opens that
                // server event as a non-participant with notifications off and closes this screen;
                // the negative button just closes the dialog so another event can be picked.
                final PwalEventData serverEvent = checkEventEvent.serverEvent;
                new MaterialDialog.Builder(this)
                        .content(String.format(getString(R.string.another_user_org_event), serverEvent.getName()))
                        .cancelable(true)
                        .positiveText(R.string.awesome_join_the_group)
                        .negativeText(R.string.choose_a_different_event)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                PwalEvent event = new PwalEvent();
                                event.setIs_participant(false);
                                event.setNotifications(false);
                                event.setEvent(serverEvent);

                                EventDetailsActivity.open(AddEventActivity.this, event, true, false);
                                finish();
                            }
                        })
                        .show();
            } else {
                // Coordinates count as usable only when both are present and neither is exactly
                // zero. For example, latitude 52.5 with longitude 0 is treated as missing, so the
                // city picker opens instead of the details screen.
                boolean hasLocation = false;
                if (eventToAdd.getPlace() != null && eventToAdd.getPlace().getLocation() != null) {
                    Double lat = eventToAdd.getPlace().getLocation().getLatitude();
                    Double lng = eventToAdd.getPlace().getLocation().getLongitude();
                    if (lat != null && lng != null && lat != 0f && lng != 0f) {
                        hasLocation = true;
                    }
                }
                if (hasLocation) {
                    openAddEventDetailsScreen(eventToAdd);
                } else {
                    openSetEventLocationScreen();
                }
            }
        } else {
            Log.e(TAG, "THERE WAS AN ERROR WITH CHECKING EVENTS");
        }
    }

    private void openSetEventLocationScreen() {
        Intent i = SearchOtherCityActivity.getEditEventIntent(this, eventToAdd);
        startActivityForResult(i, SET_EVENT_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked city is merged into eventToAdd before the details screen opens; cancelling the
        // picker drops the event.
        if (requestCode == SET_EVENT_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                String newLocationID = data.getStringExtra("loc_id");
                String newLocationName = data.getStringExtra("loc_name");
                // Only the part before the first comma is kept, so "Berlin, Germany" becomes
                // "Berlin".
                if (newLocationName.contains(",")) {
                    try {
                        newLocationName = newLocationName.split(",")[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                EventPlace eventPlace = new EventPlace();
                EventLocation eventLocation = new EventLocation();
                eventLocation.setCity(newLocationName);
                eventPlace.setPlaceId(newLocationID);
                eventPlace.setName(newLocationName);

                //all this needs to be done because the event doesn't come with city/place/whatever
                if (eventToAdd.getPlace() == null) {
                    eventToAdd.setPlace(eventPlace);
                }
                if (eventToAdd.getPlace().getLocation() == null) {
                    eventToAdd.getPlace().setLocation(eventLocation);
                } else {
                    eventToAdd.getPlace().getLocation().setCity(newLocationName);
                }
                // The city id is always set from the picker, whatever the place already held.
                eventToAdd.setCityID(newLocationID);

                openAddEventDetailsScreen(eventToAdd);
            } else {
                eventToAdd = null;
            }
        }
        // When the details screen reports success, this screen closes with OK as well. Every other
        // request code, including SET_EVENT_LOCATION, is also passed to super.
        if (requestCode == AddEventDetailsActivity.ADD_EVENT_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the details screen for result, so its outcome returns to onActivityResult under
     * ADD_EVENT_DETAILS.
     */
    private void openAddEventDetailsScreen(PwalEventData event) {
        AddEventDetailsActivity.open(this, event);
        Log.i(TAG, "GOING TO ADD EVENT DETAILS");
    }
}
