package com.evrario.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.jobs.events.GetEventsJob;
import com.evrario.model.PwalEventData;
import com.evrario.screen.AddEventActivity;
import com.evrario.util.FontLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Lists events under sticky date headers. Position 0 is the header view, 1 to events.size() are
 * event rows, and events.size() + 1 is the footer. One loading position follows when more data is
 * available.
 */
public class AddFBEventsAdapter extends HasMoreDataAdapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<AddFBEventsAdapter.StickyViewHolder> {
  public static final String TAG = "AddFBEventsAdapter";

  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  public static final SimpleDateFormat HEADER_DATE_FORMAT = new SimpleDateFormat("MMMM yyyy");
  public static final SimpleDateFormat HEADER_DATE_FORMAT_SHORT = new SimpleDateFormat("EEEE");

  private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
  // IF the view under inflation and population is header or Item
  private static final int TYPE_ROW = 1;
  private static final int TYPE_FOOTER = 2;
  protected AddEventActivity mContext;  // Activity's reference is passed here, so we can use inbuilt methods of Activity class
  protected List<PwalEventData> events = new ArrayList<>();  // Events shown in the rows, sorted by start date
  protected List<String> headers = new ArrayList<>();  // Sticky header text for each adapter position
  protected List<Integer> headerIDs = new ArrayList<>();  // Sticky header id for each adapter position
  private View header;
  private View footer;


  /**
   * mContext must be set before passNewEvents, which reads the header strings through it.
   */
  public AddFBEventsAdapter(AddEventActivity context, List<PwalEventData> events, View header, View footer) {
    this.mContext = context;
    passNewEvents(events);
    this.header = header;
    this.footer = footer;
  }

  // Number of events plus the header and footer views, plus the loading view when more data is available
  @Override
  public int getItemCount() {
    if (events != null) {
      // Header view at position 0 and footer view at events.size() + 1.
      int size = events.size() + 2; //2 são os 2 headers
      if (hasMoreData()) {
        size++;
      }
      return size;
    } else {
      return 0;
    }
  }

  @Override
  public long getHeaderId(int pos) {
    // headerIDs holds one entry per header, row and footer position, as built by passNewEvents. The
    // loading position has none and, like the header and footer, no sticky header.
    return isLoadingView(pos) ? -1 : headerIDs.get(pos);
  }


  @Override
  public void onBindHeaderViewHolder(StickyViewHolder viewHolder, int pos) {
    viewHolder.stickyTextView.setText(headers.get(pos));
  }

  // This method creates a new instance of the ViewHolder class for Sticky Header TextView
  @Override
  public StickyViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
    View vw = LayoutInflater.from(viewGroup.getContext())
      .inflate(R.layout.add_event_list_sticky_header, viewGroup, false);
    return new StickyViewHolder(vw);
  }

  // This method creates a new instance of the ViewHolder class for Normal Items
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder vh;

    // The same header and footer View objects are handed out each time, and these holders are
    // never bound.
    if (viewType == TYPE_HEADER) {
      vh = new HeaderViewHolder(header);
    } else if (viewType == TYPE_FOOTER) {
      vh = new HeaderViewHolder(footer);
    } else {
      // TYPE_LOADING is the type getItemViewType returns for the loading position.
      if (viewType == TYPE_LOADING) {
        View vw = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.user_grid_loading, parent, false);
        TextView tvLoadingUsers = (TextView) vw.findViewById(R.id.tvLoadingUsers);
        FontLoader.set(mContext, tvLoadingUsers, 0);
        vh = new HeaderViewHolder(vw);
      } else {
        // Inflating the list item row layout
        View vw = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.event_add_list_item, parent, false);
        vh = new EventRowViewHolder(vw);
        vw.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The data position comes from the tag set in onBindViewHolder, so a recycled row
            // opens the event it currently shows.
            int dataPos = (Integer) view.getTag();
            PwalEventData event = events.get(dataPos);
            Log.i(TAG, "CLICK ON " + event);
            mContext.launchEventCheckJob(event);
          }
        });
      }
    }
    return vh;

  }

  // This method is called in order to assign values to the views created in the OnCreateViewHolder method.
  // Position zero is the header view, so the event shown at a row is taken from position - 1.
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    if (getItemViewType(position) == TYPE_ROW) {
      // Cast holder to EventRowViewHolder and set data
      final EventRowViewHolder rvh = (EventRowViewHolder) holder;
      final int dataPos = position - 1;
      holder.itemView.setTag(dataPos);
      final PwalEventData event = events.get(dataPos);

      // The shared Picasso's callback falls back to the cover source when coverUrl fails to load.
      // Without a coverUrl the gray placeholder is shown and the cover source is not tried.
      if (!TextUtils.isEmpty(event.getCoverUrl())) {
        Picasso.with(rvh.itemView.getContext()).load(event.getCoverUrl())
          .fit()
          .centerCrop()
          .into(rvh.ivEventImageThumb, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
              if (event.getCover() != null && !TextUtils.isEmpty(event.getCover().getSource())) {
                Picasso.with(rvh.itemView.getContext())
                  .load(event.getCover().getSource())
                  .fit()
                  .centerCrop()
                  .into(rvh.ivEventImageThumb);
              }
            }
          });
      } else {
        rvh.ivEventImageThumb.setImageResource(R.drawable.event_gray_small);
      }
      rvh.tvEventName.setText(event.getName());
      // The divider hides on the last row of each sticky group. The last event row compares with
      // the footer entry, -1, so it hides too. The first branch is only true at the footer
      // position.
      if (headerIDs.size() == position + 1) {
        rvh.vwDivider.setVisibility(View.INVISIBLE);
      } else if (!headerIDs.get(position).equals(headerIDs.get(position + 1))) {
        rvh.vwDivider.setVisibility(View.INVISIBLE);
      } else {
        rvh.vwDivider.setVisibility(View.VISIBLE);
      }
      if (event.getPlace() != null && event.getPlace().getLocation() != null) {
        rvh.tvEventCity.setText(event.getPlace().getLocation().getCity());
      } else {
        // Clears text left over from a recycled row.
        rvh.tvEventCity.setText("");
      }
      Date eventStartDate;
      try {
        eventStartDate = PwalEventData.DATE_FORMAT.parse(event.getStartTime());
        Calendar cal = Calendar.getInstance();
        cal.setTime(eventStartDate);

        rvh.tvEventMonthName.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        rvh.tvEventMonthNum.setText(String.valueOf(cal.get(Calendar.DATE))
        );
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }

  // View Holder for the event rows.
  // Declare and initialize all your view items here, so that when the view is reused
  // by the layout manager, you need not call cost operations such as findViewById
  // on these views
  private static class EventRowViewHolder extends RecyclerView.ViewHolder {

    public ImageView ivEventImageThumb;
    public TextView tvEventName;
    public TextView tvEventCity;
    public TextView tvEventMonthName;
    public TextView tvEventMonthNum;
    public View vwDivider;

    public EventRowViewHolder(View itemView) {
      super(itemView);
      ivEventImageThumb = (ImageView) itemView.findViewById(R.id.ivEventImageThumb);
      tvEventName = (TextView) itemView.findViewById(R.id.tvEventName);
      tvEventCity = (TextView) itemView.findViewById(R.id.tvEventCity);
      tvEventMonthName = (TextView) itemView.findViewById(R.id.tvEventMonthName);
      tvEventMonthNum = (TextView) itemView.findViewById(R.id.tvEventMonthNum);
      vwDivider = itemView.findViewById(R.id.vwDivider);

      FontLoader.set(itemView.getContext(), tvEventName, 2);
      FontLoader.set(itemView.getContext(), tvEventCity, 3);
      FontLoader.set(itemView.getContext(), tvEventMonthName, 0);
      FontLoader.set(itemView.getContext(), tvEventMonthNum, 0);

    }
  }


  // The sticky Header View Holder, holding a single TextView
  //_______________________________________________HEADER VIEW__________________________________________________
  public static class StickyViewHolder extends RecyclerView.ViewHolder {
    public TextView stickyTextView;

    public StickyViewHolder(View itemView) {
      super(itemView);
      stickyTextView = (TextView) itemView.findViewById(R.id.stickyTextView);
      FontLoader.set(itemView.getContext(), stickyTextView, 1);
    }

  }

  /**
   * Merges the given events with those already held and sorts them with EventDataDateComparator.
   * It then rebuilds headers and headerIDs to match the new positions.
   */
  public void passNewEvents(List<PwalEventData> events) {

    ArrayList<PwalEventData> newList = new ArrayList<>();
    newList.addAll(this.events);
    newList.addAll(events);
    Collections.sort(newList, new GetEventsJob.EventDataDateComparator());

    // One reference time for the whole rebuild, so every row is compared with the same today.
    final Calendar today = new GregorianCalendar();
    final Calendar eventDay = new GregorianCalendar();

    //_______________________________________________ADD EVENTS TO LIST________________________________________
    headers.clear();
    headerIDs.clear();

    // -1 marks positions without a sticky header. The Math.abs below keeps event ids from ever
    // equalling -1, so no row groups with them.
    headers.add("");  // Entry for the header view at position zero
    headerIDs.add(-1);  // Entry for the header view at position zero

    Date eventStartDate;
    for (int i = 0; i < newList.size(); i++) {
      PwalEventData event = newList.get(i);
      try {
        eventStartDate = PwalEventData.DATE_FORMAT.parse(event.getStartTime());

        eventDay.setTime(eventStartDate);
        String headerDateString = getStringHeader(mContext, today, eventDay);
        headers.add(headerDateString);
        headerIDs.add(Math.abs(headerDateString.hashCode()));  // Rows with the same header text share one sticky header
      } catch (ParseException e) {
        // A start time that fails to parse gives its row no sticky header (a negative id), so
        // headers and headerIDs still hold one entry per position. -2, not the footer's -1, so the
        // last such row still hides its divider.
        e.printStackTrace();
        headers.add("");
        headerIDs.add(-2);
      }
    }
    headers.add("");  // Entry for the footer view
    headerIDs.add(-1);  // Entry for the footer view
    this.events = newList;
  }

  /**
   * Returns the today string for the same day of year and tomorrow for the next day. Within the
   * same week of year it returns the upper-cased weekday name; otherwise, the upper-cased month
   * and year.
   */
  private String getStringHeader(Context context, Calendar today, Calendar eventDate) {

    int todayDay = today.get(Calendar.DAY_OF_YEAR);
    int todayWeekNum = today.get(Calendar.WEEK_OF_YEAR);

    int eventDay = eventDate.get(Calendar.DAY_OF_YEAR);
    int eventWeekNum = eventDate.get(Calendar.WEEK_OF_YEAR);
    Calendar tomorrow = (Calendar) today.clone();
    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
    boolean sameYear = today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR);

    String headerDateString;
    if (todayDay == eventDay && sameYear) {
      headerDateString = context.getString(R.string.today);
    } else if (tomorrow.get(Calendar.DAY_OF_YEAR) == eventDay && tomorrow.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR)) {
      headerDateString = context.getString(R.string.tomorrow);
    } else {
      if (todayWeekNum == eventWeekNum && sameYear) {
        headerDateString = HEADER_DATE_FORMAT_SHORT.format(eventDate.getTime()).toUpperCase();
      } else {
        headerDateString = HEADER_DATE_FORMAT.format(eventDate.getTime()).toUpperCase();
      }
    }
    return headerDateString;
  }

  @Override
  public int getItemViewType(int position) {
    // The loading check comes before the footer check. With more data, the loading position is one
    // past the footer.
    return position == 0 ? (TYPE_HEADER) : (isLoadingView(position) ? TYPE_LOADING : (position == events.size() + 1 ? TYPE_FOOTER : TYPE_ROW));
  }

  @Override
  protected int getLoadingPos() {
    // The loading view always takes the last position.
    return getItemCount() - 1;
  }

  private static class HeaderViewHolder extends RecyclerView.ViewHolder {
    public HeaderViewHolder(View itemView) {
      super(itemView);
    }
  }
}
