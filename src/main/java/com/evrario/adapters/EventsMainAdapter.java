/*
 * Lists events under sticky day headers. A caller-supplied header view sits at position 0, and a
 * loading row sits last while more data is expected. passNewEvents builds headers and headerIDs
 * parallel to adapter positions: index 0 holds the featured label for the top view, and index i+1
 * holds the label for event i. Binding maps position p to events[p-1]. The sticky header library
 * groups rows by getHeaderId and draws labels from onBindHeaderViewHolder. The loading row's
 * presence and position come from HasMoreDataAdapter through getLoadingPos and hasMoreData.
 */
package com.evrario.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.responses.EventJoinedResponse;
import com.evrario.screen.DashboardScreen;
import com.evrario.screen.EventDetailsActivity;
import com.evrario.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventsMainAdapter extends HasMoreDataAdapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<EventsMainAdapter.StickyViewHolder> {
    public static final String TAG = "EventsMainAdapter";

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    /**
     * Produces the full date label. getStringHeader uppercases the result.
     */
    public static final SimpleDateFormat HEADER_DATE_FORMAT = new SimpleDateFormat( "EEEE, MMMM dd,yyyy" );
    public static final SimpleDateFormat HEADER_DATE_FORMAT_SHORT = new SimpleDateFormat( "EEEE" );

    /**
     * Held by reference. Adapter position p shows events.get(p - 1).
     */
    protected List<PwalEvent> events;

    /**
     * Both lists have events.size() + 1 entries and are indexed by adapter position, not by event
     * index.
     */
    protected List<String> headers = new ArrayList<>();
    protected List<Integer> headerIDs = new ArrayList<>();

    protected DashboardScreen mContext;
    /**
     * Reused as the itemView of the position-0 holder.
     */
    private View header;
    private int barHeaderHeight;
    private String multiPeopleGoing;


    public EventsMainAdapter(DashboardScreen context, List<PwalEvent> events, View header) {
        mContext = context;
        passNewEvents(events);
        this.header = header;
        barHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.bar_header_height);
        // Format string that receives the attending count when it is 2 or more.
        multiPeopleGoing = context.getString(R.string.people_going_together);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if(viewType==TYPE_HEADER){
            vh = new HeaderViewHolder(header);
        } else if(viewType == TYPE_LOADING){
            View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_grid_loading, parent, false);
            TextView tvLoadingUsers = (TextView)vw.findViewById(R.id.tvLoadingUsers);
            FontLoader.set(mContext, tvLoadingUsers, 0);
            vh = new HeaderViewHolder(vw);
        } else {
            View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_main_list_item, parent, false);
            vh = new EventRowViewHolder(vw);

            // onBindViewHolder replaces this listener on every bind with one that opens the event
            // details.
            vw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int dataPos= (int)view.getTag();
                    PwalEvent event = events.get(dataPos);
                    Log.i(TAG, "CLICK ON " + event);
                }
            });
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position)==TYPE_ROW) {
            EventRowViewHolder rvh = (EventRowViewHolder) holder;
            // Offset by one because position 0 is the header view. Example: position 3 shows
            // events.get(2).
            int dataPos= position-1;
            holder.itemView.setTag(dataPos);
            final PwalEvent eventWrap = events.get(dataPos);
            PwalEventData event = eventWrap.getEvent();
            if(!TextUtils.isEmpty(event.getCoverUrl())){
                Picasso.with(rvh.itemView.getContext()).load(event.getCoverUrl()).fit().centerCrop().into(rvh.ivEventImageThumb);
            } else {
                rvh.ivEventImageThumb.setImageResource(R.drawable.event_gray);
            }

            rvh.tvEventName.setText(event.getName());

            // headerIDs has events.size() + 1 entries, so this test is true exactly on the last
            // event row. That also holds when a loading row follows it.
            if(headerIDs.size()==position+1){
                rvh.vwDivider.setVisibility(View.INVISIBLE);
            } else {
                //hide divider if at end of group
                if(!headerIDs.get(position).equals(headerIDs.get(position+1))){
                    rvh.vwDivider.setVisibility(View.INVISIBLE);
                } else {
                    rvh.vwDivider.setVisibility(View.VISIBLE);
                }
            }


            // A count of 0 shows empty text, 1 uses the singular string, and anything larger fills
            // the plural format.
            if(event.getAttendingCount()==0){
                rvh.tvNumEventGoers.setText("");
            } else if (event.getAttendingCount()==1){
                rvh.tvNumEventGoers.setText(R.string.one_person_going);
            } else {
                rvh.tvNumEventGoers.setText(String.format(multiPeopleGoing, event.getAttendingCount()));
            }

            rvh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opened with false as its third argument.
                    EventDetailsActivity.open(mContext, eventWrap, false);
                }
            });

            if(eventWrap.is_participant()) {
                rvh.tvJoinedLabel.setVisibility(View.VISIBLE);
            } else {
                rvh.tvJoinedLabel.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header. The loading row is whichever position getLoadingPos
        // names while hasMoreData is true.
        return position==0 ? TYPE_HEADER : isLoadingView(position) ? TYPE_LOADING : TYPE_ROW;
    }

    @Override
    public long getHeaderId(int pos) {
        // Rows with equal ids share one sticky header. The id is the hash of the label text, so
        // rows with the same label group together. The loading row has no label; -1 gives it no
        // sticky header.
        return isLoadingView(pos) ? -1 : headerIDs.get(pos);
    }

    @Override
    public StickyViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View vw = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.events_screen_sticky_header, viewGroup, false);
        return new StickyViewHolder(vw);
    }

    @Override
    public void onBindHeaderViewHolder(StickyViewHolder viewHolder, int pos) {
        // headers is indexed by adapter position. Position 0 holds the featured label and is
        // centred; day labels are left aligned.
        viewHolder.stickyTextView.setText(headers.get(pos));
        if(pos==0){
            viewHolder.stickyTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        } else {
            viewHolder.stickyTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items, header included. Example: 5 events with more data gives 5
        // + 1 + 1 = 7.
        return events!=null ? (events.size()+1+(hasMoreData() ? 1 : 0)) : 0;
    }



    /**
     * This rebuilds every header label from the events' start times. A start time that fails to
     * parse gives its row an empty label and id -1, which has no sticky header.
     */
    public void passNewEvents(List<PwalEvent> events) {
        this.events = events;
        headers.clear();
        headerIDs.clear();
        // Label for position 0. Its id comes from the same hash rule as the day labels.
        headers.add(mContext.getString(R.string.featured));
        headerIDs.add(Math.abs(headers.get(0).hashCode()));
        // today is captured once per call, so labels stay relative to the time of the last
        // passNewEvents call.
        final Calendar today = new GregorianCalendar();
        // A single Calendar is reused; setTime overwrites it for each event.
        Calendar eventDay = new GregorianCalendar();
        for (int i = 0; i < events.size(); i++) {
            PwalEventData event = events.get(i).getEvent();
            try {
                Date eventStartDate  = PwalEventData.DATE_FORMAT.parse(event.getStartTime());
                eventDay.setTime(eventStartDate);
                String headerDateString = getStringHeader(mContext, today, eventDay);
                headers.add(headerDateString);
                headerIDs.add(Math.abs(headerDateString.hashCode()));
            } catch (ParseException e) {
                e.printStackTrace();
                headers.add("");
                headerIDs.add(-1);
            }
        }
    }

    /**
     * Day-of-year and week-of-year are compared within the same year. For example, today on day
     * 100 and an event on day 101 gives "tomorrow"; Dec 31 and Jan 1 too. An event in the same
     * week shows the weekday name, and any other event shows the full date.
     */
    private String getStringHeader(Context context, Calendar today, Calendar eventDate){
        // Works on a clone so that today is not moved. Adding a day to the clone rolls over the
        // year, which is why the tomorrow check compares tomorrow's own YEAR.
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        int todayDay = today.get(Calendar.DAY_OF_YEAR);
        int eventDay = eventDate.get(Calendar.DAY_OF_YEAR);
        int todayWeekNum = today.get(Calendar.WEEK_OF_YEAR);
        int eventWeekNum = eventDate.get(Calendar.WEEK_OF_YEAR);
        boolean sameYear = today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR);
        if(todayDay==eventDay && sameYear){
            return context.getString(R.string.today);
        }
        if(tomorrow.get(Calendar.DAY_OF_YEAR) == eventDay && tomorrow.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR)){
            return context.getString(R.string.tomorrow);
        }
        // WEEK_OF_YEAR follows the Calendar's locale rules for the first day of the week, so which
        // days count as the same week can vary by locale.
        if(todayWeekNum==eventWeekNum && sameYear){
            return HEADER_DATE_FORMAT_SHORT.format(eventDate.getTime()).toUpperCase();
        }
        return HEADER_DATE_FORMAT.format(eventDate.getTime()).toUpperCase();
    }

    @Override
    protected int getLoadingPos() {
        // The loading row is the last position, because getItemCount adds it only while
        // hasMoreData is true.
        return getItemCount() - 1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventJoinedResponse eventJoinedResponse){
        if(events==null) return;
        if(!eventJoinedResponse.success){
            return;
        }
    }


    public void onDestroy() {
    }

    /**
     * Sticky header holder. Its text and gravity are set per group in onBindHeaderViewHolder.
     */
    public static class StickyViewHolder extends RecyclerView.ViewHolder {

        public TextView stickyTextView;

        public StickyViewHolder(final View itemView) {
            super(itemView);
              stickyTextView = (TextView)itemView.findViewById(R.id.stickyTextView);
            FontLoader.set(itemView.getContext(), stickyTextView, 0);
        }
    }

    /**
     * Wraps both the top header view and the loading row. Neither needs fields or binding.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class EventRowViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivEventImageThumb;
        public TextView tvEventName;
        public TextView tvNumEventGoers;
        public TextView tvJoinedLabel;
        public View vwDivider;

        public EventRowViewHolder(View itemView) {
            super(itemView);
            ivEventImageThumb = (ImageView)itemView.findViewById(R.id.ivEventImageThumb);
            tvEventName = (TextView)itemView.findViewById(R.id.tvEventName);
            tvNumEventGoers = (TextView)itemView.findViewById(R.id.tvNumEventGoers);
            tvJoinedLabel = (TextView)itemView.findViewById(R.id.tvJoinedLabel);
            vwDivider = itemView.findViewById(R.id.vwDivider);
            FontLoader.set(itemView.getContext(), tvEventName, 2);
            FontLoader.set(itemView.getContext(), tvNumEventGoers, 3);
            FontLoader.set(itemView.getContext(), tvJoinedLabel, 1);
        }
    }
}
