/*
 * Shows a one-to-one chat with another user. Message history is fetched by background jobs, and
 * results and send confirmations come back as event bus events, which are drawn into a
 * RecyclerView through ChatAdapter. A send first adds an unconfirmed message to the list, then
 * queues a post job, and the confirmation event later matches it by a temporary id. While the
 * screen is resumed, pushed messages arrive as a local broadcast and are appended.
 * lastConfirmedChatMessageID keeps the newest server id so that a resume can fetch only newer
 * messages. Sending is gated: with no bio and no existing messages, a catcher view and a profile
 * prompt stand in the way, and a blocked or deleted user gets a notice instead of a profile link.
 */
package com.evrario.appview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.R;
import com.evrario.adapters.ChatAdapter;
import com.evrario.events.ChatMessageConfirmedEvent;
import com.evrario.events.ChatMessagesEvent;
import com.evrario.jobs.GetChatMessagesJob;
import com.evrario.jobs.PostChatMessageJob;
import com.evrario.jobs.SetUnreadChatMessagesJob;
import com.evrario.model.Conversation;
import com.evrario.model.User;
import com.evrario.model.Venue;
import com.evrario.model.db.Message;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.MyProfileActivity;
import com.evrario.screen.PickShareLocationAct;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.AppBarManager;
import com.evrario.util.EmojiHelper;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatScreen extends AppScreen {

    private View chatEntryParent;
    /**
     * True while the send button is visible, so toggleSubmitButton changes the layout only when
     * the text moves between empty and non-empty.
     */
    private boolean isSubmitButton = false;
    private RecyclerView rvChat;
    private TextView tvNoChatYet;
    private View chatSayHiParent;
    private ChatAdapter chatAdapter;
    private EditText etChatSubmitText;
    private ImageView btSubmitChat, btShareLocation;
    /**
     * Server id of the newest message known to come from the server. It is passed as lastID to
     * fetch only newer messages, and it stays null until a non-empty load or a push sets it.
     */
    private String lastConfirmedChatMessageID = null;

    private BroadcastReceiver mPushMessageReceiver;
    private IntentFilter intentFilter;
    /**
     * Set only when a pushed message for this conversation is shown; it makes
     * sendUnreadChatConfirmation queue a read-marking job.
     */
    private boolean needsToUpdateReadChatMessages = false;
    private User currentUser;
    private Bundle savedInstanceState;
    /**
     * The text box's own layout params, changed in place; their right margin makes room for the
     * send button.
     */
    private ViewGroup.MarginLayoutParams chatBoxParams;
    private int chatBoxSideMargin;
    /**
     * Right margin used while the send button shows. For example, an 8px side margin and a 40px
     * button give 48px.
     */
    private int chatButtonWidth;
    private boolean openedFromProfile;
    private View vwZeroChatCatch;
    /**
     * userHasBio and alreadyHasMessages are the two inputs of canSendChatMessage.
     */
    private boolean userHasBio = false;
    private boolean alreadyHasMessages = false;
    private View vwEditProfile;
    private TextView tvBlockedDisplay;
    /**
     * False until the first ChatMessagesEvent is handled; every send path checks it because
     * chatAdapter is only created by that first result.
     */
    private boolean loaded = false;
    /**
     * Stacks from the end so the list opens at its newest message.
     */
    private LinearLayoutManager llm;
    /**
     * Signed-in user from the application context; it may be null, and then no block check runs.
     */
    private User userMe;

    public ChatScreen(final AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent, Bundle savedInstanceState, User currentUser, boolean openedFromProfile) {
        super(act, mAppBarManager, parent, savedInstanceState);

        setView(R.layout.chat_appsreen);
        this.currentUser = currentUser;
        this.savedInstanceState = savedInstanceState;
        this.openedFromProfile = openedFromProfile;

        rvChat = (RecyclerView) view.findViewById(R.id.rvChat);
        chatEntryParent = view.findViewById(R.id.chatEntryParent);
        etChatSubmitText = (EditText) view.findViewById(R.id.etChatSubmitText);
        tvNoChatYet = (TextView) view.findViewById(R.id.tvNoChatYet);
        chatSayHiParent = view.findViewById(R.id.chatSayHiParent);
        btSubmitChat = (ImageView) view.findViewById(R.id.btSubmitChat);
        btShareLocation = (ImageView) view.findViewById(R.id.btShareLocation);
        vwZeroChatCatch = view.findViewById(R.id.vwZeroChatCatch);
        vwEditProfile = view.findViewById(R.id.vwEditProfile);
        tvBlockedDisplay = (TextView) view.findViewById(R.id.tvBlockedDisplay);
        chatBoxSideMargin = act.getResources().getDimensionPixelSize(R.dimen.chat_box_side_margin);
        chatButtonWidth = chatBoxSideMargin + act.getResources().getDimensionPixelSize(R.dimen.chat_button_width);

        chatBoxParams = (ViewGroup.MarginLayoutParams) etChatSubmitText.getLayoutParams();

        // Block checks run in order and each overwrites the notice text. If the user is both
        // blocked and blocked by, the notice reads as unavailable, and a deleted user's name
        // overrides both.
        userMe = ((MyApplicationContext)act.getApplication()).getUserInteraction().getCurUser();
        blocked = false;
        blockedBy = false;
        if (userMe != null && userMe.getBlockedUsers() != null) {
            if (userMe.getBlockedUsers().contains(currentUser.getId())) {
                blocked = true;
                tvBlockedDisplay.setText(R.string.you_have_blocked_this_person);
                tvBlockedDisplay.setVisibility(View.VISIBLE);
            }
            if (userMe.getBlockedBy().contains(currentUser.getId())) {
                blockedBy = true;
                tvBlockedDisplay.setText(R.string.this_person_is_unavailable);
                tvBlockedDisplay.setVisibility(View.VISIBLE);
            }
        }
        // A deleted account is recognised by its display name, case-insensitively, and is treated
        // as blocked.
        if (currentUser.getName().equalsIgnoreCase("Deleted User")) {
            blocked = true;
            tvBlockedDisplay.setText(R.string.this_profile_was_deleted);
            tvBlockedDisplay.setVisibility(View.VISIBLE);
        }

        // Every edit re-evaluates whether the send button should show.
        etChatSubmitText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                toggleSubmitButton(etChatSubmitText.length());
            }
        });
        toggleSubmitButton(0);

        // Keyboard send path.
        etChatSubmitText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When sending is not allowed (no bio and no conversation yet) the send action is
                // consumed and the prompt is shown instead. Other actions return false so the
                // editor handles them.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!canSendChatMessage()) {
                        showCompleteBioPopUp();
                        return true;
                    }
                    String message = etChatSubmitText.getText().toString();
                    if (!TextUtils.isEmpty(message) && loaded) {
                        submitText(message, true, null);
                        return true;
                    }
                }
                return false;
            }
        });

        // The button path checks only loaded; submitText itself drops blank text.
        btSubmitChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded) {
                    submitText(etChatSubmitText.getText().toString(), true, null);
                }
            }
        });

        btShareLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShareLocationDialog();
            }
        });

        // Registered before the first load is queued, so a fast reply is not posted to no one.
        MyApplicationContext.eventBus.register(this);

        // Cancels any pending fetch jobs, then queues a fresh full load from their cancel
        // callback.
        loadChatMessages();

        // Only builds the receiver; onResume registers it and onPause unregisters it.
        bindGCMListener();

        FontLoader.set(act, etChatSubmitText, 0);

        // Created here, but attached to rvChat only when the first full result arrives in
        // showChatMessages.
        llm = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
        llm.setStackFromEnd(true);
        // A request for more data queues a fetch of an older page, using the helper's stored next
        // page key and no lastID.
        progressScrollHelper = new PeopleScreen.ProgressScrollHelper(llm, new PeopleScreen.ProgressScrollHelper.OnRequestMoreDataListener() {
            @Override
            public void onRequestMoreData(String nextRel) {
                loadChatMessages(null, progressScrollHelper.getNextRel());
            }
        }, true);
    }

    @Override
    public void onAdded() {
        super.onAdded();

        mAppBarManager.showAvatar(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Before the profile opens, a read confirmation is queued
                                        // and the keyboard hidden. The cast requires the host to
                                        // be a UserScreenActivity.
                                        if (!blocked && !blockedBy) {
                                            sendUnreadChatConfirmation();
                                            hideKeyboard();
                                            UserScreenActivity userAct = (UserScreenActivity) act;
                                            userAct.openProfile();
                                        } else {
                                            showDeletedUserPopUp();
                                        }
                                    }
                                },
                !blocked && !blockedBy ? currentUser.getPicture() : null);


        mAppBarManager.setTitle(currentUser.getNameVerified());
        updateOnlineStatus();

        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.onBackPressed();
            }
        });
    }

    private void showDeletedUserPopUp() {
        new MaterialDialog.Builder(act)
                .title(R.string.deleted_user)
                .content(R.string.this_profile_isnt_available)
                .positiveText(R.string.ok)
                .build()
                .show();
    }

    /**
     * Back is consumed only to close the bio prompt; returning false lets the host handle it.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        if (vwEditProfile.getVisibility() == View.VISIBLE) {
            hideCompleteBioPopUp();
            handled = true;
        }
        return handled;
    }

    /**
     * Queues the read-marking job for the other user's href only after a pushed message has been
     * shown here.
     */
    private void sendUnreadChatConfirmation() {
        if (needsToUpdateReadChatMessages) {
            MyApplicationContext.jobManager.addJobInBackground(new SetUnreadChatMessagesJob(currentUser.getHref()));
        }
    }

    /**
     * Request code that identifies the picker's result in onActivityResult.
     */
    private static final int REQUEST_PICKED_LOCATION = 27;
    private void openShareLocationDialog() {
        if (loaded) {
            Intent i = new Intent(act, PickShareLocationAct.class);
            act.startActivityForResult(i, REQUEST_PICKED_LOCATION);
        }
    }

    /**
     * A picked location takes precedence over a venue. An OK result with neither extra returns
     * false, and other request codes go to the superclass.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled;
        if (requestCode == REQUEST_PICKED_LOCATION && resultCode == Activity.RESULT_OK) {
            handled = true;
            if (data.getExtras().containsKey("selected_location")) {
                Location pickedLocation = (Location) data.getExtras().getParcelable("selected_location");
                shareLocation(pickedLocation);
            } else if (data.getExtras().containsKey("selected_venue")) {
                Venue pickedVenue = (Venue) data.getExtras().getSerializable("selected_venue");
                shareVenue(pickedVenue);

            } else {
                handled = false;
            }
        } else {
            handled = super.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /**
     * Example: typing the first character (length 1, button hidden) shows the button and widens
     * the right margin to chatButtonWidth. Deleting back to 0 hides it again. INVISIBLE keeps the
     * button's space, and requestLayout is needed because the params were changed in place.
     */
    private void toggleSubmitButton(int length) {
        if (length == 0 && isSubmitButton) {
            isSubmitButton = false;
            btSubmitChat.setVisibility(View.INVISIBLE);
            chatBoxParams.rightMargin = chatBoxSideMargin;
            etChatSubmitText.requestLayout();

        }
        else if (length > 0 && !isSubmitButton) {
            isSubmitButton = true;
            btSubmitChat.setVisibility(View.VISIBLE);
            chatBoxParams.rightMargin = chatButtonWidth;
            etChatSubmitText.requestLayout();
        }
    }


    /**
     * Listens for local "PUSH_RECEIVED" broadcasts that carry a Message under the "message" extra.
     */
    private void bindGCMListener() {
        intentFilter = new IntentFilter("PUSH_RECEIVED");
        mPushMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle receivedBundle = intent.getExtras();
                if (receivedBundle != null) {
                    Message receivedMessage = (Message) receivedBundle.get("message");
                    if (receivedMessage != null) Log.i(getClass().getSimpleName(), "on received message id " + receivedMessage.getOtherPersonId() + " : " + receivedMessage.getBody());
                    // Only pushes for this conversation are shown (a tip push has no person), and
                    // only after the first load has created the adapter. Setting the flag makes leaving the screen send a
                    // read confirmation.
                    if (receivedMessage != null && currentUser.getHref().equals(receivedMessage.getOtherPersonId()) && chatAdapter != null) {
                        needsToUpdateReadChatMessages = true;
                        chatAdapter.addNewChatMessageFromGCM(receivedMessage);
                        scrollToBottom();
                        // Walks back from the end to the newest message that is not unconfirmed
                        // and records its server id. Local sends still awaiting confirmation are
                        // skipped, and return leaves onReceive.
                        ArrayList<Message> chats = chatAdapter.getChats();
                        for (int i = chats.size() - 1 ; i > -1 ; i --) {
                            if (!chats.get(i).isUnConfirmed()) {
                                lastConfirmedChatMessageID = chats.get(i).getServerID();
                                return;

                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * When idle, it scrolls smoothly to the last item. If the list is being dragged or flung, it
     * stops that scroll first and jumps straight to the end. This requires chatAdapter to exist.
     */
    private void scrollToBottom() {
        if (rvChat.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            rvChat.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
        } else {
            rvChat.stopScroll();
            rvChat.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Registers the receiver and binds this screen as the open chat; onPause undoes both. Messages
     * that arrived while paused are fetched here through lastConfirmedChatMessageID. The bio
     * length is re-read, so returning from the profile editor with a bio closes the prompt and
     * removes the catcher.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            LocalBroadcastManager.getInstance(act).registerReceiver(mPushMessageReceiver, intentFilter);
        } catch (IllegalArgumentException e ) {
            e.printStackTrace();
        }
        ((MyApplicationContext)act.getApplication()).bindChatScreenOpen(ChatScreen.this);
        if (lastConfirmedChatMessageID != null) {
            loadLatestChatMessages();
        }
        setHasUserBio();
        if (canSendChatMessage()) {
            hideCompleteBioPopUp();
        }
        updateChatViewCatcher();
    }

    private void setHasUserBio() {
        // A bio counts only if its locally stored length is above zero.
        userHasBio = LogicUtil.getBioLengthLocal(act) > 0;
    }

    /**
     * While paused, pushes are not added to the list; the next onResume fetch covers them.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(act).unregisterReceiver(mPushMessageReceiver);
        } catch (IllegalArgumentException e ) {
            e.printStackTrace();
        }
        ((MyApplicationContext)act.getApplication()).bindChatScreenOpen(null);
    }

/**
 * The body is the venue id, the escaped name, then the two location values. For example, "Cafe,
 * Bar" becomes Cafe\, Bar, giving id,Cafe\, Bar,52.5,13.4. Analytics failures are caught so the
 * message is still sent, with type "venue".
 */
private void shareVenue(Venue pickedVenue) {
    if (pickedVenue != null) {
        // The body is comma-separated, so commas inside the venue name are escaped
        String body = pickedVenue.getId() + "," + pickedVenue.getName().replaceAll(",", "\\\\,") + "," + pickedVenue.getLocation()[0] + "," + pickedVenue.getLocation()[1];

        try {
            JSONObject props = new JSONObject();
            props.put("Venue Id", pickedVenue.getId());
            props.put("Venue Name", pickedVenue.getName());
            props.put("Target User Id", currentUser.getId());
            props.put("Target User Name", currentUser.getName());
            LogicUtil.sendMixpanelEvent(act, "DidShareLocation", props);
            LogicUtil.incrementMixpanelProperty(act, "Shared locations");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        submitText(body, false, "venue");
    }
}

    /**
     * Sends "lat,lng", for example 52.52,13.405, with type "location". A null location sends
     * nothing and only logs an error.
     */
    private void shareLocation(Location loc) {

        double lat;
        double lng;
        if (loc != null) {
            lat = loc.getLatitude();
            lng = loc.getLongitude();
        } else {
            lat = LogicUtil.getUserCurrentLatitude(act);
            lng = LogicUtil.getUserCurrentLongitude(act);
        }
        try {
            JSONObject props = new JSONObject();
            props.put("Target User Id", currentUser.getId());
            props.put("Target User Name", currentUser.getName());
            LogicUtil.sendMixpanelEvent(act, "DidShareLocation", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (loc != null) {
            submitText(lat + "," + lng, false, "location");
        } else {
            Log.e("shareLocation", "LOCATION IS NULL");
        }
    }

    /**
     * Text that is empty after trimming is ignored, but the untrimmed text is what gets sent.
     * Nothing happens before the first load.
     */
    private void submitText(String message, boolean clearChatBox, String msgType) {
        if (!TextUtils.isEmpty(message.trim())) {
            if (loaded) {
                // Two identical copies: the adapter shows one and the post job takes the other, so
                // each holds its own object.
                Message newSubmittedMessage = new Message();
                Message newSubmittedMessageLocal = new Message();

                newSubmittedMessage.setFrom("me");
                newSubmittedMessage.setSent_at(Conversation.FROM_DATE_FORMAT.format(new Date()));
                newSubmittedMessage.setUnConfirmed(true);
                newSubmittedMessage.setMessageType(msgType);
                newSubmittedMessage.setBody(message);

                newSubmittedMessageLocal.setFrom("me");
                newSubmittedMessageLocal.setSent_at(Conversation.FROM_DATE_FORMAT.format(new Date()));
                newSubmittedMessageLocal.setUnConfirmed(true);
                newSubmittedMessageLocal.setMessageType(msgType);
                newSubmittedMessageLocal.setBody(message);

                // The current time in milliseconds is the temporary id of both copies; the
                // confirmation event carries it back so the adapter can find the local copy.
                long newID = System.currentTimeMillis();
                newSubmittedMessage.setId(newID);
                newSubmittedMessageLocal.setId(newID);

                if (clearChatBox) {
                    etChatSubmitText.getText().clear();
                }

                // On the first message of an empty conversation, the say-hi prompt is hidden and
                // the list shown.
                if (chatAdapter.getItemCount() == 0) {
                    showChatMessages();
                }

                chatAdapter.addNewChatMessage(newSubmittedMessageLocal);

                rvChat.smoothScrollToPosition(chatAdapter.getItemCount() - 1);

                MyApplicationContext.jobManager.addJobInBackground(new PostChatMessageJob(newSubmittedMessage, newID, currentUser.getHref()));

                // Only plain text (no message type) is counted as a sent message for analytics;
                // location and venue shares are counted by their own methods.
                if (TextUtils.isEmpty(msgType)) {
                    try {
                        JSONObject props = new JSONObject();
                        props.put("Target User Id", currentUser.getId());
                        props.put("Target User Name", currentUser.getName());
                        props.put("Length", message.length());
                        props.put("Text", newSubmittedMessage.getBody());
                        LogicUtil.sendMixpanelEvent(act, "DidSendMessage", props);
                        LogicUtil.incrementMixpanelProperty(act, "Messages sent");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Results may arrive off the UI thread, so all view work is posted to it. Any result, even an
     * empty one, marks the screen loaded.
     */
    @Subscribe
    public void onEvent(final ChatMessagesEvent event) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showChatMessages(event.messages, event.isAdditiveNew, event.isAdditiveOld, event.nextRel);
                loaded = true;
                updateChatViewCatcher();
            }
        });
    }


    /**
     * The adapter swaps the unconfirmed local message for the confirmed one, matched by its
     * temporary id. Confirmations that arrive before the adapter exists are dropped.
     */
    @Subscribe
    public void onEvent(final ChatMessageConfirmedEvent event) {
        final Message message = event.message;
        final String serverID = event.serverID;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    chatAdapter.messageResponseFromServer(message, message.getId(), serverID);
                }
            }
        });
    }

    private void updateOnlineStatus() {
        mAppBarManager.setSubTitle(currentUser.isOnline() ? R.string.online : R.string.offline);
    }

    /**
     * Cancels every job tagged "GetChatMessagesJob" before queuing the full reload, so a stale
     * fetch does not also deliver a result.
     */
    private void loadChatMessages() {
        MyApplicationContext.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
            @Override
            public void onCancelled(CancelResult cancelResult) {
                loadChatMessages(null, null);
            }
        }, TagConstraint.ALL, "GetChatMessagesJob");
    }


    /**
     * lastID asks for messages newer than that server id, and nextRel asks for an older page. Both
     * null means a full first load.
     */
    private void loadChatMessages(String lastID, String nextRel) {
        MyApplicationContext.jobManager.addJobInBackground(new GetChatMessagesJob(currentUser.getHref(), lastID, nextRel));
    }

    private void loadLatestChatMessages() {
        loadChatMessages(lastConfirmedChatMessageID, null);
    }


    /**
     * Three cases. A newer batch is appended to the end. An older page is prepended and its next
     * page key stored. Any other result is a first load, which attaches the layout manager and
     * creates the adapter. A null list is treated as empty.
     */
    private void showChatMessages(ArrayList<Message> messages, boolean isAdditiveNew, boolean isAdditiveOld, String nextRel) {

        if (messages == null) {
            messages = new ArrayList<>();
        }
        if (!isAdditiveNew) {

            // Both full and older-page results replace the next page key; an empty key stops
            // further older-page loading.
            progressScrollHelper.setNextRel(nextRel);

            if (isAdditiveOld) {
                chatAdapter.addOldChatMessagesFromUpdate(messages);
                startListeningForScrollIfMore();
            } else {
                rvChat.setLayoutManager(llm);
                ((SimpleItemAnimator) rvChat.getItemAnimator()).setSupportsChangeAnimations(false);
                // The display width in pixels is handed to the adapter.
                Display display = act.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                chatAdapter = new ChatAdapter(messages, currentUser.getPicture(), act, width, savedInstanceState);
                mAppBarManager.setScrollToBottomClickListener(rvChat, chatAdapter);
                rvChat.setAdapter(chatAdapter);
                rvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        progressScrollHelper.onScrolledChat();
                    }
                });
                if (messages.size() > 0) {
                    chatEntryParent.setVisibility(View.VISIBLE);
                    showChatMessages();
                    alreadyHasMessages = true;
                    updateChatViewCatcher();

                    // The last element is taken as the newest message.
                    lastConfirmedChatMessageID = messages.get(messages.size() - 1).getServerID();
                } else {
                    // An empty conversation shows the entry box together with the say-hi prompt.
                    chatEntryParent.setVisibility(View.VISIBLE);
                    chatSayHiParent.setVisibility(View.VISIBLE);
                    tvNoChatYet.setText(EmojiHelper.insert(act, R.string.why_not_chat_with_them, " \uD83D\uDE36", " \uD83D\uDE00"));
                }
                startListeningForScrollIfMore();
            }
        } else {
            // An empty newer batch changes nothing. Otherwise each message goes to the adapter
            // along with the previous newest server id, and only then is that id moved to the
            // batch's last message.
            if (messages.size() > 0) {
                alreadyHasMessages = true;
                updateChatViewCatcher();
                for (int i = 0; i < messages.size(); i++) {
                    chatAdapter.addNewChatMessageFromUpdate(messages.get(i), lastConfirmedChatMessageID);
                }
                lastConfirmedChatMessageID = messages.get(messages.size() - 1).getServerID();
                scrollToBottom();
            }
        }
    }


    private void showChatMessages() {
        rvChat.setVisibility(View.VISIBLE);
        chatSayHiParent.setVisibility(View.GONE);
    }

    /**
     * Exposes the other user's href, the same key used for jobs and for matching pushes.
     */
    public String getOpenUserHref() {
        return currentUser.getHref();
    }


    @Override
    public boolean shouldDestroyOnRemoval() {
        // UserScreenActivity keeps this screen and shows it again; it is destroyed with the activity.
        return !(act instanceof UserScreenActivity);
    }

    /**
     * Unregisters from the bus and cancels pending fetches. A read confirmation is sent only if
     * the first load completed.
     */
    @Override
    public void onDestroy() {
        MyApplicationContext.eventBus.unregister(this);
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "GetChatMessagesJob");
        if (loaded) {
            sendUnreadChatConfirmation();
        }
        super.onDestroy();
    }

    /**
     * Uses the focused view's window token; if nothing has focus, this is a no-op.
     */
    private void hideKeyboard() {
        View view = act.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Holds the next page key and triggers older-page loads as the list scrolls; created in the
     * constructor.
     */
    private PeopleScreen.ProgressScrollHelper progressScrollHelper;

    /**
     * Turns on scroll-triggered loading only when an older page exists, that is, when the next
     * page key is non-empty.
     */
    private void startListeningForScrollIfMore() {
        if (!TextUtils.isEmpty(progressScrollHelper.getNextRel())) {
            progressScrollHelper.setListenForMoreOnScroll(true);
        }
    }

    /**
     * Reuses a shared popup layout: it hides the invite button and fills in blank-profile text
     * that names the other user. The close icon and the backdrop dismiss it. The edit button opens
     * the profile editor, and onResume hides the popup afterwards if a bio now exists. Does
     * nothing if the user already has a bio.
     */
    private void showCompleteBioPopUp() {
        if (!userHasBio) {
            ImageView ivSuperLocalBigBadge = (ImageView) vwEditProfile.findViewById(R.id.ivSuperLocalBigBadge);
            TextView tvSuperLocalExplanationHeader = (TextView) vwEditProfile.findViewById(R.id.tvSuperLocalExplanationHeader);
            TextView tvSuperLocalExplanation = (TextView) vwEditProfile.findViewById(R.id.tvSuperLocalExplanation);
            Button btEditProfileSuperLocalPopUp = (Button) vwEditProfile.findViewById(R.id.btEditProfileSuperLocalPopUp);
            View ivCloseSuperLocalPopUp = vwEditProfile.findViewById(R.id.ivCloseSuperLocalPopUp);
            vwEditProfile.findViewById(R.id.btInviteFriendsSuperLocalPopUp).setVisibility(View.GONE);

            ivSuperLocalBigBadge.setImageResource(R.drawable.ic_warning_triangle);
            tvSuperLocalExplanationHeader.setText(R.string.your_profile_is_blank);
            tvSuperLocalExplanation.setText(String.format(act.getString(R.string.edit_bio_to_chat), currentUser.getName()));
            btEditProfileSuperLocalPopUp.setText(R.string.edit_profile);
            ivCloseSuperLocalPopUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideCompleteBioPopUp();
                }
            });
            btEditProfileSuperLocalPopUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(act, MyProfileActivity.class);
                    act.startActivity(i);
                }
            });
            vwEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideCompleteBioPopUp();
                }
            });

            vwEditProfile.setVisibility(View.VISIBLE);
            LogicUtil.sendMixpanelEvent(act, "DidGetProfileAlert");
        }
    }

    /**
     * INVISIBLE rather than GONE; onBackPressed tests for VISIBLE.
     */
    private void hideCompleteBioPopUp() {
        vwEditProfile.setVisibility(View.INVISIBLE);
    }

    /**
     * While sending is not allowed, the catcher view takes taps and opens the bio prompt instead;
     * it is removed once sending is allowed.
     */
    private void updateChatViewCatcher() {
        if (canSendChatMessage()) {
            vwZeroChatCatch.setVisibility(View.GONE);
        } else {
            vwZeroChatCatch.setVisibility(View.VISIBLE);
            vwZeroChatCatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCompleteBioPopUp();
                }
            });
        }
    }

    /**
     * Example: a user without a bio opening an empty chat gets false, and the same user opening a
     * chat with history gets true.
     */
    private boolean canSendChatMessage() {
        return alreadyHasMessages || userHasBio;
    }

    /**
     * Both are reset in the constructor; blocked is also set for a deleted user.
     */
    private boolean blocked = false;
    private boolean blockedBy = false;
}
