/*
 * Shows albums as rows with a cover image and a name, and reports a tapped album to the owning
 * screen. Albums arrive through setNewAlbums, which redraws the whole list. Each bind stores its
 * album in the holder, and the click listener made in the holder's constructor reads that field
 * when tapped. A recycled row therefore reports the album it currently shows.
 */
package com.evrario.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.facebook.Album;
import com.evrario.screen.FacebookPhotosScreen;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FacebookAlbumAdapter extends RecyclerView.Adapter<FacebookAlbumAdapter.AlbumViewHolder> {

    private FacebookPhotosScreen act;
    /**
     * Null until setNewAlbums is called; getItemCount treats that as zero rows.
     */
    private ArrayList<Album> albums;

    public FacebookAlbumAdapter(FacebookPhotosScreen act) {
        this.act = act;
    }

    public void setNewAlbums(ArrayList<Album> albums){
        this.albums = albums;
        notifyDataSetChanged();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.facebook_album_list_item, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        Album album = albums.get(position);
        // Must be set on every bind, because the holder's listener, created once, reads this
        // field.
        holder.setAlbum(album);
        holder.tvAlbumName.setText(album.getName());
        // fit() sizes the image to the view and centerCrop() fills it, cropping the overflow.
        Picasso.with(holder.ivAlbumCover.getContext()).load(album.getUrl()).fit().centerCrop().into(holder.ivAlbumCover);
    }

    @Override
    public int getItemCount() {
        return albums!=null ? albums.size() : 0;
    }

    protected class AlbumViewHolder extends RecyclerView.ViewHolder {
        private Album album;

        public ImageView ivAlbumCover;
        public TextView tvAlbumName;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            ivAlbumCover = (ImageView)itemView.findViewById(R.id.ivAlbumCover);
            tvAlbumName = (TextView)itemView.findViewById(R.id.tvAlbumName);
            FontLoader.set(tvAlbumName.getContext(), tvAlbumName, 0);
            // Created once per holder. It calls onAlbumSelected with whichever album was last
            // bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("TAG", "CLICKED ON " + album.getId());
                    act.onAlbumSelected(album);
                }
            });
        }

        public void setAlbum(Album album) {
            this.album = album;
        }
    }
}
