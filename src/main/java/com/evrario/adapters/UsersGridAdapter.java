/*
 * Shows users in a grid under a single header row, with an optional loading row at the end while
 * more pages can be fetched. Adapter position 0 is the header, positions 1 to N map to inputList
 * index position - 1, and the loading row comes last. Binding stores each row's list index in the
 * view tag, which the click listener reads to open that user's profile. A sticky header library
 * asks for header ids and binds the section titles; the title for the second section depends on
 * typeChoice, set through setLocalsOrTravelers.
 */
package com.evrario.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.User;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.List;

/**
 * Data population adapter for grid layout in people screen
 */
public class UsersGridAdapter extends HasMoreDataAdapter<RecyclerView.ViewHolder>
    implements StickyRecyclerHeadersAdapter<UsersGridAdapter.StickyViewHolder>
{
    public static final String TAG = "UsersGridAdapter";

    /**
     * Layout inflated for each user cell; other row types use fixed layouts.
     */
    protected int resourceViewId;
    protected List<User> inputList;
    protected DashboardScreen mContext;
    private View header;
    /**
     * Pixel sizes read once in the constructor so binding does no resource lookups.
     */
    private int onlineIndicatorOffset;
    private int barHeaderHeight;
    private int adjustedOnlineIndicatorOffset;
    /**
     * Loading rows use view type TYPE_LOADING, which is returned alongside these two types.
     */
    private static final int TYPE_HEADER = 0;
    /**
     * Any position that is neither 0 nor the loading position is a user cell.
     */
    private static final int TYPE_ROW = 1;

    /** Constructor
     * @param context context
     * @param textViewResourceId res id
     * @param objects objects
     * @param header header view shown at position 0
     */
    public UsersGridAdapter(DashboardScreen context, int textViewResourceId, List<User> objects, View header) {
        this.mContext = context;
        this.inputList = objects;
        this.resourceViewId = textViewResourceId;
        this.header = header;
        this.barHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.bar_header_height);
        this.onlineIndicatorOffset = context.getResources().getDimensionPixelSize(R.dimen.indicator_user_list_vert_offset);
        // Offset used for the online indicator on shifted cells, for example 40 px bar plus 8 px
        // offset gives a 48 px top margin.
        this.adjustedOnlineIndicatorOffset = this.barHeaderHeight + this.onlineIndicatorOffset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_HEADER) {
            // The same header view instance given to the constructor is wrapped here, not inflated
            // per holder.
            vh = new HeaderViewHolder(header);
        } else if (viewType == TYPE_LOADING){
            View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_grid_loading, parent, false);
            TextView tvLoadingUsers = (TextView)vw.findViewById(R.id.tvLoadingUsers);
            FontLoader.set(mContext, tvLoadingUsers, 0);
            // The loading row only needs a plain holder, so the header holder class is reused for
            // it.
            vh = new HeaderViewHolder(vw);
        } else {
            View vw = LayoutInflater.from(parent.getContext()).inflate(resourceViewId, parent, false);
            vh = new RowViewHolder(vw);
            vw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the list index set in onBindViewHolder, not the adapter
                    // position, so no minus one is needed here.
                    int dataPos = (Integer)view.getTag();
                    User user = inputList.get(dataPos);
                    Log.i(TAG, "CLICK ON " + user.getName() + " | " +
                            user.getId() + " | " + user.getHref());
                    UserScreenActivity.openFromTap(mContext, user, UserScreenActivity.SCREEN_PROFILE, false, dataPos);
                }
            });
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (getItemViewType(position) == TYPE_ROW) {
            RowViewHolder rvh = (RowViewHolder)holder;
            
            // Shifts past the header, so position 1 reads inputList index 0.
            int dataPos = position - 1;
            holder.itemView.setTag(dataPos);

            // Cells at list index 1 and 2 are pushed down by the bar header height. The else
            // branch resets the margins because recycled holders keep the layout params they were
            // last given.
            if (dataPos == 1 || dataPos == 2) {
                rvh.personImageParams.topMargin = barHeaderHeight;
                rvh.onlineIndicatorParams.topMargin = adjustedOnlineIndicatorOffset;
            } else {
                rvh.personImageParams.topMargin = 0;
                rvh.onlineIndicatorParams.topMargin = onlineIndicatorOffset;
            }

            User user = inputList.get(dataPos);
            // A null entry leaves the cell showing whatever the recycled holder last displayed.
            if (user != null) {
                // With no picture the image is not cleared, so a recycled cell can keep an earlier
                // user's photo.
                if (user.getPicture() != null) {
                    Picasso.with(rvh.personImage.getContext()).load(user.getPicture()).fit().centerCrop().into(rvh.personImage);
                }
                rvh.onlineIndicator.setBackgroundResource(user.isOnline() ? R.drawable.online_indicator :
                        R.drawable.offline_indicator);

                rvh.ivUserGridBadge.setVisibility(user.isSuperLocal() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so position 0 is never treated as the loading row.
        return position == 0 ? TYPE_HEADER : isLoadingView(position) ? TYPE_LOADING : TYPE_ROW;
    }

    @Override
    public long getHeaderId(int pos) {
        // Position 0 gets id 0, position 1 gets id 1, and every later position returns -1.
        return pos == 0 ? 0 : pos == 1 ? 1 : -1;
    }

    @Override
    public StickyViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View vw = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.people_screen_sticky_header, viewGroup, false);
        return new StickyViewHolder(vw);
    }

    @Override
    public void onBindHeaderViewHolder(StickyViewHolder viewHolder, int pos) {
        // Position 0 always gets the recommended title. Other positions are titled by typeChoice,
        // and a value other than 0, 1 or 2 leaves the recycled text as it was.
        if (pos == 0) {
            viewHolder.stickyTextView.setText(R.string.recommended);
        } else if (typeChoice == 0) {
            viewHolder.stickyTextView.setText(R.string.locals_and_travelers_nearby);
        } else if (typeChoice == 1) {
            viewHolder.stickyTextView.setText(R.string.travelers_nearby);
        } else if (typeChoice == 2) {
            viewHolder.stickyTextView.setText(R.string.locals_nearby);
        }
    }

    
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
    
    private static class RowViewHolder extends RecyclerView.ViewHolder {
        public ImageView personImage;
        public View onlineIndicator;
        public View ivUserGridBadge;
        public FrameLayout.LayoutParams personImageParams;
        public FrameLayout.LayoutParams onlineIndicatorParams;

        public RowViewHolder(View itemView) {
            super(itemView);

            personImage = (ImageView)itemView.findViewById(R.id.personImage);
            onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
            // These casts require both views to sit directly inside a FrameLayout in the row
            // layout.
            personImageParams = (FrameLayout.LayoutParams)personImage.getLayoutParams();
            onlineIndicatorParams = (FrameLayout.LayoutParams)onlineIndicator.getLayoutParams();
            ivUserGridBadge = itemView.findViewById(R.id.ivUserGridBadge);
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if (inputList != null) {
            // A null list gives 0 rows, not even the header. Otherwise it is users plus header
            // plus an optional loading row, for example 10 users with more data gives 12 rows.
            size = inputList.size() + 1;
            if (hasMoreData()) {
                size += 1;
            }
        }
        return size;
    }

    public void passNewUsers(List<User> objects) {
        // Replaces the list without any notify call, so the caller must refresh the adapter
        // afterwards.
        this.inputList = objects;
    }

    @Override
    protected int getLoadingPos() {
        // The last adapter position, for example 11 when the count is 12.
        return getItemCount() - 1;
    }

    public static class StickyViewHolder extends RecyclerView.ViewHolder {
        public TextView stickyTextView;
        public StickyViewHolder(View itemView) {
            super(itemView);
            stickyTextView = (TextView)itemView.findViewById(R.id.stickyTextView);
            FontLoader.set(itemView.getContext(), stickyTextView, 0);
        }
    }

    /**
     * Defaults to 0, the locals-and-travelers title.
     */
    private int typeChoice = 0;

    public void setLocalsOrTravelers(int typeChoice) {
        this.typeChoice = typeChoice;
    }
}
