/*
 * Pages through a user's photos in a ViewPager, loading each into its page with Picasso and hiding
 * that page's progress bar once the image arrives. Alongside each attached page it keeps the image
 * view and its layout params by position, so updateImageMargins can shift every live image as a
 * scroll offset changes. getItemPosition returns POSITION_NONE, so replacing the photos through
 * setNewPhotos or passNewPhotos rebuilds all pages.
 */
package com.evrario.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrario.R;
import com.evrario.model.Photo;
import com.evrario.util.Log;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProfileImagePagerAdapter extends PagerAdapter {
    private SparseArray<View> views = new SparseArray<>();
    private List<Photo> photos;
    /**
     * Layout params and image views keyed by position, added in instantiateItem and removed in
     * destroyItem, so they hold only pages the pager currently keeps.
     */
    private SparseArray<FrameLayout.LayoutParams> imageMargins = new SparseArray<>();
    private SparseArray<View> images = new SparseArray<>();

    public ProfileImagePagerAdapter(List<Photo> photos) {
        // Only the constructor turns null into an empty list; the setters store what they receive,
        // and getCount treats null as zero pages.
        this.photos = photos == null ? new ArrayList<Photo>() : photos;
    }

    public void setNewPhotos(List<Photo> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Photo photo = photos.get(position);
        final View root = LayoutInflater.from(container.getContext())
                .inflate(R.layout.profile_image_page, container, false);
        final ImageView ivProfileImagePage = (ImageView)root.findViewById(R.id.ivProfileImagePage);
        final ProgressBar pbLoading = (ProgressBar)root.findViewById(R.id.pbLoading);
        // fit() defers the load until the view has been measured; on error the progress bar stays
        // visible and only a log line is written.
        Picasso.with(container.getContext()).load(photo.getUri()).fit().centerCrop().into(ivProfileImagePage, new Callback() {
            @Override
            public void onSuccess() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                Log.e("ERROR", "ERROR LOADING IMAGE");
            }
        });
        ((ViewPager) container).addView(root);
        views.put(position, root);
        // This is the params object the image view itself uses, so changing its topMargin later
        // moves that image once a layout is requested.
        imageMargins.put(position, (FrameLayout.LayoutParams)ivProfileImagePage.getLayoutParams());
        images.put(position, ivProfileImagePage);
        return root;
    }

    @Override
    public int getCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View) o;
        ((ViewPager) collection).removeView(view);
        views.remove(position);
        imageMargins.remove(position);
        images.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // Every page is rebuilt on notifyDataSetChanged, so new photos replace the ones shown.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void passNewPhotos(List<Photo> photos) {
        this.photos = photos;
        Log.i("passNewUsers", "photos size is " + photos.size());
        notifyDataSetChanged();
    }

    // Shifts each page's image down by half the scroll offset
    public void updateImageMargins(int scrollY) {
        // For example scrollY 300 gives a top margin of 150 on every live image; integer division
        // drops the remainder, so 301 also gives 150.
        int scrollYAdjusted = scrollY / 2;

        for (int i = 0; i < imageMargins.size(); i++) {
            int key = imageMargins.keyAt(i);
            FrameLayout.LayoutParams margins = imageMargins.get(key);
            margins.topMargin = scrollYAdjusted;
            // Changing the params alone does not trigger a layout pass; requestLayout makes the
            // new margin take effect.
            images.get(key).requestLayout();
        }
    }
}
