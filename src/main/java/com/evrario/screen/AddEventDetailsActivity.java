/*
 * Final step of importing a Facebook event: it shows a preview of the event, takes an optional
 * message, and submits the event to the server through ImportEventJob. It can also post that
 * message to the event's Facebook feed, asking for the publish_actions permission when the share
 * switch is turned on. The event arrives as a Serializable extra, and the job's result comes back
 * as an ImportEventEvent on the event bus. On success the activity returns RESULT_OK to its caller
 * and opens the imported event's details.
 */
package com.evrario.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.birbit.android.jobqueue.TagConstraint;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.evrario.R;
import com.evrario.adapters.EventMainPagerAdapter;
import com.evrario.events.ImportEventEvent;
import com.evrario.jobs.events.ImportEventJob;
import com.evrario.model.PwalEventData;
import com.evrario.util.AppBarManager;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventDetailsActivity extends TrackingActivity {
    /**
     * Request code used by open; AddEventActivity compares against it to close itself once this
     * screen succeeds.
     */
    public static final int ADD_EVENT_DETAILS = 3;
    public static final String KEY_EVENT = "pwal_event";

    private static final String TAG = "AddEventDetailsActivity";
    private MaterialDialog materialDialog;

    private EditText etEventDesc;
    private View vwShareEventOnFBParent;
    private SwitchCompat switchShareOnFacebook;
    private View btAddEvent;
    private ImageView ivFBLogoMini;
    private ImageView ivEventImageThumbBig;

    private PwalEventData eventToAdd;

    /**
     * Passes the event as a Serializable extra under KEY_EVENT and starts this screen for result,
     * so the caller learns whether the import succeeded.
     */
    public static void open(Activity activity, PwalEventData eventToAdd) {
        Intent i = new Intent(activity, AddEventDetailsActivity.class);
        i.putExtra(KEY_EVENT, eventToAdd);
        activity.startActivityForResult(i, ADD_EVENT_DETAILS);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event_details_act);

        // Read before setUpViews, which binds the preview and the hint from this event.
        eventToAdd = (PwalEventData) getIntent().getExtras().getSerializable(KEY_EVENT);

        View appBar = findViewById(R.id.appBar);
        AppBarManager mAppBarManager = new AppBarManager(appBar);
        mAppBarManager.setTitle(R.string.add_event);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddEventDetailsActivity.this.onBackPressed();
            }
        });

        setUpViews();

        MyApplicationContext.eventBus.register(this);
    }

    private void setUpViews() {
        View eventPagerPage = findViewById(R.id.eventPagerPage);
        ivEventImageThumbBig = (ImageView) eventPagerPage.findViewById(R.id.ivEventImageThumbBig);
        EventMainPagerAdapter.bindEventLargePreview(eventToAdd, eventPagerPage, true);

        //request facebook photo
        requestFacebookEventPic();

        etEventDesc = (EditText) findViewById(R.id.etEventDesc);
        vwShareEventOnFBParent = findViewById(R.id.vwShareEventOnFBParent);
        switchShareOnFacebook = (SwitchCompat) findViewById(R.id.switchShareOnFacebook);
        btAddEvent = findViewById(R.id.btAddEvent);
        ivFBLogoMini = (ImageView) findViewById(R.id.ivFBLogoMini);

        ImageView ivSharingInfoBox = (ImageView) findViewById(R.id.ivSharingInfoBox);

        // Only turning the switch on triggers the permission check. If permission is refused after
        // a login, the switch is set back off; turning it off needs no action.
        switchShareOnFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setShareToFacebook();
                }
            }
        });

        btAddEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message is replaced by the same "join me" text shown as the hint, so
                // what the user sees as the hint is exactly what is sent.
                String textToSend = etEventDesc.getText().toString();
                if (TextUtils.isEmpty(textToSend)) {
                    textToSend = String.format(getString(R.string.join_me_at_event), eventToAdd.getName());
                }
                // The Facebook post is started before the server job is queued, and the two do not
                // wait for each other. The share flag is also passed to the job.
                if (switchShareOnFacebook.isChecked()) {
                    shareOnFB(textToSend);
                }
                submitEventToServer(textToSend);
            }
        });

        ivSharingInfoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(AddEventDetailsActivity.this)
                        .content(R.string.share_fb_explanation)
                        .cancelable(true)
                        .positiveText(R.string.ok)
                        .show();
            }
        });

        etEventDesc.setHint(String.format(getString(R.string.join_me_at_event), eventToAdd.getName()));
    }

    private void submitEventToServer(String textToSend) {
        // Non-cancelable progress dialog, dismissed by onEvent when ImportEventEvent arrives.
        materialDialog = new MaterialDialog.Builder(this)
                .content(R.string.adding_event)
                .progress(true, 0)
                .cancelable(false)
                .show();
        MyApplicationContext.jobManager.addJobInBackground(new ImportEventJob(eventToAdd, textToSend, switchShareOnFacebook.isChecked()));
    }

    private void setShareToFacebook() {
        if (didAllowPublicPermission()) {
            setSharingOn();
        } else {
            requestFacebookSharePermission();
        }
    }

    private void requestFacebookSharePermission() {
        // The callback is registered just before the request so the publish permission result
        // returns to this screen.
        LoginManager.getInstance().registerCallback(getCallbackManager(), result);
        LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
    }

    private void setSharingOn() {
    }

    private void setSharingOff() {
        switchShareOnFacebook.setChecked(false);
    }

    /**
     * As with the read permission, a successful login is checked again against the token's
     * permissions, because publish_actions may still have been declined.
     */
    final FacebookCallback<LoginResult> result = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            if (didAllowPublicPermission()) {
                Log.i(TAG, "POST PERMISSION GRANTED");
                setSharingOn();
            } else {
                setSharingOff();
                Toast.makeText(AddEventDetailsActivity.this, R.string.you_need_to_grant_fb_share, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "onCancel login");
            Toast.makeText(AddEventDetailsActivity.this, R.string.you_need_to_grant_fb_share, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(FacebookException e) {
            e.printStackTrace();
        }
    };

    private boolean didAllowPublicPermission() {
        return AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions");
    }

    @Override
    protected void onDestroy() {
        MyApplicationContext.eventBus.unregister(this);
        // Cancels jobs tagged "ImportEventJob" together with the bus unregistration, so no import
        // result is delivered after the screen is destroyed.
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "ImportEventJob");
        super.onDestroy();
    }

    /**
     * Loads the event's full picture into the large preview image, scaled to fit and
     * center-cropped.
     */
    private void requestFacebookEventPic() {
        Picasso.with(this).load(eventToAdd.getFullPicture()).fit().centerCrop().into(ivEventImageThumbBig, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return true;
    }

    /**
     * Posts the message to the "<event id>/feed" Graph edge with a link, picture, title and a
     * description built from the event name. It records an analytics event with the event name and
     * id before the request is sent.
     */
    private void shareOnFB(String textToSend) {
        Bundle parameters = new Bundle();
        parameters.putString("message", textToSend);
        parameters.putString("link", "http://www.eventsite.example?utm_source=facebook&utm_medium=events");
        parameters.putString("picture", "http://eventsite.example/static/images/pablo.png");
        parameters.putString("title", eventToAdd.getName());
        parameters.putString("description", String.format(getString(R.string.fb_event_share_message), eventToAdd.getName()));

        try {
            JSONObject props = new JSONObject();
            props.put("Event name", eventToAdd.getName());
            props.put("Event ID", eventToAdd.getId());
            LogicUtil.sendMixpanelEvent(this, "DidPostFBEventWall", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(), //access token
                eventToAdd.getId() + "/feed", //graph object id
                parameters, //parameters Bundle
                HttpMethod.POST, //HTTP method
                new GraphRequest.Callback() { //Callback
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Gson gson = new Gson();
                    }
                });
        request.executeAsync();
    }

    /**
     * On success, RESULT_OK is set before finish so AddEventActivity also closes, then the
     * server's copy of the event is opened. On failure the dialog is dismissed and only a log line
     * is written, leaving the user on this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ImportEventEvent importEventEvent) {
        Log.i(TAG, "onEvent ImportEventEvent");
        materialDialog.dismiss();
        if (importEventEvent.success) {
            setResult(RESULT_OK);
            finish();
            EventDetailsActivity.open(this, importEventEvent.serverEvent, true);
        } else {
            Log.e(TAG, "THERE WAS AN ERROR SUBMITTING EVENT");
        }
    }
}
