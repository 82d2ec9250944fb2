/*
 * Feeds a two-page ViewPager with two prebuilt views: page 0 is the wall view and page 1 is the
 * details view. A page is added to the pager when instantiated and removed when destroyed. The
 * view itself is returned as the page key, so isViewFromObject compares by identity.
 */
package com.evrario.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.evrario.screen.FacebookActivity;

public class EventDetailsWallPagerAdapter extends PagerAdapter {
    private SparseArray<View> views = new SparseArray<>();

    private FacebookActivity dashAct;

    private View vwEventDetails;
    private View vwEventWall;

    public EventDetailsWallPagerAdapter(FacebookActivity dashAct, View vwEventWall, View vwEventDetails) {
        this.dashAct = dashAct;
        this.vwEventDetails = vwEventDetails;
        this.vwEventWall = vwEventWall;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View root = null;
        if(position==0){
            root = vwEventWall;
        } else if(position==1) {
            root = vwEventDetails;
        }

        ((ViewPager) container).addView(root);
        // Tracks the views currently attached, keyed by page position.
        views.put(position, root);
        return root;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View)o;
        ((ViewPager) collection).removeView(view);
        views.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }
}
