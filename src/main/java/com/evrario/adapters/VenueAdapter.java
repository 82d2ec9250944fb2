/*
 * Lists venues with distance and a featured star, followed by a loading row while more results can
 * be fetched. A tap passes the row's venue to the hosting activity, but only when that activity is
 * one of the two venue-picking screens. At most one row is highlighted, tracked by index, and
 * changing the highlight redraws only the old and new rows. Unlike the user grid there is no
 * header, so adapter positions index the venue list directly.
 */
package com.evrario.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.Venue;
import com.evrario.screen.PickShareLocationAct;
import com.evrario.screen.SelectVenueActivity;
import com.evrario.util.EmptyViewHolder;
import com.evrario.util.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class VenueAdapter extends HasMoreDataAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = "VenueAdapter";

    private static final int TYPE_ROW = 0;
    /**
     * Stays null until passNewVenues is called, and the adapter shows no rows until then.
     */
    private List<Venue> venues;
    private Activity activity;

    /**
     * Holds the adapter position of the highlighted row, with -1 meaning no row is highlighted.
     */
    private int highlightedIndex = -1;

    public VenueAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_ROW) {
            View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.venue_list_row, parent, false);
            // The holder is final so the listener reads whichever venue was bound most recently,
            // not the venue present when the holder was created.
            final VenueViewHolder vvh = new VenueViewHolder(vw);
            vw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onVenueSelected(vvh.venue);
                }
            });
            vh = vvh;
            FontLoader.set(parent.getContext(), vvh.tvVenueListName, 0);
            FontLoader.set(parent.getContext(), vvh.tvVenueListDistance, 0);
        } else {
            View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_grid_loading, parent, false);
            TextView tvLoadingUsers = (TextView) vw.findViewById(R.id.tvLoadingUsers);
            tvLoadingUsers.setText(R.string.loading_venues);
            FontLoader.set(parent.getContext(), tvLoadingUsers, 0);
            // Binding checks for this holder type and skips it, so the loading row is never given
            // venue data.
            vh = new EmptyViewHolder(vw);
        }
        return vh;
    }

    private void onVenueSelected(Venue venue) {
        // Any other activity type ignores the tap.
        if (activity instanceof SelectVenueActivity) {
            ((SelectVenueActivity)activity).onVenueSelected(venue);
        } else if (activity instanceof PickShareLocationAct) {
            ((PickShareLocationAct)activity).onVenueSelected(venue);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof EmptyViewHolder)) {
            VenueViewHolder vhv = (VenueViewHolder) holder;
            // Position maps straight to the list index because there is no header row.
            Venue venue = venues.get(position);
            vhv.venue = venue;
            
            // Both branches set a background so a recycled row does not keep a stale highlight.
            vhv.itemView.setBackgroundResource(highlightedIndex == position ? R.drawable.venue_higlighted_row_bg
                : R.drawable.click_highlight_blue);

            vhv.tvVenueListName.setText(venue.getName());
            vhv.tvVenueListDistance.setText(venue.getDistance());

            vhv.ivRecoVenueStar.setVisibility(venue.isFeatured() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void passNewVenues(List<Venue> venues) {
        this.venues = venues;
        // Redraws every row, since the old positions may no longer match the new list.
        notifyDataSetChanged();
    }

    public void appendNewVenues(ArrayList<Venue> venues) {
        // Does not add the items itself and expects them already appended to the list held here.
        // For example, with 30 venues held and 10 passed in, it reports 10 rows inserted at
        // position 20.
        notifyItemRangeInserted(this.venues.size() - venues.size(), venues.size());
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows; one more row for the loading footer while more pages exist.
        return venues != null ? venues.size() + (hasMoreData() ? 1 : 0) : 0;
    }

    public List<Venue> getVenues() {
        return venues;
    }

    public void clearHighlightedVenue() {
        if (highlightedIndex != -1) {
            int oldIndex = highlightedIndex;
            highlightedIndex = -1;
            // Redraws the old row after the index is reset, so it binds unhighlighted.
            notifyItemChanged(oldIndex);
        }
    }

    public void setHighlightedVenue(int highlightedIndex) {
        // Clearing first repaints the previous row. For example, moving from 2 to 5 notifies
        // position 2, then position 5.
        clearHighlightedVenue();
        this.highlightedIndex = highlightedIndex;
        notifyItemChanged(highlightedIndex);
    }

    private static class VenueViewHolder extends RecyclerView.ViewHolder {
        public TextView tvVenueListName;
        public TextView tvVenueListDistance;
        public ImageView ivRecoVenueStar;

        public Venue venue;

        public VenueViewHolder(View itemView) {
            super(itemView);
            tvVenueListName = (TextView) itemView.findViewById(R.id.tvVenueListName);
            tvVenueListDistance = (TextView) itemView.findViewById(R.id.tvVenueListDistance);
            ivRecoVenueStar = (ImageView) itemView.findViewById(R.id.ivRecoVenueStar);
        }
    }

    @Override
    protected int getLoadingPos() {
        // The loading position is the row after the last venue.
        return getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list while more data exists, the count is 1 and position 0 is the loading
        // row.
        return isLoadingView(position) ? TYPE_LOADING : TYPE_ROW;
    }
}
