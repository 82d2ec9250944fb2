/*
 * Shows location suggestions in a RecyclerView and bolds the part of each name that matches the
 * current search term. passNewLocations replaces both the suggestions and the term and rebinds
 * everything, while newSearchTerm only swaps the term and rebinds the existing rows. Each bound
 * row stores its position as a view tag, which the click listener set in onCreateViewHolder reads
 * to find the suggestion and hand it to the OnLocationSelectedListener.
 */
package com.evrario.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.LocationSuggestion;
import com.evrario.util.Log;

public class LocationResultsAdapater extends RecyclerView.Adapter<LocationResultsAdapater.LocationResultHolder> {

    /**
     * A single StyleSpan instance shared by every row and every instance of this adapter.
     */
    public static final StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
    private LocationSuggestion[] locations;
    private String searchTerm;
    private OnLocationSelectedListener mOnLocationSelectedListener;

    public interface OnLocationSelectedListener {
        void onLocationSelected(LocationSuggestion location);
    }

    public LocationResultsAdapater(OnLocationSelectedListener onLocationSelectedListener) {
        this.mOnLocationSelectedListener = onLocationSelectedListener;
    }

    /**
     * searchTerm must not be null, because onBindViewHolder reads its length and lowercases it
     * without a check.
     */
    public void passNewLocations(LocationSuggestion[] locations, String searchTerm) {
        this.locations = locations;
        this.searchTerm = searchTerm;
        notifyDataSetChanged();
    }

    public void newSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        if (locations != null) {
            // Rebinds the rows already present so the bolded part follows the new term; with no
            // suggestions yet there is nothing to refresh.
            notifyItemRangeChanged(0, locations.length);
        }
    }

    @Override
    public LocationResultHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View vw = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.location_search_result, viewGroup, false);
        LocationResultHolder lrh = new LocationResultHolder(vw);
        vw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the position written in onBindViewHolder; the bounds check drops a
                // click whose stored position no longer fits the current array, for example after
                // a shorter result set was passed in.
                int pos = ((Integer) view.getTag()).intValue();
                if (pos > -1 && pos < locations.length) {
                    LocationSuggestion location = locations[pos];
                    Log.i("LOCATION", "LOCATION CLICKED IS " + location.getName());
                    if (mOnLocationSelectedListener != null) {
                        mOnLocationSelectedListener.onLocationSelected(location);
                    }
                }
            }
        });
        return lrh;
    }

    @Override
    public int getItemCount() {
        return locations != null ? locations.length : 0;
    }

    @Override
    public void onBindViewHolder(LocationResultHolder locationResultHolder, int position) {
        // Bold the text that matches
        int searchLength = searchTerm.length();
        // Matching is case-insensitive and only the first occurrence is bolded: name "Berlin" with
        // term "ER" gives index 1, so the span runs from 1 to 3 and covers "er".
        int index = locations[position].getName().toLowerCase().indexOf(searchTerm.toLowerCase());
        if (index != -1) {
            SpannableStringBuilder sb = new SpannableStringBuilder(locations[position].getName());
            sb.setSpan(boldStyle, index, index + searchLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            locationResultHolder.tvLocation.setText(sb);
        } else {
            locationResultHolder.tvLocation.setText(locations[position].getName());
        }
        // The tag must be rewritten on every bind because holders are recycled across positions.
        locationResultHolder.itemView.setTag(Integer.valueOf(position));
    }

    protected static class LocationResultHolder extends RecyclerView.ViewHolder {
        public TextView tvLocation;

        public LocationResultHolder(View itemView) {
            super(itemView);
            this.tvLocation = (TextView) itemView.findViewById(R.id.tvLocation);
        }
    }
}
