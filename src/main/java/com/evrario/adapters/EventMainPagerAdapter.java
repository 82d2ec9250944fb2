/*
 * Pages through featured events in a ViewPager that seems to loop. With more than one event it
 * reports 800 pages and maps each page to an event by page position modulo the event count. Each
 * page inflates the large event preview, which the static bindEventLargePreview fills. Arrow
 * buttons step the pager by one page, and a click on the page opens the event details.
 * passNewEvents replaces the list, and because getItemPosition returns POSITION_NONE, every page
 * is rebuilt.
 */
package com.evrario.adapters;

import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.screen.EventDetailsActivity;
import com.evrario.screen.FacebookActivity;
import com.evrario.util.FontLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventMainPagerAdapter extends PagerAdapter implements View.OnClickListener {
    public static final int PAGER_MIDDLE = 400;
    private static final int PAGER_SIZE = PAGER_MIDDLE * 2;

    private SparseArray<View> views = new SparseArray<>();

    private FacebookActivity dashAct;
    /**
     * Null until passNewEvents is called. Until then getCount reports 0, so no page is
     * instantiated.
     */
    private List<PwalEvent> featuredEvents;

    private ViewPager pager;

    public EventMainPagerAdapter(FacebookActivity dashAct, ViewPager pager) {
        this.dashAct = dashAct;
        this.pager = pager;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int fakePos) {
        // fakePos folds onto the event list: with 3 events, page 400 maps to event 1. This needs a
        // non-empty list.
        final int position = (fakePos % featuredEvents.size());
        final PwalEvent event = featuredEvents.get(position);
        final PwalEventData eventData = event.getEvent();

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        final View root = inflater.inflate(R.layout.event_main_pager_page, container, false);
        View btArrowLeft = root.findViewById(R.id.btArrowLeft);
        View btArrowRight = root.findViewById(R.id.btArrowRight);
        bindEventLargePreview(eventData, root, false);
        // The left arrow hides on every page showing the first event; the right arrow hides only
        // on the last page overall. With one event the count is 1, so page 0 hides both.
        if(position!=0){
            btArrowLeft.setOnClickListener(this);
        } else {
            btArrowLeft.setClickable(false);
            btArrowLeft.setVisibility(View.GONE);
        }
        if(fakePos!=getCount()-1){
            btArrowRight.setOnClickListener(this);
        } else {
            btArrowRight.setClickable(false);
            btArrowRight.setVisibility(View.GONE);
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 16 on, a shared-element transition runs on the root under the name
                // eventHeaderBlock. Older versions open the details without options.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Pair<View, String> p1 = Pair.create(root, "eventHeaderBlock");
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(dashAct, p1);
                    EventDetailsActivity.open(dashAct, event, options, false);
                } else {
                    EventDetailsActivity.open(dashAct, event, false);
                }
            }
        });

        ((ViewPager) container).addView(root);
        // Keyed by event index, so pages showing the same event share one key.
        views.put(position, root);
        return root;
    }

    /**
     * Fills an inflated event preview layout and returns the same root. hideArrows can only hide
     * the arrows, never show them.
     */
    public static View bindEventLargePreview(final PwalEventData eventData, View root, boolean hideArrows) {
        final View btArrowLeft = root.findViewById(R.id.btArrowLeft);
        final View btArrowRight = root.findViewById(R.id.btArrowRight);
        if(hideArrows){
            btArrowLeft.setVisibility(View.GONE);
            btArrowRight.setVisibility(View.GONE);
        }
        TextView tvEventMonthName = (TextView)root.findViewById(R.id.tvEventMonthName);
        TextView tvEventMonthNum = (TextView)root.findViewById(R.id.tvEventMonthNum);
        TextView tvEventName = (TextView)root.findViewById(R.id.tvEventName);
        TextView tvEventLocation = (TextView)root.findViewById(R.id.tvEventLocation);
        final ImageView ivEventImageThumbBig = (ImageView)root.findViewById(R.id.ivEventImageThumbBig);
        FontLoader.set(tvEventMonthNum.getContext(),tvEventMonthName, 0);
        FontLoader.set(tvEventMonthNum.getContext(),tvEventMonthNum, 2);
        FontLoader.set(tvEventMonthNum.getContext(),tvEventName, 2);
        FontLoader.set(tvEventMonthNum.getContext(),tvEventLocation, 0);

        tvEventName.setText(eventData.getName());
        // The city is set only when both place and location exist. Otherwise the text view keeps
        // whatever text it had.
        if(eventData.getPlace()!=null && eventData.getPlace().getLocation()!=null)
            tvEventLocation.setText(eventData.getPlace().getLocation().getCity());
        Date eventStartDate = null;
        try {
            // The short month name, in the default locale, and the day of month both come from the
            // start time. A parse failure leaves both texts unchanged and only prints the stack
            // trace.
            eventStartDate = PwalEventData.DATE_FORMAT.parse(eventData.getStartTime());
            Calendar cal = Calendar.getInstance();
            cal.setTime(eventStartDate);
            tvEventMonthName.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
            tvEventMonthNum.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(eventData.getCoverUrl())){
            // The shared Picasso loads it with a callback. If the cover URL fails to load, the
            // cover source is loaded instead when one exists.
            Picasso.with(ivEventImageThumbBig.getContext()).load(eventData.getCoverUrl()).fit().centerCrop().into(ivEventImageThumbBig, new Callback()
            {
                @Override
                public void onSuccess()
                {
                }

                @Override
                public void onError()
                {
                    if(eventData.getCover()!= null && !TextUtils.isEmpty(eventData.getCover().getSource()))
                        Picasso.with(ivEventImageThumbBig.getContext()).load(eventData.getCover().getSource())
                                .fit().centerCrop().into(ivEventImageThumbBig);
                }
            });
        }else {
            // Without a cover URL, a gray placeholder is shown, cropped to fill.
            ivEventImageThumbBig.setImageResource(R.drawable.event_gray);
            ivEventImageThumbBig.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return root;
    }

    @Override
    public int getCount() {
        if(featuredEvents==null) return 0;
        // A single event gives a single page, with no looping.
        if(featuredEvents.size() > 1)
            return PAGER_SIZE;
        else return featuredEvents.size();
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

    // Every page is rebuilt on notifyDataSetChanged, so new events replace the ones shown.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void passNewEvents(List<PwalEvent> featuredEvents) {
        this.featuredEvents = featuredEvents;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btArrowLeft){
            // Arrows move relative to the current page, so this one listener serves every page.
            pager.setCurrentItem(pager.getCurrentItem()-1);
        }else if(view.getId() == R.id.btArrowRight){
            pager.setCurrentItem(pager.getCurrentItem()+1);
        }
    }
}
