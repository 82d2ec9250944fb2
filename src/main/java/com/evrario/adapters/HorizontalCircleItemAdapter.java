/*
 * Shows a horizontal row of mutual items, each with a round image and a name, with no click
 * handling. The list is given once at construction and kept by reference; there is no setter or
 * notify call here. The first item is padded on the left so it starts at (screen width - profile
 * width) / 2, and later items get a small fixed padding.
 */
package com.evrario.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.MutualItem;
import com.evrario.util.FontLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HorizontalCircleItemAdapter extends RecyclerView.Adapter<HorizontalCircleItemAdapter.HorizontalCircleHolder> {
    /**
     * Must not be null, because getItemCount calls size() on it directly.
     */
    private ArrayList<MutualItem> mutualItems;
    private int normalLeftPadding;
    private int bioLeftPadding;

    public HorizontalCircleItemAdapter(Activity activity, ArrayList<MutualItem> mutualItems) {
        this.mutualItems = mutualItems;
        normalLeftPadding = activity.getResources().getDimensionPixelSize(R.dimen.two_dp);
        int profileWidth = activity.getResources().getDimensionPixelSize(R.dimen.profile_width);

        Display display = activity.getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int screenWidth = size.x;

        // Example: a 1080 px screen and a 360 px profile width give (1080 - 360) / 2 = 360 px.
        bioLeftPadding = (screenWidth-profileWidth)/2;
    }

    @Override
    public HorizontalCircleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vw= LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_circle_item, parent, false);
        return new HorizontalCircleHolder(vw);
    }

    @Override
    public void onBindViewHolder(HorizontalCircleHolder holder, int position) {
        // Padding is reset on every bind because views are recycled. Otherwise a view moved away
        // from position 0 would keep the wide left padding.
        holder.itemView.setPadding(position ==0 ? bioLeftPadding : normalLeftPadding, holder.itemView.getPaddingTop(), holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());

        MutualItem mutualItem = mutualItems.get(position);
        holder.tvCircleItemText.setText(mutualItem.getName());
        // fit() with centerInside() scales the picture to the view's bounds without cropping.
        Picasso.with(holder.ivCircleImage.getContext()).load(mutualItem.getPicture()).fit().centerInside().into(holder.ivCircleImage);
    }

    @Override
    public int getItemCount() {
        return mutualItems.size();
    }

    protected class HorizontalCircleHolder extends RecyclerView.ViewHolder {
        public ImageView ivCircleImage;
        public TextView tvCircleItemText;

        public HorizontalCircleHolder(View itemView) {
            super(itemView);
            ivCircleImage = (ImageView)itemView.findViewById(R.id.ivCircleImage);
            tvCircleItemText = (TextView)itemView.findViewById(R.id.tvCircleItemText);
            FontLoader.set(tvCircleItemText.getContext(), tvCircleItemText, 0);
        }
    }
}
