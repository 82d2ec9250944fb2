/*
 * Shows one event and keeps it in step with the server through background jobs and event-bus
 * replies. The static open methods build the intent; onCreate resolves the event id, binds both
 * pager pages, registers for the bus and queues a details load. Each reply handler runs on the
 * main thread, ignores replies for other event ids, updates the one PwalEvent that both list
 * adapters share, and sometimes queues the next load: details leads to participants, and the first
 * shown event leads to the wall. The nested job runs a single server call, chosen by a call code,
 * per instance.
 */
package com.evrario.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.R;
import com.evrario.adapters.EventDetailsWallPagerAdapter;
import com.evrario.adapters.EventMainPagerAdapter;
import com.evrario.adapters.EventParticipantsAdapter;
import com.evrario.adapters.PartyWallAdapter;
import com.evrario.events.EventNotificationsChangedEvent;
import com.evrario.events.GotEventDetailsEvent;
import com.evrario.events.PartyWallMessagedPostedEvent;
import com.evrario.jobs.BaseJob;
import com.evrario.jobs.events.AddPartyWallMessageJob;
import com.evrario.jobs.events.GetEventsJob.EventDataDateComparator;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.User;
import com.evrario.model.responses.EventJoinedResponse;
import com.evrario.model.responses.EventParticipant;
import com.evrario.model.responses.EventParticipantsResponse;
import com.evrario.model.responses.EventWallPost;
import com.evrario.model.responses.EventWallResponse;
import com.evrario.model.responses.EventWallResponseChild;
import com.evrario.server.PWALServerApi;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;
import com.google.gson.Gson;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * One event: its header, a join button, and a pager with the party wall (page 0) and the details
 * with the participants and the notification switch (page 1). Opened with the event, or with only
 * its href (deep link, push), in which case the event is loaded first. Every server call runs in
 * an EventDetailsJob and comes back over the event bus.
 */
public class EventDetailsActivity extends TrackingActivity {
    private static final String TAG = "EventDetailsActivity";
    /**
     * Intent extra keys: KEY_EVENT holds a serialized PwalEvent, KEY_EVENT_ID only a string id,
     * and the two boolean extras read as false when absent.
     */
    private static final String KEY_EVENT = "pwal_event";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_JOIN = "join_event";
    private static final String KEY_SHOW_INTRO = "show_intro";

    /**
     * Null until the first showEvent; after that it stays the same object for the screen's
     * lifetime, because both adapters keep a reference to it.
     */
    private PwalEvent event;
    /**
     * Set once in onCreate and non-null after its empty check; every bus handler compares incoming
     * ids against it.
     */
    private String eventID;
    /**
     * Set from the intent: join as soon as the event's state is known, and whether the joined user
     * is then asked to introduce themselves (PostFirstPartyWallMessageActivity).
     */
    private boolean joinOnOpen;
    private boolean showIntro;
    /**
     * True only while updateJoinedState sets the switch from code, so the switch listener does not
     * queue a notifications job for that change.
     */
    private boolean ignoreSwitchChange = false;

    private AppBarManager mAppBarManager;
    private View vwEventHeader;
    private View btJoinEvent;
    private View initialLoading;
    private ViewPager pager;
    private TextView tvEventWallTab;
    private TextView tvEventAboutTab;
    private RecyclerView rvPartyWall;
    private TextView tvNoWallPosts;
    private View chatEntryParent;
    private EditText etChatSubmitText;
    private TextView tvNumEventGoers;
    private RecyclerView rwEventParticipants;
    private SwitchCompat switchEventNotifications;
    private TextView tvEventDescription;
    private EventParticipantsAdapter participantsAdapter;
    private PartyWallAdapter partyWallAdapter;

    /**
     * Opens without the introduction prompt after joining.
     */
    public static void open(Activity activity, PwalEvent event, boolean join) {
        open(activity, event, join, false);
    }

    public static void open(Activity activity, PwalEvent event, boolean join, boolean showIntro) {
        activity.startActivity(buildIntent(activity, event, join, showIntro));
    }

    /**
     * The options carry the shared header ("eventHeaderBlock") of the tapped page.
     */
    public static void open(Activity activity, PwalEvent event, ActivityOptionsCompat options, boolean join) {
        // ActivityCompat passes the options bundle on to startActivity, and on platform versions
        // without activity transitions the options are dropped.
        ActivityCompat.startActivity(activity, buildIntent(activity, event, join, false), options.toBundle());
    }

    /**
     * Opens the event by href (e.g. "2.0/event/<id>"); the id is its third segment.
     */
    public static void open(Context context, String href) {
        Intent i = new Intent(context, EventDetailsActivity.class);
        i.putExtra(KEY_EVENT_ID, PwalEventData.getIDFromHref(href));
        // Starting an activity from a context that is not an Activity, such as a service or
        // receiver, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    /**
     * Used only by the variants that pass the event; the href variant sets just KEY_EVENT_ID, so
     * onCreate has to handle both kinds of intent.
     */
    private static Intent buildIntent(Activity activity, PwalEvent event, boolean join, boolean showIntro) {
        Intent i = new Intent(activity, EventDetailsActivity.class);
        i.putExtra(KEY_EVENT, event);
        i.putExtra(KEY_JOIN, join);
        i.putExtra(KEY_SHOW_INTRO, showIntro);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_details_act);
        PwalEvent intentEvent = (PwalEvent) getIntent().getSerializableExtra(KEY_EVENT);
        // A passed event supplies its own id; otherwise the id comes from the href extra, and it
        // is null when neither extra is set.
        eventID = intentEvent != null ? intentEvent.getEvent().get_id() : getIntent().getStringExtra(KEY_EVENT_ID);
        joinOnOpen = getIntent().getBooleanExtra(KEY_JOIN, false);
        showIntro = getIntent().getBooleanExtra(KEY_SHOW_INTRO, false);
        // Returning here skips view binding and bus registration, which is why onDestroy checks
        // isRegistered before unregistering.
        if (TextUtils.isEmpty(eventID)) {
            Log.e(TAG, "no event to show");
            finish();
            return;
        }

        bindViews();
        // Registration comes before any job is queued, so a reply cannot be posted before this
        // screen can receive it.
        MyApplicationContext.eventBus.register(this);
        if (intentEvent != null) {
            // A passed event is drawn at once, without waiting for the details reply; the reply
            // later refreshes the same object.
            showEvent(intentEvent);
        }
        // Also for a passed event: the server has the current participation and notifications.
        addJob(EventDetailsJob.DETAILS, false);
    }

    private void bindViews() {
        mAppBarManager = new AppBarManager(findViewById(R.id.appBar));
        mAppBarManager.setTitle(R.string.join_the_party);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        vwEventHeader = findViewById(R.id.eventPagerPage);
        // Target of the featured pager's shared element transition.
        ViewCompat.setTransitionName(vwEventHeader, "eventHeaderBlock");
        initialLoading = findViewById(R.id.initialLoading);
        btJoinEvent = findViewById(R.id.btJoinEvent);
        btJoinEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinEvent();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        pager = (ViewPager) findViewById(R.id.pager);
        View vwEventWall = inflater.inflate(R.layout.event_details_wall_page, pager, false);
        View vwEventInfo = inflater.inflate(R.layout.event_details_info_page, pager, false);
        // Page order is fixed: index 0 is the wall and index 1 is the info page, and markTab and
        // both tab clicks rely on that order.
        pager.setAdapter(new EventDetailsWallPagerAdapter(this, vwEventWall, vwEventInfo));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        tvEventWallTab = (TextView) findViewById(R.id.tvEventWallTab);
        tvEventAboutTab = (TextView) findViewById(R.id.tvEventAboutTab);
        tvEventWallTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        tvEventAboutTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });

        rvPartyWall = (RecyclerView) vwEventWall.findViewById(R.id.rvPartyWall);
        rvPartyWall.setLayoutManager(new LinearLayoutManager(this));
        tvNoWallPosts = (TextView) vwEventWall.findViewById(R.id.tvNoWallPosts);
        chatEntryParent = vwEventWall.findViewById(R.id.chatEntryParent);
        etChatSubmitText = (EditText) vwEventWall.findViewById(R.id.etChatSubmitText);
        vwEventWall.findViewById(R.id.btSubmitChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postWallMessage();
            }
        });
        // Only the keyboard's send action posts a message; returning false lets other actions keep
        // their default handling.
        etChatSubmitText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    postWallMessage();
                    return true;
                }
                return false;
            }
        });

        tvNumEventGoers = (TextView) vwEventInfo.findViewById(R.id.tvNumEventGoers);
        rwEventParticipants = (RecyclerView) vwEventInfo.findViewById(R.id.rwEventParticipants);
        rwEventParticipants.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tvEventDescription = (TextView) vwEventInfo.findViewById(R.id.tvEventDescription);
        switchEventNotifications = (SwitchCompat) vwEventInfo.findViewById(R.id.switchEventNotifications);
        switchEventNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made by this screen itself are not sent back to the server.
                if (!ignoreSwitchChange && event != null) {
                    // The new checked state travels as the job's enabled flag, and the switch only
                    // moves back if the server reports a failure.
                    addJob(EventDetailsJob.NOTIFICATIONS, isChecked);
                }
            }
        });

        FontLoader.set(this, tvEventWallTab, 0);
        FontLoader.set(this, tvEventAboutTab, 0);
        FontLoader.set(this, tvNoWallPosts, 0);
        FontLoader.set(this, etChatSubmitText, 0);
        FontLoader.set(this, tvNumEventGoers, 0);
        FontLoader.set(this, tvEventDescription, 0);
        FontLoader.set(this, switchEventNotifications, 0);
        FontLoader.set(this, R.id.btJoinEvent, 0);
    }

    /**
     * The first call builds the lists and loads the wall; later calls copy the new state into the
     * same PwalEvent, which the adapters keep.
     */
    private void showEvent(PwalEvent newEvent) {
        // On the first call the adapters are created around this very object, so later updates
        // must change it in place rather than replace it.
        if (event == null) {
            event = newEvent;
            participantsAdapter = new EventParticipantsAdapter(this, event);
            participantsAdapter.setIsJoined(event.is_participant());
            rwEventParticipants.setAdapter(participantsAdapter);
            partyWallAdapter = new PartyWallAdapter(this, getCurrentUser(this), event);
            rvPartyWall.setAdapter(partyWallAdapter);
            // Participants start on the wall, everyone else on the details and the join button.
            pager.setCurrentItem(event.is_participant() ? 0 : 1);
            markTab(pager.getCurrentItem());
            addJob(EventDetailsJob.WALL, false);
        } else if (newEvent != event) {
            event.setEvent(newEvent.getEvent());
            event.setIs_participant(newEvent.is_participant());
            event.setNotifications(newEvent.isNotifications());
            participantsAdapter.setIsJoined(event.is_participant());
            participantsAdapter.notifyDataSetChanged();
        }
        // Hides the loading view whichever branch ran, both for a passed event and for one loaded
        // by href.
        initialLoading.setVisibility(View.GONE);
        PwalEventData data = event.getEvent();
        EventMainPagerAdapter.bindEventLargePreview(data, vwEventHeader, true);
        mAppBarManager.setTitle(data.getName());
        tvEventDescription.setText(data.getDescription());
        showGoers(data.getAttendingCount());
        updateJoinedState();
    }

    private void updateJoinedState() {
        boolean joined = event.is_participant();
        btJoinEvent.setVisibility(joined ? View.GONE : View.VISIBLE);
        chatEntryParent.setVisibility(joined ? View.VISIBLE : View.GONE);
        switchEventNotifications.setVisibility(joined ? View.VISIBLE : View.GONE);
        // The flag has to be raised before setChecked, because the checked-change listener fires
        // synchronously inside that call.
        ignoreSwitchChange = true;
        switchEventNotifications.setChecked(event.isNotifications());
        ignoreSwitchChange = false;
    }

    private void showGoers(int count) {
        // Same wording as the event list rows.
        if (count == 0) {
            // Zero shows no text instead of a count; one uses its own string, and any larger
            // count, for example 5, is formatted into people_going_together.
            tvNumEventGoers.setText("");
        } else if (count == 1) {
            tvNumEventGoers.setText(R.string.one_person_going);
        } else {
            tvNumEventGoers.setText(String.format(getString(R.string.people_going_together), count));
        }
    }

    /**
     * Position 0 colours the wall tab and 1 the about tab; any other position would leave both
     * tabs grey.
     */
    private void markTab(int position) {
        int selected = getResources().getColor(R.color.pwal_blue);
        int normal = getResources().getColor(R.color.middle_grey);
        tvEventWallTab.setTextColor(position == 0 ? selected : normal);
        tvEventAboutTab.setTextColor(position == 1 ? selected : normal);
    }

    private void joinEvent() {
        // The guard stops a join before the event is known or when the user has already joined, so
        // a join requested on open after loading cannot send a duplicate.
        if (event != null && !event.is_participant()) {
            // The button stays disabled until the EventJoinedResponse handler enables it again,
            // which blocks repeated taps while the request runs.
            btJoinEvent.setEnabled(false);
            addJob(EventDetailsJob.JOIN, false);
        }
    }

    /**
     * Called by the participants list after the user confirms leaving.
     */
    public void leaveEvent() {
        // Does nothing when the user is not a participant, so a repeated confirmation does not
        // queue a second leave.
        if (event != null && event.is_participant()) {
            addJob(EventDetailsJob.LEAVE, false);
        }
    }

    private void postWallMessage() {
        // Input made only of whitespace trims to empty and is ignored.
        String text = etChatSubmitText.getText().toString().trim();
        if (!TextUtils.isEmpty(text) && event != null) {
            MyApplicationContext.jobManager.addJobInBackground(new AddPartyWallMessageJob(event, text));
            // The field is cleared and the keyboard hidden as soon as the job is queued; success
            // or failure arrives later as a PartyWallMessagedPostedEvent.
            etChatSubmitText.setText("");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etChatSubmitText.getWindowToken(), 0);
        }
    }

    private void addJob(int call, boolean enabled) {
        // Data is null only before any event is shown, which only the details load can hit; join,
        // leave and the notification change each require a non-null event first.
        PwalEventData data = event != null ? event.getEvent() : null;
        MyApplicationContext.jobManager.addJobInBackground(new EventDetailsJob(call, eventID, data, enabled));
    }

    /**
     * Because eventID is non-null here, a null id from a reply simply compares as a different
     * event.
     */
    private boolean isThisEvent(String otherEventID) {
        return eventID.equals(otherEventID);
    }

    private boolean isThisEvent(PwalEvent otherEvent) {
        return otherEvent != null && otherEvent.getEvent() != null && isThisEvent(otherEvent.getEvent().get_id());
    }

    /**
     * A null event means the load failed. Without anything shown yet the screen closes; with an
     * event shown its participants still load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GotEventDetailsEvent gotEventDetailsEvent) {
        // When several instances of this screen are open, each one receives every reply, so each
        // reply is matched on its event id.
        PwalEvent newEvent = gotEventDetailsEvent.pwalEvent;
        // A failed load while an event is already shown falls through and still queues the
        // participants load.
        if (newEvent == null) {
            if (event == null) {
                Toast.makeText(this, R.string.event_details_not_found, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else if (isThisEvent(newEvent)) {
            showEvent(newEvent);
        } else {
            // Details for another event end here, without loading participants or joining.
            return;
        }
        // Participants are loaded only after details, so participantsAdapter exists by the time
        // their reply arrives, unless the details failed with nothing shown.
        addJob(EventDetailsJob.PARTICIPANTS, false);
        // The flag is cleared before joining, so a later details reply cannot trigger a second
        // join; waiting for details means joinEvent sees the server's participation state.
        if (joinOnOpen) {
            joinOnOpen = false;
            joinEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParticipantsResponse response) {
        // A null adapter means no event has been shown yet, and the reply is dropped.
        if (!isThisEvent(response.getEventID()) || participantsAdapter == null) {
            return;
        }
        // Null data is treated as an empty list, so the count below still updates.
        ArrayList<EventParticipant> participants = response.getData() != null ? response.getData() : new ArrayList<EventParticipant>();
        // The list centres its first entry and leaving removes the user from there, so the user's
        // own entry goes first.
        for (int i = 0; i < participants.size(); i++) {
            if (participants.get(i).isCurrentUser()) {
                participants.add(0, participants.remove(i));
                break;
            }
        }
        participantsAdapter.addUsers(participants);
        // The larger of the server count and the list length wins; a count of 3 with 5 entries
        // shows 5.
        event.getEvent().setAttendingCount(Math.max(response.getCount(), participants.size()));
        showGoers(event.getEvent().getAttendingCount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventWallResponse response) {
        // A null adapter means no event has been shown yet, and the reply is dropped.
        if (!isThisEvent(response.getEventID()) || partyWallAdapter == null) {
            return;
        }
        // Either a missing wrapper or missing inner data gives an empty list, which shows the
        // empty-wall text.
        ArrayList<EventWallPost> posts = response.getData() != null && response.getData().getData() != null
                ? response.getData().getData() : new ArrayList<EventWallPost>();
        // Oldest first, as in a chat; posts whose date does not parse go to the top.
        Collections.sort(posts, new Comparator<EventWallPost>() {
            @Override
            public int compare(EventWallPost lhs, EventWallPost rhs) {
                Date lhsDate = EventDataDateComparator.parseDate(lhs.getCreated());
                Date rhsDate = EventDataDateComparator.parseDate(rhs.getCreated());
                // Both dates missing compares as equal; only the left date missing returns -1 so
                // it sorts first; only the right date missing returns 1.
                if (lhsDate == null || rhsDate == null) {
                    return lhsDate == null ? (rhsDate == null ? 0 : -1) : 1;
                }
                return lhsDate.compareTo(rhsDate);
            }
        });
        // Each reply carries the whole wall, so the adapter is cleared and refilled rather than
        // appended to.
        partyWallAdapter.clear();
        for (EventWallPost post : posts) {
            partyWallAdapter.addNewChatMessage(post);
        }
        tvNoWallPosts.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        if (!posts.isEmpty()) {
            // The last index holds the newest post, for example position 9 of 10, so the view
            // lands on the latest message.
            rvPartyWall.scrollToPosition(posts.size() - 1);
        }
    }

    /**
     * Also posted for this screen's own posts and for event pushes; either way the wall is loaded
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PartyWallMessagedPostedEvent postedEvent) {
        if (!isThisEvent(postedEvent.event)) {
            return;
        }
        // On success the whole wall is fetched again, so the posted message appears in server
        // order rather than being inserted locally.
        if (postedEvent.success) {
            addJob(EventDetailsJob.WALL, false);
        } else {
            Toast.makeText(this, R.string.there_was_a_generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventJoinedResponse joinedResponse) {
        // Matched on the data object the job was given; a reply without it, or one arriving before
        // any event is shown, is ignored.
        if (joinedResponse.fbLocalEvent == null || !isThisEvent(joinedResponse.fbLocalEvent.get_id()) || event == null) {
            return;
        }
        // Enabled again for every reply for this event, failures included, so the user can retry.
        btJoinEvent.setEnabled(true);
        if (!joinedResponse.success) {
            Toast.makeText(this, R.string.there_was_a_generic_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Applied only when the state actually changes, so a repeated reply does not count the
        // user twice.
        if (event.is_participant() != joinedResponse.joined) {
            event.setIs_participant(joinedResponse.joined);
            PwalEventData data = event.getEvent();
            // Joining adds one and leaving removes one, with a floor of zero: 4 becomes 5 on
            // joining, and 0 stays 0 on leaving.
            data.setAttendingCount(Math.max(0, data.getAttendingCount() + (joinedResponse.joined ? 1 : -1)));
            showGoers(data.getAttendingCount());
            // The introduction prompt is requested only when joining and only if the screen was
            // opened with showIntro.
            participantsAdapter.setCurrentUserJoined(getCurrentUserAsParticipant(), joinedResponse.joined, joinedResponse.joined && showIntro);
            if (joinedResponse.joined) {
                // After joining the screen moves to the wall, where the chat entry now becomes
                // visible; leaving keeps the current page.
                pager.setCurrentItem(0);
            }
            updateJoinedState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventNotificationsChangedEvent changedEvent) {
        if (!isThisEvent(changedEvent.event) || event == null) {
            return;
        }
        // On success the value reported by the job is stored; the join path posts the server's
        // value, and the switch path posts the requested one.
        if (changedEvent.success) {
            event.setNotifications(changedEvent.event.isNotifications());
        } else {
            Toast.makeText(this, R.string.there_was_a_generic_error, Toast.LENGTH_SHORT).show();
        }
        updateJoinedState();
    }

    /**
     * The signed-in user, or one built from the stored id, name and picture when the app was
     * restarted on this screen.
     */
    private static User getCurrentUser(Context context) {
        // Static so the background job can call it with the application context, not only this
        // activity.
        User user = ((MyApplicationContext) context.getApplicationContext()).getUserInteraction().getCurUser();
        if (user == null) {
            user = new User(LogicUtil.getUserProfilePicUrlFromSharedPreferences(context),
                    LogicUtil.getUserNameFromSharedPreferences(context),
                    LogicUtil.getUserIdFromSharedPreferences(context));
        }
        return user;
    }

    /**
     * The user's own participant entry, in the server's form, for the list's join and leave.
     */
    private EventParticipant getCurrentUserAsParticipant() {
        // The JSON is parsed with the same Gson the server replies use, so the participant's
        // fields map exactly as they would in a real reply.
        User user = getCurrentUser(this);
        JSONObject jo = new JSONObject();
        try {
            jo.put("user_id", user.getId());
            jo.put("name", user.getName());
            jo.put("picture", user.getPicture());
            jo.put("is_current_user", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return PWALServerApi.getGson().fromJson(jo.toString(), EventParticipant.class);
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // The check covers the early finish in onCreate, where registration never happened.
        if (MyApplicationContext.eventBus.isRegistered(this)) {
            MyApplicationContext.eventBus.unregister(this);
        }
        // Only the loads are cancelled; a join, leave or notification change still reaches the
        // server.
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, EventDetailsJob.TAG);
        super.onDestroy();
    }

    /**
     * One server call for an event, posting its result: the event (GotEventDetailsEvent, null on
     * failure), its participants or wall (tagged with the event id), or the outcome of a join,
     * leave (EventJoinedResponse) or notification change (EventNotificationsChangedEvent).
     */
    static class EventDetailsJob extends BaseJob {
        /**
         * Put only on the load jobs, and it is the tag onDestroy cancels.
         */
        static final String TAG = "EventDetailsJob";
        /**
         * The order matters: the constructor tags every code up to WALL, so any new load code must
         * stay below JOIN.
         */
        static final int DETAILS = 0;
        static final int PARTICIPANTS = 1;
        static final int WALL = 2;
        static final int JOIN = 3;
        static final int LEAVE = 4;
        static final int NOTIFICATIONS = 5;

        private int call;
        private String eventID;
        /**
         * Null for a details load when nothing is shown yet; only join, leave and notification
         * results use it, as the identity of the event they report.
         */
        private PwalEventData eventData;
        /**
         * Read only by the notifications call, as the requested on or off state.
         */
        private boolean enabled;

        EventDetailsJob(int call, String eventID, PwalEventData eventData, boolean enabled) {
            // Loads carry the tag and can be cancelled; join, leave and notification jobs have no
            // tag. Every job waits for a network connection before it runs.
            super(call <= WALL ? new Params(Priority.HIGH).requireNetwork().addTags(TAG) : new Params(Priority.HIGH).requireNetwork());
            this.call = call;
            this.eventID = eventID;
            this.eventData = eventData;
            this.enabled = enabled;
        }

        @Override
        public void onAdded() {
        }

        @Override
        public void onRun() throws Throwable {
            Context context = getApplicationContext();
            Gson gson = PWALServerApi.getGson();
            JSONObject object;
            switch (call) {
                case DETAILS:
                    object = PWALServerApi.getSingleEvent(context, eventID);
                    PwalEvent pwalEvent = null;
                    // A reply without an "event" object counts as a failure and posts null, which
                    // the screen turns into closing or keeping what it already shows.
                    if (object != null && object.optJSONObject("event") != null) {
                        pwalEvent = gson.fromJson(object.toString(), PwalEvent.class);
                        // Fills in a missing id so that isThisEvent on the screen can match this
                        // reply.
                        if (TextUtils.isEmpty(pwalEvent.getEvent().get_id())) {
                            pwalEvent.getEvent().set_id(eventID);
                        }
                    }
                    MyApplicationContext.eventBus.post(new GotEventDetailsEvent(pwalEvent));
                    break;
                case PARTICIPANTS:
                    object = PWALServerApi.getEventParticipants(context, eventID);
                    if (object != null) {
                        EventParticipantsResponse participants = gson.fromJson(object.toString(), EventParticipantsResponse.class);
                        // The id is attached because the participants reply has no field the
                        // screen could match against otherwise.
                        participants.setEventID(eventID);
                        MyApplicationContext.eventBus.post(participants);
                    }
                    break;
                case WALL:
                    object = PWALServerApi.getEventWall(context, eventID);
                    // A null reply for participants or the wall posts nothing, so the screen keeps
                    // its previous list.
                    if (object != null) {
                        EventWallResponse wall = gson.fromJson(object.toString(), EventWallResponse.class);
                        // An empty child stands in for a missing one, so the subscriber always
                        // gets a data wrapper.
                        if (wall.getData() == null) {
                            wall.setData(new EventWallResponseChild());
                        }
                        wall.setEventID(eventID);
                        MyApplicationContext.eventBus.post(wall);
                    }
                    break;
                case JOIN:
                case LEAVE:
                    object = call == JOIN ? PWALServerApi.joinEvent(context, eventID, getCurrentUser(context))
                            : PWALServerApi.leaveEvent(context, eventID);
                    // The joined flag follows the call code, not the server reply, so a successful
                    // leave reports joined as false; the success flag reflects the server result.
                    MyApplicationContext.eventBus.post(new EventJoinedResponse(eventData, isSuccess(object), call == JOIN));
                    if (call == JOIN && isSuccess(object) && object.optJSONObject("event") != null) {
                        // The join reply holds the new participant's notifications on the server.
                        PwalEvent joined = new PwalEvent();
                        joined.setEvent(eventData);
                        // getJSONObject cannot throw here because optJSONObject was checked just
                        // above; optBoolean reads a missing key as false.
                        joined.setNotifications(object.getJSONObject("event").optBoolean("notifications"));
                        MyApplicationContext.eventBus.post(new EventNotificationsChangedEvent(joined, true));
                    }
                    break;
                case NOTIFICATIONS:
                    object = PWALServerApi.setEventNotifications(context, eventID, enabled);
                    PwalEvent changed = new PwalEvent();
                    changed.setEvent(eventData);
                    changed.setNotifications(enabled);
                    // The requested value is always sent together with the outcome, and the
                    // subscriber applies it only when success is true.
                    MyApplicationContext.eventBus.post(new EventNotificationsChangedEvent(changed, isSuccess(object)));
                    break;
            }
        }

        /**
         * A missing reply or any reply that has an "error" key counts as a failure, whatever else
         * it holds.
         */
        private static boolean isSuccess(JSONObject object) {
            return object != null && !object.has("error");
        }

        @Override
        protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

        }

        @Override
        protected int getRetryLimit() {
            // Each job runs once; if onRun throws, onCancel is empty, so nothing is posted to the
            // bus.
            return 0;
        }
    }
}
