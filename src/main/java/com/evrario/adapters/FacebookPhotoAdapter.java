/*
 * The screen fills one list page by page with addNewPhotos and empties it with clearPhotos. Pages
 * are only appended, so positions already drawn never shift. Each bound holder keeps its photo,
 * and the listener set once in the holder's constructor reads that field when the photo is tapped.
 */
package com.evrario.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrario.R;
import com.evrario.model.facebook.FBPhoto;
import com.evrario.screen.FacebookPhotosScreen;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid of one album's photos, drawn from their small URLs. Tapping one passes it to the screen.
 */
public class FacebookPhotoAdapter extends RecyclerView.Adapter<FacebookPhotoAdapter.PhotoViewHolder> {

    /**
     * Receives onPhotoSelected for each tapped photo.
     */
    private FacebookPhotosScreen act;
    private ArrayList<FBPhoto> photos = new ArrayList<>();

    public FacebookPhotoAdapter(FacebookPhotosScreen act) {
        this.act = act;
    }

    /**
     * Used to start over: the next addNewPhotos then inserts from position 0.
     */
    public void clearPhotos() {
        photos.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends a page of photos after those already shown.
     */
    public void addNewPhotos(ArrayList<FBPhoto> newPhotos) {
        // Read before addAll so the range starts at the first new item; e.g. 20 shown plus a page
        // of 10 notifies positions 20 to 29, and an empty page notifies 0 items.
        int oldSize = photos.size();
        photos.addAll(newPhotos);
        notifyItemRangeInserted(oldSize, newPhotos.size());
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.facebook_photo_item, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        FBPhoto photo = photos.get(position);
        // The holder keeps the photo because its click listener, created once, reads it at click
        // time.
        holder.photo = photo;
        // Holders are recycled, so into() on the same view replaces any load still pending for the
        // photo bound there before.
        Picasso.with(holder.ivFacebookPhoto.getContext()).load(photo.getSmallURL()).fit().centerCrop().into(holder.ivFacebookPhoto);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    protected class PhotoViewHolder extends RecyclerView.ViewHolder {
        private FBPhoto photo;

        public ImageView ivFacebookPhoto;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            ivFacebookPhoto = (ImageView) itemView.findViewById(R.id.ivFacebookPhoto);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Null until the holder is first bound, so a tap before that does nothing.
                    if (photo != null) {
                        act.onPhotoSelected(photo);
                    }
                }
            });
        }
    }
}
