package com.evrario.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;
import com.evrario.R;
import com.evrario.appview.ChatListScreen;
import com.evrario.jobs.DeleteConvoJob;
import com.evrario.model.Conversation;
import com.evrario.model.User;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.EmptyViewHolder;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.MyApplicationContext;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This adapter displays Conversations with the current user.
 */
public class ConvoAdapter extends HasMoreDataAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ConvoAdapter";
    public static final int TYPE_ROW = 0;
    /**
     * 24 * 60 * 60 * 1000 ms; ONE_WEEK below is 7 of these, 604800000 ms.
     */
    private static final long ONE_DAY = 86400000L;
    private static final long ONE_WEEK = 604800000;
    public SimpleDateFormat SHORT_TIME_FORMAT;
    /**
     * "EEE" gives the abbreviated day name ("ccc" is Android-only) and "LLL dd" the abbreviated
     * month plus a two-digit day, such as "Mar 05", both in the default locale.
     */
    public static final SimpleDateFormat MED_TIME_FORMAT = new SimpleDateFormat("EEE");
    public static final SimpleDateFormat LONG_TIME_FORMAT = new SimpleDateFormat("LLL dd");


    private ArrayList<Conversation> convos;
    private Context context;
    private long currentDate;
    public String sharedLocationString;
    private ViewGroup snackBarParent;
    private int oldConvoPos;
    private Conversation convoToDelete;
    private ChatListScreen chatListScreen;
    private boolean showWhiteBackground;
    private User userMe;

    // Holds last retrieved convo list, used to determine if they changed in swapConvos() method
    private String mostRecentConvoTimeStamp;
    private int mostRecentNumUnreadMessages;

    public ConvoAdapter(ArrayList<Conversation> convos, Activity context, ViewGroup snackBarParent, ChatListScreen chatListScreen, boolean showWhiteBackground) {
        this.convos = convos;
        this.context = context;
        this.snackBarParent = snackBarParent;
        // Fixed when the adapter is built, so the today/this-week buckets in onBindViewHolder are
        // measured against construction time, not bind time.
        this.currentDate = new Date().getTime();
        this.sharedLocationString = context.getString(R.string.shared_location_with_you);
        this.chatListScreen = chatListScreen;
        this.showWhiteBackground = showWhiteBackground;

        // Follows the device's 12/24-hour setting: "hh:mm a" shows 3:07 PM as "03:07 PM", "HH:mm"
        // shows it as "15:07".
        if (!DateFormat.is24HourFormat(context)) {
            SHORT_TIME_FORMAT = new SimpleDateFormat("hh:mm a");
        } else {
            SHORT_TIME_FORMAT = new SimpleDateFormat("HH:mm");
        }

        userMe = ((MyApplicationContext) context.getApplication()).getUserInteraction().getCurUser();
    }

    /**
     * Update the list of conversations
     * @param fromFilter
     */
    public void swapConvos(ArrayList<Conversation> convos, boolean fromFilter, int numUnreadMessages) {
        // Check whether the convo list actually changed. If it didn't, there's no sense in refreshing.
        if (!fromFilter && !convos.isEmpty()) {
            // Only the first convo's timestamp and the total unread count are compared, so a
            // change further down the list with both of these unchanged is not redrawn. Filtered
            // or empty lists always refresh.
            String newestMessageTimeStamp = convos.get(0).getLast_message_sent_at();

            // With no timestamp on the first convo, the check is skipped and the list always
            // refreshes.
            if (!TextUtils.isEmpty(newestMessageTimeStamp)) {
                if (TextUtils.isEmpty(mostRecentConvoTimeStamp)) {
                    // This is the first time this method was called so we record this date
                    mostRecentConvoTimeStamp = newestMessageTimeStamp;
                    mostRecentNumUnreadMessages = numUnreadMessages;
                } else if (newestMessageTimeStamp.equalsIgnoreCase(mostRecentConvoTimeStamp) && numUnreadMessages == mostRecentNumUnreadMessages) {
                    // We're pretty sure the messages are the same. Check a few more values (not perfect but good enough for perf reasons)
                    return;
                } else {
                    // They aren't the same. Record this date for future checks of this method
                    mostRecentConvoTimeStamp = newestMessageTimeStamp;
                    mostRecentNumUnreadMessages = numUnreadMessages;
                }
            }
        }

        // Remove the temporary deleted convo
        removeTemporaryConvo();

        // Clearing the pending swipe-deletion first means a later snackbar dismissal sends no
        // DeleteConvoJob and undo reinserts nothing, since both need oldConvoPos != -1.
        this.convos = convos;

        // Change list visibility if needed
        if (convos == null || convos.isEmpty()) {
            notifyDataSetChanged();
        } else {
            // Right now this just refreshes the whole list if 1 thing changed.
            notifyDataSetChanged();
        }
    }

    public void appendConvos(ArrayList<Conversation> convos) {
        // Remove the temporary deleted convo
        removeTemporaryConvo();

        // Appends into the current list object in place, so anyone holding the list from
        // getConversations() sees the new items too. Insertion is reported starting at the old
        // size.
        int oldAmount = this.convos.size();
        this.convos.addAll(convos);
        notifyItemRangeInserted(oldAmount, convos.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        // Any type other than TYPE_ROW (getItemViewType returns TYPE_LOADING) gets the loading footer.
        if (viewType == TYPE_ROW) {
            View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);

            final ConversationHolder ch = new ConversationHolder(vw);

            View.OnClickListener oc = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's conversation at click time, so a recycled holder opens
                    // whatever conversation it is bound to now.
                    Conversation conv = ch.getConv();

                    openChatWithUser(conv);
                }
            };

            vw.setOnClickListener(oc);

            if (this.showWhiteBackground) {
                vw.setBackgroundColor(Color.WHITE);
            }

            FontLoader.set(parent.getContext(), ch.tvLastChatDate, 1);

            vh = ch;

        } else {

            View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_grid_loading, parent, false);

            // Always loading conversations
            TextView tvLoadingUsers = (TextView) loadingView.findViewById(R.id.tvLoadingUsers);
            tvLoadingUsers.setText(R.string.loading_conversations);
            FontLoader.set(parent.getContext(), tvLoadingUsers, 0);

            vh = new EmptyViewHolder(loadingView);
        }

        return vh;
    }

    /**
     * Determine whether the user associated with the conversation has been blocked
     * @param userChattingToId
     * @return
     */
    private boolean userIsBlocked(String userChattingToId) {
        // With no current user or no blocked list, nobody counts as blocked. userMe is read once
        // in the constructor.
        return userMe != null && userMe.getBlockedUsers() != null && userMe.getBlockedUsers().contains(userChattingToId);
    }

    /**
     * Open a chat window with the user associated with this Conversation
     * @param conv
     */
    private void openChatWithUser(Conversation conv) {
        Log.i("ON CLICK",  "CLICKED ON user " + conv.getWith().getName());

        // Sometimes the id gets messed but it is still in the href
        if (TextUtils.isEmpty(conv.getWith().getId()) || TextUtils.isEmpty(conv.getWith().getHref())) {
            // Rebuilds the href by removing every "/messages" from the conversation href, for
            // example "x/messages" becomes "x", and takes the id from that.
            String hrefMinusMessages = conv.getHref().replace("/messages", "");
            conv.getWith().setHref(hrefMinusMessages);
            conv.getWith().setId(User.idFromHref(hrefMinusMessages));
        }

        UserScreenActivity.open(context, conv.getWith(), UserScreenActivity.SCREEN_CHAT);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        if (!(vh instanceof EmptyViewHolder)) {
            ConversationHolder holder = (ConversationHolder) vh;
            Conversation conv = convos.get(position);

            holder.setConv(conv);

            // Kept so messageSwiped can find this row's conversation by href.
            holder.convoHref = conv.getHref();

            // Holders are recycled, so both branches set the name, preview, avatar, badges, date,
            // unread dot and background. A branch that skipped one would show the previous row's
            // value.
            if (userIsBlocked(conv.getWith().getIdFromHref())) {
                holder.tvUserName.setText(R.string.blocked_user);

                // Gray background
                holder.itemView.setBackgroundResource(R.color.light_gray);

                holder.tvChatPreview.setText(R.string.you_have_blocked_this_person);

                holder.ivConversationUserAvatar.setImageResource(R.drawable.ic_no_avatar);

                holder.convoSuperLocalBadge.setVisibility(View.INVISIBLE);
                User.setOnlineStatusBadge(holder.onlineIndicator, false);

                holder.tvLastChatDate.setText("");
                holder.ivUnreadDot.setVisibility(View.INVISIBLE);

            } else {
                // Resets the gray background a blocked row may have left on this recycled view.
                holder.itemView.setBackgroundResource(R.drawable.click_highlight_blue);
                // Normal way

                // Updated picture and superLocal status
                if (conv.getWith() != null) {
                    holder.convoSuperLocalBadge.setVisibility(conv.getWith().isSuperLocal() ? View.VISIBLE : View.INVISIBLE);
                    User.setOnlineStatusBadge(holder.onlineIndicator, conv.getWith().isOnline());

                    holder.tvUserName.setText(conv.getWith().getNameVerified());

                    Picasso.with(holder.ivConversationUserAvatar.getContext()).load(conv.getWith().getPicture())
                            .fit()
                            .centerCrop()
                            .into(holder.ivConversationUserAvatar);
                }

                // SHOW LAST MESSAGE
                holder.tvChatPreview.setText(conv.getLast_message());

                // Show when the last message was sent
                String dateText = "";
                // On a parse failure or a missing time dateText stays "", which clears any date left
                // over from a recycled row.
                try {
                    Date d = Conversation.FROM_DATE_FORMAT.parse(conv.getLast_message_sent_at());
                    // Buckets are rolling spans, not calendar days: a message from 23 hours before
                    // currentDate shows a time even if it was yesterday. A timestamp after
                    // currentDate also shows a time.
                    long messageTime = d.getTime();

                /* Now how much time has passed since this message? */

                    if (currentDate - ONE_DAY < messageTime) {
                        // Last message was sent today. Display local date of last message
                        dateText = SHORT_TIME_FORMAT.format(messageTime);
                    } else if (currentDate - ONE_WEEK < messageTime) {
                        // Within 1 week
                        dateText = MED_TIME_FORMAT.format(messageTime);
                    } else {
                        dateText = LONG_TIME_FORMAT.format(messageTime);

                    }
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }

                holder.tvLastChatDate.setText(dateText);

                if (!conv.hasUnreadMessages()) {
                    FontLoader.set(holder.itemView.getContext(), holder.tvUserName, 1);
                    FontLoader.set(holder.itemView.getContext(), holder.tvChatPreview, 0);
                    holder.ivUnreadDot.setVisibility(View.INVISIBLE);
                } else {
                    // Unread rows use style 2 for both name and preview. Read rows use 1 and 0,
                    // and each branch sets every style so recycled rows don't keep the other look.
                    FontLoader.set(holder.itemView.getContext(), holder.tvUserName, 2);
                    FontLoader.set(holder.itemView.getContext(), holder.tvChatPreview, 2);
                    holder.ivUnreadDot.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the href hash, so the same conversation keeps its id across swaps. The
        // position fallback only applies when the list is empty.
        return getItemCount() == 0 ? position : (long) convos.get(position).getHref().hashCode();
    }

    @Override
    public int getItemCount() {
        // One more row for the loading footer while more pages exist.
        return convos != null ? convos.size() + (hasMoreData() ? 1 : 0) : 0;
    }

    /**
     * Called when a message is deleted
     */
    public void messageSwiped(RecyclerView.ViewHolder holder) {
        // If the previous one is still showing in the snackbar, delete it
        if (convoToDelete != null) {
            // Only one conversation can wait for undo, so a previous pending deletion is committed
            // before a new swipe replaces it.
            deleteConvoOnServer();
        }

        ConversationHolder suspectHolder = (ConversationHolder) holder;

        // Remove that convo from the array
        int index = -1;

        // Find the convo that was deleted
        for (int i = 0; i < convos.size(); i++) {
            // Matched by href, case-insensitively, rather than by adapter position. If nothing
            // matches, no item is removed and no snackbar appears.
            if (convos.get(i).getHref().equalsIgnoreCase(suspectHolder.convoHref)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            // Store the deleted convo for later where we check if its been undoed
            convoToDelete = convos.remove(index);
            // convoToDelete and oldConvoPos are set together here and cleared together in
            // removeTemporaryConvo.
            oldConvoPos = index;

            notifyItemRemoved(index);

            showSnackBar();
        }
    }

    public ArrayList<Conversation> getConversations() {
        return convos;
    }

    private void showSnackBar() {


        // The snackbar stays up for 5000 ms. Deletion on the server is only queued when it is
        // dismissed, which leaves that window for undo.
        SnackbarManager.show(
                Snackbar.with(context)
                        .duration(5000)
                        .backgroundDrawable(R.color.snack_bar_bg)
                        .text(R.string.conversation_deleted)
                        .actionLabel(R.string.undo)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {

                                Log.d(TAG, "Undoing something");

                                // undoDelete resets oldConvoPos to -1. If a dismissal follows the
                                // undo click, deleteConvoOnServer then queues nothing.
                                undoDelete();

                            }
                        })
                        .actionColorResource(R.color.pwal_blue)
                        .eventListener(new EventListener() {
                            @Override
                            public void onShow(Snackbar snackbar) {}
                            @Override
                            public void onShowByReplace(Snackbar snackbar) {}
                            @Override
                            public void onShown(Snackbar snackbar) {}
                            @Override
                            public void onDismiss(Snackbar snackbar) {
                                Log.i(TAG, "onDismiss");
                                deleteConvoOnServer();
                            }
                            @Override
                            public void onDismissByReplace(Snackbar snackbar) {}
                            @Override
                            public void onDismissed(Snackbar snackbar) {}
                        }),
                this.snackBarParent);
    }

    /**
     * This method is called when the temporary deleted convo can no longer be undone
     * and therefore should be deleted on the server.
     */
    public void deleteConvoOnServer() {

        // -1 is the value removeTemporaryConvo uses to mark that nothing is pending.
        if (oldConvoPos != -1) {
            MyApplicationContext.jobManager.addJobInBackground(new DeleteConvoJob(convoToDelete));
            Log.i(TAG, "DELETE DELETING convo #" + oldConvoPos + ", setting oldConvoPos to  -1");

            removeTemporaryConvo();
        }
    }

    /**
     * Undo a deletion of a conversation
     */
    private void undoDelete() {
        if (oldConvoPos != -1) {
            // Reinserts at the index the convo was removed from. This relies on the list not
            // having changed since the swipe.
            convos.add(oldConvoPos, convoToDelete);
            notifyItemInserted(oldConvoPos);

            removeTemporaryConvo();

            // Check list size
            if (chatListScreen != null) {
                // Lets the screen update its visibility for the new size, for example after the
                // only convo is restored.
                chatListScreen.updateListVisibility(convos.size());
            }
        }
    }

    private void removeTemporaryConvo() {
        oldConvoPos = -1;
        convoToDelete = null;
    }

    @Override
    protected int getLoadingPos() {
        // The loading footer is the last position counted by getItemCount.
        return getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isLoadingView(position) ? TYPE_LOADING : TYPE_ROW;
    }

    /**
     * Holds the views of a conversation row
     */
    class ConversationHolder extends RecyclerView.ViewHolder {

        public String convoHref;
        public TextView tvUserName;
        public TextView tvChatPreview;
        private ImageView ivConversationUserAvatar;
        private ImageView ivUnreadDot;
        public TextView tvLastChatDate;
        private Conversation conv;
        private View convoSuperLocalBadge;
        private View onlineIndicator;

        public ConversationHolder(View itemView) {
            super(itemView);

            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            tvChatPreview = (TextView) itemView.findViewById(R.id.tvChatPreview);
            ivConversationUserAvatar = (ImageView) itemView.findViewById(R.id.ivConversationUserAvatar);
            ivUnreadDot = (ImageView) itemView.findViewById(R.id.ivUnreadDot);
            tvLastChatDate = (TextView) itemView.findViewById(R.id.tvLastChatDate);
            convoSuperLocalBadge = itemView.findViewById(R.id.convoSuperLocalBadge);
            onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
        }

        public Conversation getConv() {
            return conv;
        }

        public void setConv(Conversation conv) {
            this.conv = conv;
        }
    }

}
