/*
 * Blurs the calling screen and then opens a screen showing an event's name, cover image and a
 * horizontal list of participants, where the user can type a message. A non-empty message is
 * queued as an AddPartyWallMessageJob and the screen closes; the close icon and "maybe later" text
 * just finish. The screen should be started through open, because onCreate reads the event and
 * participants from the extras open sets and applies the blurred background that BlurBehind
 * captured.
 */
package com.evrario.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.evrario.R;
import com.evrario.adapters.EventParticipantsAdapter;
import com.evrario.jobs.events.AddPartyWallMessageJob;
import com.evrario.model.PwalEvent;
import com.evrario.model.responses.EventParticipant;
import com.evrario.util.FontLoader;
import com.evrario.util.MyApplicationContext;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PostFirstPartyWallMessageActivity extends TrackingActivity {
    private static final String TAG = "PostFirstPartyWallMessageActivity";
    private PwalEvent event = null;
    private ArrayList<EventParticipant> eventParticipants;
    private TextView tvEventName;
    private RecyclerView rwEventParticipants;
    private ImageView ivEventImageThumb;
    private EventParticipantsAdapter eventParticipantsAdapter;
    private EditText etShareText;
    private View ivSubmitMessage;
    private static final String KEY_EVENT = "pwal_event";
    private static final String KEY_EVENT_PARTS = "event_parts";

    /**
     * The blur runs asynchronously, and the activity starts only when it completes, with no
     * transition animation and with both objects passed as serializable extras.
     */
    public static void open(final Activity activity, final PwalEvent event, final ArrayList<EventParticipant> eventParticipants) {
        BlurBehind.getInstance().execute(activity, new OnBlurCompleteListener() {
            @Override
            public void onBlurComplete() {
                Intent intent = new Intent(activity, PostFirstPartyWallMessageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra(KEY_EVENT_PARTS, eventParticipants);
                intent.putExtra(KEY_EVENT, event);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends_event_act);
        // Applies the blur captured by open at alpha 80 as this window's background.
        BlurBehind.getInstance()
                .withAlpha(80)
                .setBackground(this);
        // getExtras is only non-null when the screen was started with extras, as open does.
        event = (PwalEvent) getIntent().getExtras().getSerializable(KEY_EVENT);
        // Unchecked cast of the ArrayList that open put under KEY_EVENT_PARTS.
        eventParticipants = (ArrayList<EventParticipant>) getIntent().getExtras().getSerializable(KEY_EVENT_PARTS);
        bindViews();
        fillOutDetails();
    }

    private void bindViews() {
        TextView tvMaybeLater = (TextView) findViewById(R.id.tvMaybeLater);
        ivEventImageThumb = (ImageView) findViewById(R.id.ivEventImageThumb);
        tvEventName = (TextView) findViewById(R.id.tvEventName);
        rwEventParticipants = (RecyclerView) findViewById(R.id.rwEventParticipants);
        tvMaybeLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ivCloseScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        etShareText = (EditText) findViewById(R.id.etShareText);
        ivSubmitMessage = findViewById(R.id.ivSubmitMessage);
        //fontLoader
        FontLoader.set(this, R.id.tvYouveJoinedParty, 2);
        FontLoader.set(this, tvMaybeLater, 0);
        FontLoader.set(this, tvEventName, 0);
        FontLoader.set(this, R.id.tvWith, 2);
        FontLoader.set(this, R.id.tvNowIntroduceYourself, 2);
        FontLoader.set(this, etShareText, 2);
    }

    /**
     * event thumb picasso
     */
    private void fillOutDetails() {
        // Uses the cover image scaled and cropped to fill the thumbnail, and falls back to the
        // gray drawable when the URL is null or empty.
        tvEventName.setText(event.getEvent().getName());
        if (!TextUtils.isEmpty(event.getEvent().getCoverUrl())) {
            Picasso.with(this).load(event.getEvent().getCoverUrl()).fit().centerCrop().into(ivEventImageThumb);
        } else {
            ivEventImageThumb.setImageResource(R.drawable.event_gray);
        }
        // list of users
        rwEventParticipants.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        eventParticipantsAdapter = new EventParticipantsAdapter(this, event);
        rwEventParticipants.setAdapter(eventParticipantsAdapter);
        eventParticipantsAdapter.addUsers(eventParticipants);
        // submit message
        ivSubmitMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitText();

            }
        });
        etShareText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitText();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Empty text does nothing and the screen stays open; whitespace-only text such as "  " passes
     * the check and is queued. The screen closes without waiting for the job.
     */
    private void submitText() {
        String text = etShareText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            MyApplicationContext.jobManager.addJobInBackground(new AddPartyWallMessageJob(event, text));
            finish();
        }
    }
}
