/*
 * Lists blocked users in a RecyclerView, each row showing a name, a picture loaded with Picasso
 * and an unblock button. Pressing unblock queues an UnblockUserJob in the background. It then
 * drops the user's id from the current user's blocked list and removes the matching row here.
 * Finally it asks the owning BlockedUsersActivity to update its list visibility. setItems must
 * supply the list before rows can show.
 */
package com.evrario.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.jobs.UnblockUserJob;
import com.evrario.model.User;
import com.evrario.screen.BlockedUsersActivity;
import com.evrario.util.MyApplicationContext;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.HorizontalCircleHolder> {
    private List<User> blockedUsers = new ArrayList<>();
    private BlockedUsersActivity activity;

    public BlockedUsersAdapter(BlockedUsersActivity activity) {
        this.activity = activity;
    }

    @Override
    public HorizontalCircleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vw = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.blocked_user_item, parent, false);
        return new HorizontalCircleHolder(vw);
    }

    /**
     * Holders are reused, so the click listener is set again on every bind, capturing the user
     * shown at this position.
     */
    @Override
    public void onBindViewHolder(final HorizontalCircleHolder holder, int position) {
        final User user = blockedUsers.get(position);
        holder.user = user;
        holder.btUnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unblockUser(user);
            }
        });
        holder.tvName.setText(user.getName());

        Picasso.with(holder.itemView.getContext())
                .load(user.getPicture())
                .fit()
                .centerInside()
                .into(holder.ivUserImage);
    }

    /**
     * Local state changes at once, without waiting for the job to finish. The row is found by id,
     * not by adapter position, because positions shift after earlier removals.
     */
    private void unblockUser(User user) {
        Log.i("dude", "unblockUser !" + " " + user.getName());
        MyApplicationContext.jobManager.addJobInBackground(new UnblockUserJob(user.getId()));
        MyApplicationContext context = (MyApplicationContext) activity.getApplicationContext();
        context.getUserInteraction().getCurUser().getBlockedUsers().remove(user.getId());
        // Only the first row with a matching id is removed. If none matches, nothing is notified,
        // but updateListVisibility still runs.
        for (int index = 0; index < blockedUsers.size(); index++) {
            if (blockedUsers.get(index).getId().equals(user.getId())) {
                blockedUsers.remove(index);
                notifyItemRemoved(index);
                break;
            }
        }
        activity.updateListVisibility();
    }

    @Override
    public int getItemCount() {
        return blockedUsers.size();
    }

    /**
     * The given list is kept as is, not copied, so later unblocks remove entries from that same
     * list object.
     */
    public void setItems(List<User> blockedUsers) {
        this.blockedUsers = blockedUsers;
        notifyDataSetChanged();
    }

    class HorizontalCircleHolder extends RecyclerView.ViewHolder  {

        public ImageView ivUserImage;
        public TextView tvName;
        public TextView btUnblock;
        public User user;

        public HorizontalCircleHolder(View itemView) {
            super(itemView);
            ivUserImage = (ImageView) itemView.findViewById(R.id.ivUserImage);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            btUnblock = (TextView) itemView.findViewById(R.id.btUnblock);
        }

    }
}
