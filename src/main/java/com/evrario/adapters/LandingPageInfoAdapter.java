/*
 * Builds one ViewPager page per string in the landing-page tips resource array: instantiateItem
 * inflates a page, shows its tip, attaches the shared click listener and adds the page to the
 * pager, and destroyItem removes it again. The page view itself is the key object returned to the
 * pager, which isViewFromObject compares by identity.
 */
package com.evrario.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrario.R;

public class LandingPageInfoAdapter extends PagerAdapter {
    /**
     * Pages currently attached to the pager, keyed by position; written in instantiateItem and
     * cleared per position in destroyItem.
     */
    private SparseArray<View> views = new SparseArray<>();
    private String[] tips;
    private View.OnClickListener onClickListener;

    public LandingPageInfoAdapter(Context context, View.OnClickListener onClickListener) {
        // The tips array is read once here, so getCount stays fixed for the adapter's lifetime.
        this.tips = context.getResources().getStringArray(R.array.landing_page_tips);
        this.onClickListener = onClickListener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tip = tips[position];
        View root = LayoutInflater.from(container.getContext())
                .inflate(R.layout.landing_page_tip_page, container, false);
        TextView tvLandingPageTip = (TextView) root.findViewById(R.id.tvLandingPageTip);
        tvLandingPageTip.setText(tip);
        // Every page gets the same listener instance, so a click handler sees only the clicked
        // view, not a position.
        root.setOnClickListener(onClickListener);
        ((ViewPager) container).addView(root);
        views.put(position, root);
        return root;
    }

    @Override
    public int getCount() {
        return tips.length;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View) o;
        ((ViewPager) collection).removeView(view);
        views.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
