/*
 * Renders a party wall chat as a RecyclerView: each EventWallPost is classed as from the current
 * user or from someone else by comparing user ids, and that type picks the layout inflated in
 * onCreateViewHolder. Both types use FromThemHolder, whose parent classes supply the time label
 * and the text body, so onBindViewHolder can cast any holder to each level to set avatar, text and
 * a reformatted creation time. Posts arrive through addNewChatMessage or are wiped by clear, and
 * getPosts hands out the same list the adapter draws from. Clicking another user's avatar opens
 * that user's screen for the current event.
 */
package com.evrario.adapters;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.User;
import com.evrario.model.responses.EventParticipant;
import com.evrario.model.responses.EventWallPost;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.FontLoader;
import com.evrario.util.HTMLUtils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PartyWallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    public static final int TYPE_FROM_YOU = 0;
    public static final int TYPE_FROM_OTHER = 1;

    private ArrayList<EventWallPost> posts = new ArrayList<EventWallPost>();
    private User curUser;
    /**
     * Display pattern picked once in the constructor from the device's 12- or 24-hour setting.
     */
    private SimpleDateFormat outPutDateFormat;
    private int unconfirmedBodyColor;
    private int confirmedBodyColor;
    /**
     * Set to 75% of the display width in the constructor: a 1080-pixel-wide display gives 810.
     * Applied as the maximum width of every chat body.
     */
    private int maxTextSizeWidth;
    private Activity activity;
    private PwalEvent pwalEvent;

    public PartyWallAdapter(Activity activity, User curUser, PwalEvent pwalEvent) {
        this.curUser = curUser;
        this.activity = activity;
        this.pwalEvent = pwalEvent;
        // 12-hour devices get "hh:mm a", showing for example 09:05 PM; 24-hour devices get
        // "HH:mm", showing 21:05.
        if (!DateFormat.is24HourFormat(activity)) {
            outPutDateFormat = new SimpleDateFormat("EEE, MMM d, hh:mm a");
        } else {
            outPutDateFormat = new SimpleDateFormat("EEE, MMM d, HH:mm");
        }
        unconfirmedBodyColor = activity.getResources().getColor(R.color.white_50);
        confirmedBodyColor = activity.getResources().getColor(R.color.white);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int windowWidth = size.x;
        maxTextSizeWidth = (int)(windowWidth * 0.75);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        // For any other view type vh stays null; getItemViewType only yields the two constants
        // handled below.
        RecyclerView.ViewHolder vh = null;
        if (i == TYPE_FROM_YOU) {
            View vw = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.party_wall_message_from_you, viewGroup, false);
            vh = new FromThemHolder(vw);
        } else if (i == TYPE_FROM_OTHER) {
            View vw = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.party_wall_message_from_other, viewGroup, false);
            final FromThemHolder fromThemHolder = new FromThemHolder(vw);
            vh = fromThemHolder;
            // The listener reads the holder's eventWallPost at click time, so after recycling it
            // opens the author of the post currently bound, not the one bound when the holder was
            // created.
            fromThemHolder.ivPersonAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventParticipant eventParticipant = new EventParticipant();
                    eventParticipant.setUserId(fromThemHolder.eventWallPost.getUserId());
                    eventParticipant.setName(fromThemHolder.eventWallPost.getName());
                    UserScreenActivity.open(activity, eventParticipant, pwalEvent);
                }
            });
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder chatMessageHolder, int position) {
        EventWallPost chatMessage = posts.get(position);
        int itemType = getItemViewType(position);
        if (itemType == TYPE_FROM_YOU) {
            FromThemHolder fromYouHolder = (FromThemHolder)chatMessageHolder;
            loadAvatar(fromYouHolder.ivPersonAvatar, chatMessage.getPicture());
        } else if (itemType == TYPE_FROM_OTHER) {
            FromThemHolder fromThemHolder = (FromThemHolder)chatMessageHolder;
            // Only posts from others record the post on the holder, which is what the avatar click
            // listener reads.
            fromThemHolder.eventWallPost = chatMessage;
            loadAvatar(fromThemHolder.ivPersonAvatar, chatMessage.getPicture());
        }
        // Both current types satisfy this, and the cast works because FromThemHolder extends
        // TextMessageHolder.
        if (itemType == TYPE_FROM_YOU || itemType == TYPE_FROM_OTHER) {
            TextMessageHolder textHolder = (TextMessageHolder)chatMessageHolder;
            textHolder.tvChatBody.setText(chatMessage.getText());
        }
        try {
            BaseMessageHolder baseHolder = (BaseMessageHolder)chatMessageHolder;
            // Created is parsed with PwalEventData.DATE_FORMAT and reformatted for display. On a
            // ParseException the trace is printed and the label is cleared, so a recycled holder
            // does not show the previous post's time.
            baseHolder.tvChatTimeDisplay.setText(outPutDateFormat.format(PwalEventData.DATE_FORMAT.parse(chatMessage.getCreated())));
        } catch (ParseException e) {
            e.printStackTrace();
            ((BaseMessageHolder)chatMessageHolder).tvChatTimeDisplay.setText("");
        }
    }

    private void loadAvatar(ImageView ivImage, String picture) {
        Picasso.with(ivImage.getContext()).load(picture).fit().centerCrop().into(ivImage);
    }

    @Override
    public int getItemViewType(int position) {
        // The type is recomputed from the post on each call, so it stays in step with the list
        // even after clear or append.
        return isCurrentUser(posts.get(position)) ? TYPE_FROM_YOU : TYPE_FROM_OTHER;
    }

    private boolean isCurrentUser(EventWallPost eventWallPost) {
        // The id comparison ignores case; with no current user every post counts as from someone
        // else.
        return curUser == null ? false : eventWallPost.getUserId().equalsIgnoreCase(curUser.getId());
    }

    @Override
    public int getItemCount() {
        return posts != null ? posts.size() : 0;
    }

    @Override
    public void onClick(View view) {
        // The adapter is itself a click listener that opens the app's store listing outside the
        // app through HTMLUtils.
        HTMLUtils.openURLOutsideOfApp(view.getContext(), "https://play.google.com/store/apps/details?id=com.evrario");
    }

    class BaseMessageHolder extends RecyclerView.ViewHolder {
        public TextView tvChatTimeDisplay;

        public BaseMessageHolder(View itemView) {
            super(itemView);
            this.tvChatTimeDisplay = (TextView)itemView.findViewById(R.id.tvChatTimeDisplay);
            FontLoader.set(itemView.getContext(), tvChatTimeDisplay, 1);
        }
    }

    class TextMessageHolder extends BaseMessageHolder {
        public TextView tvChatBody;

        public TextMessageHolder(View itemView) {
            super(itemView);
            this.tvChatBody = (TextView)itemView.findViewById(R.id.tvChatBody);
            this.tvChatBody.setMaxWidth(maxTextSizeWidth);
            FontLoader.set(itemView.getContext(), tvChatBody, 0);
        }
    }

    class FromThemHolder extends TextMessageHolder {
        public ImageView ivPersonAvatar;
        public EventWallPost eventWallPost;

        public FromThemHolder(View itemView) {
            super(itemView);
            this.ivPersonAvatar = (ImageView) itemView.findViewById(R.id.ivPersonAvatar);
        }
    }

    public void clear() {
        posts.clear();
        notifyDataSetChanged();
    }

    public void addNewChatMessage(EventWallPost message) {
        posts.add(message);
        // Appends at the end and notifies only the new last index, so existing rows are not
        // rebound.
        notifyItemInserted(posts.size() - 1);
    }

    public ArrayList<EventWallPost> getPosts() {
        // Returns the live list; changes made through it are not announced to the RecyclerView.
        return posts;
    }
}
