/*
 * Shows an event's participants as a horizontal row of round avatar items, and adds one trailing
 * invite item while the current user has joined. Data enters through addUsers and
 * setCurrentUserJoined. getItemCount and getItemViewType both read isJoined, so the invite slot is
 * always the position one past the last participant. Clicks are wired only when the adapter holds
 * an EventDetailsActivity. The invite item opens the first wall message screen, the current user's
 * own item asks to leave, and any other item opens that user's profile.
 */
package com.evrario.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.R;
import com.evrario.model.PwalEvent;
import com.evrario.model.responses.EventParticipant;
import com.evrario.screen.EventDetailsActivity;
import com.evrario.screen.PostFirstPartyWallMessageActivity;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.FontLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EventParticipantsAdapter extends RecyclerView.Adapter<EventParticipantsAdapter.HorizontalCircleHolder> {
    /**
     * Participant list shown in positions 0..size-1. setCurrentUserJoined inserts or removes at
     * index 0, so a newly joined current user appears first.
     */
    private ArrayList<EventParticipant> eventParticipants = new ArrayList<>();
    /**
     * Stays null when the generic Activity constructor is used. Click listeners and the leave icon
     * are only handled when this is non-null.
     */
    private EventDetailsActivity activity;
    /**
     * When true, getItemCount adds one invite item after the participants.
     */
    private boolean isJoined = false;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_INVITE = 1;
    private int normalLeftPadding;
    /**
     * Left padding for position 0 only, so the first avatar starts at (screenWidth - profileWidth)
     * / 2.
     */
    private int bioLeftPadding;
    private PwalEvent event;
    /**
     * Set only by the generic constructor. Each holder reads it in its own constructor, so it must
     * be set before any view is created.
     */
    private boolean useWhiteText = false;

    /**
     * Used for screens other than event details: no click handling and white item text. Java picks
     * the EventDetailsActivity overload instead when the argument's static type is
     * EventDetailsActivity.
     */
    public EventParticipantsAdapter(Activity activity, PwalEvent event) {
        useWhiteText = true;
        this.event = event;
        normalLeftPadding = activity.getResources().getDimensionPixelSize(R.dimen.two_dp);
        int profileWidth = activity.getResources().getDimensionPixelSize(R.dimen.profile_width);

        Display display = activity.getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int screenWidth = size.x;

        // Example: a 1080 px wide screen and a 400 px profile width give (1080 - 400) / 2 = 340
        // px.
        bioLeftPadding = (screenWidth-profileWidth)/2;
    }

    public EventParticipantsAdapter(EventDetailsActivity activity, PwalEvent event) {
        this.activity = activity;
        this.event = event;
        normalLeftPadding = activity.getResources().getDimensionPixelSize(R.dimen.two_dp);
        int profileWidth = activity.getResources().getDimensionPixelSize(R.dimen.profile_width);

        Display display = activity.getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int screenWidth = size.x;

        bioLeftPadding = (screenWidth-profileWidth)/2;
    }

    @Override
    public HorizontalCircleHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View vw;
        if(viewType==TYPE_INVITE){
            vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_circle_item_invite_friend, parent, false);
        } else {
            vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_circle_item_event, parent, false);
        }
        final HorizontalCircleHolder hcvh = new HorizontalCircleHolder(vw);

        if(activity!=null) {
            vw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewType == TYPE_INVITE) {
                        openPostFirstPartyWallMessageActivity();
                    } else {
                        // eventParticipant is assigned in onBindViewHolder; invite holders never
                        // get one, which is why their branch is checked first.
                        if(hcvh.eventParticipant.isCurrentUser()){
                            openLeaveEventDialogue();
                        } else {
                            openProfile(hcvh.eventParticipant);
                        }
                    }
                }
            });
        }

        return hcvh;
    }

    private void openLeaveEventDialogue(){
        // Only the positive button acts, handing off to the activity's leaveEvent. This adapter's
        // own state is not changed here.
        new MaterialDialog.Builder(activity)
                .content(R.string.leave_this_group)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        activity.leaveEvent();
                    }
                }).cancelable(true)
                .show();
    }

    private void openProfile(EventParticipant eventParticipant){
        UserScreenActivity.open(activity, eventParticipant, event);
    }

    private void openPostFirstPartyWallMessageActivity(){
        // Passes the live participant list, not a copy.
        PostFirstPartyWallMessageActivity.open(activity, event, eventParticipants);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 3 participants and joined gives items at 0-2 and the invite at 3. When not
        // joined, every position is TYPE_ITEM.
        return (isJoined && position == eventParticipants.size()) ? TYPE_INVITE : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(HorizontalCircleHolder holder, int position) {

        // Padding is set on every bind because views are recycled. A view that once held position
        // 0 would otherwise keep the wide left padding.
        holder.itemView.setPadding(position == 0 ? bioLeftPadding : normalLeftPadding, holder.itemView.getPaddingTop(), holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());
        // Invite items have no participant behind them, so only text and image binding is skipped
        // for them. The padding above still applies.
        if (getItemViewType(position)!=TYPE_INVITE) {

            EventParticipant eventParticipant = eventParticipants.get(position);
            holder.eventParticipant = eventParticipant;
            holder.tvCircleItemText.setText(eventParticipant.getName());
            // With no picture the layout's default avatar is shown again, so a recycled view does
            // not keep the previous participant's image.
            if (!TextUtils.isEmpty(eventParticipant.getPicture())) {
                Picasso.with(holder.ivCircleImage.getContext()).load(eventParticipant.getPicture()).fit().centerInside().into(holder.ivCircleImage);
            } else {
                Picasso.with(holder.ivCircleImage.getContext()).cancelRequest(holder.ivCircleImage);
                holder.ivCircleImage.setImageResource(R.drawable.ic_no_avatar);
            }

            if(activity!=null) {
                // Shows the leave icon only on the current user's own item, so the click that
                // opens the leave dialog has a visible cue.
                holder.ivLeaveGroup.setVisibility(eventParticipant.isCurrentUser() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return eventParticipants.size() + (isJoined ? 1 : 0);
    }

    /**
     * Keeps the caller's list by reference, so later inserts and removals in setCurrentUserJoined
     * also change that list.
     */
    public void addUsers(ArrayList<EventParticipant> eventParticipants){
        this.eventParticipants = eventParticipants;
        notifyDataSetChanged();
    }

    /**
     * Does nothing if the joined state is unchanged. On join, the user is inserted at 0 and the
     * invite slot is announced at the new size. Example: 2 participants become 3, and the invite
     * appears at 3. The old first item, now at 1, is rebound to lose the wide padding.
     */
    public void setCurrentUserJoined(EventParticipant eventParticipant, boolean isJoined, boolean showScreen){
        if(this.isJoined!=isJoined){
            this.isJoined = isJoined;
            if(isJoined){
                eventParticipants.add(0, eventParticipant);
                notifyItemInserted(0);
                notifyItemInserted(eventParticipants.size());
                if(eventParticipants.size()>1){
                    notifyItemChanged(1);
                }

                if(showScreen) {
                    openPostFirstPartyWallMessageActivity();
                }
            } else {
                // Removes the first entry only if its user id matches, ignoring case. The invite
                // slot, at the list's new size, is removed either way.
                if(eventParticipants.size()>0 && eventParticipants.get(0).getUserId().equalsIgnoreCase(eventParticipant.getUserId())){
                    eventParticipants.remove(0);
                    notifyItemRemoved(0);
                }
                notifyItemRemoved(eventParticipants.size());
                // The new first item is rebound so it picks up the wide first-position padding.
                if(eventParticipants.size()>0) {
                    notifyItemChanged(0);
                }
            }
        }
    }

    /**
     * Changes the item count without notifying the RecyclerView. A later addUsers call, which
     * calls notifyDataSetChanged, makes the change visible.
     */
    public void setIsJoined(boolean isJoined){
        this.isJoined = isJoined;
    }



    protected class HorizontalCircleHolder extends RecyclerView.ViewHolder {
        public ImageView ivCircleImage;
        public ImageView ivLeaveGroup;
        public TextView tvCircleItemText;
        public EventParticipant eventParticipant;

        public HorizontalCircleHolder(View itemView) {
            super(itemView);
            ivCircleImage = (ImageView)itemView.findViewById(R.id.ivCircleImage);
            ivLeaveGroup = (ImageView)itemView.findViewById(R.id.ivLeaveGroup);
            tvCircleItemText = (TextView)itemView.findViewById(R.id.tvCircleItemText);

            // A non-static inner class, so it reads the adapter's flag when each holder is built.
            if(useWhiteText){
                tvCircleItemText.setTextColor(Color.WHITE);
            }

            FontLoader.set(tvCircleItemText.getContext(), tvCircleItemText, 0);
        }
    }
}
