package com.evrario.jobs.events;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.birbit.android.jobqueue.Params;
import com.evrario.jobs.BaseJob;
import com.evrario.model.EventListResponseWrapper;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.responses.EventListResponse;
import com.evrario.server.PWALServerApi;
import com.evrario.util.Log;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.Priority;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Loads the featured and then the regular event list and posts each as an EventListResponse. The
 * featured one always comes first and never with null data, because EventsScreen reads its size
 * when the regular list arrives.
 */
public class GetEventsJob extends BaseJob {
    public static final String TAG = "GetEventsJob";

    /**
     * Lists loaded for the splash screen, replayed by EventsScreen instead of a new request. Only
     * successful loads are kept; the filter screen and a joined event clear them.
     */
    public static EventListResponse splashResp;
    public static EventListResponse splashRespFeatured;

    private boolean forceRefresh;
    private boolean splashRequest;

    public GetEventsJob(boolean forceRefresh, boolean splashRequest) {
        super(new Params(Priority.HIGH).requireNetwork().addTags(TAG));
        this.forceRefresh = forceRefresh;
        this.splashRequest = splashRequest;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        for (boolean featured : new boolean[]{true, false}) {
            EventListResponseWrapper wrapper = PWALServerApi.getEventList(getApplicationContext(), featured);
            // A cancelled job posts nothing, so a refetch started after the cancel stays the last
            // one delivered.
            if (isCancelled()) {
                return;
            }
            EventListResponse response = wrapper != null && wrapper.getData() != null ? wrapper.getData() : new EventListResponse();
            if (response.getData() == null) {
                response.setData(new ArrayList<PwalEvent>());
            }
            if (!featured) {
                // The list is drawn under date headers, so it must run from the earliest start.
                Collections.sort(response.getData(), new Comparator<PwalEvent>() {
                    private EventDataDateComparator comparator = new EventDataDateComparator();

                    @Override
                    public int compare(PwalEvent lhs, PwalEvent rhs) {
                        return comparator.compare(lhs.getEvent(), rhs.getEvent());
                    }
                });
            }
            response.setFeatured(featured);
            response.setForceRefresh(forceRefresh);
            if (splashRequest && wrapper != null) {
                if (featured) {
                    splashRespFeatured = response;
                } else {
                    splashResp = response;
                }
            }
            MyApplicationContext.eventBus.post(response);
            saveEvents(response.getData());
        }
    }

    /**
     * Stores the events so that event pushes find their name and cover. Events without a server id
     * have no key and are skipped.
     */
    private void saveEvents(ArrayList<PwalEvent> events) {
        ArrayList<PwalEventData> toSave = new ArrayList<>();
        for (PwalEvent event : events) {
            if (event.getEvent() != null && !TextUtils.isEmpty(event.getEvent().get_id())) {
                toSave.add(event.getEvent());
            }
        }
        try {
            MyApplicationContext.daoSession.getPwalEventDataDao().insertOrReplaceInTx(toSave);
        } catch (Exception e) {
            // Only the push icons depend on this, so a failed write must not stop the lists.
            Log.e(TAG, "could not store events", e);
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        // Failures are posted as empty lists, so nothing is left to retry.
        return 0;
    }

    /**
     * Orders events by start time, earliest first. Events whose start time is missing or does not
     * parse go to the end.
     */
    public static class EventDataDateComparator implements Comparator<PwalEventData> {

        @Override
        public int compare(PwalEventData lhs, PwalEventData rhs) {
            Date lhsDate = getStartDate(lhs);
            Date rhsDate = getStartDate(rhs);
            if (lhsDate == null || rhsDate == null) {
                return lhsDate == null ? (rhsDate == null ? 0 : 1) : -1;
            }
            return lhsDate.compareTo(rhsDate);
        }

        private static Date getStartDate(PwalEventData event) {
            return event == null ? null : parseDate(event.getStartTime());
        }

        /**
         * A time in PwalEventData.DATE_FORMAT, or null when it is missing or does not parse.
         */
        public static Date parseDate(String date) {
            if (TextUtils.isEmpty(date)) {
                return null;
            }
            // DATE_FORMAT is shared and not thread-safe; jobs and the UI both sort with it.
            synchronized (PwalEventData.DATE_FORMAT) {
                try {
                    return PwalEventData.DATE_FORMAT.parse(date);
                } catch (ParseException e) {
                    return null;
                }
            }
        }
    }
}
