/*
 * Shows a horizontally paged carousel of recommendations that mixes users and events and wraps
 * around the data. passNewItems builds the item list from a server response, and passBackupUser
 * replaces it with a single user; both call notifyDataSetChanged so the pager rebuilds its pages.
 * The pager is given up to 800 virtual positions. instantiateItem folds each position back onto
 * the list with a modulo, inflates one shared page layout and passes it to the user binder or the
 * event binder. Arrow buttons on each page go through onClick, which moves the pager one position
 * left or right.
 */
package com.evrario.adapters;

import android.content.res.Resources;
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
import com.evrario.model.Broadcast;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.User;
import com.evrario.model.responses.RecommendedResponse;
import com.evrario.screen.EventDetailsActivity;
import com.evrario.screen.FacebookActivity;
import com.evrario.screen.UserScreenActivity;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoPagerAdapter extends PagerAdapter implements
			View.OnClickListener {

	/**
	 * Half of PAGER_SIZE; used as a starting item, it leaves 400 virtual pages on each side to
	 * swipe through.
	 */
	public static final int PAGER_MIDDLE = 400;

	/**
	 * Virtual page count reported whenever more than one item exists, so the carousel repeats the
	 * data many times over.
	 */
	private static final int PAGER_SIZE = 800;

	private ViewPager pager;

	/**
	 * Inflated pages; entries are added in instantiateItem and removed in destroyItem.
	 */
	private SparseArray<View> views = new SparseArray<View>();

	private FacebookActivity dashAct;

	/**
	 * Items in display order; passNewItems appends to this list without clearing it, while
	 * passBackupUser replaces its contents.
	 */
	private List<RecoItem> recoItems = new ArrayList<RecoItem>();

	/**
	 * Set true when the backup user replaces the list and reset to false after a normal update.
	 */
	private boolean updateFailed = false;

	public RecoPagerAdapter(FacebookActivity dashAct, ViewPager pager) {
		this.dashAct = dashAct;
		this.pager = pager;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int fakePos) {
		// The pager works with virtual positions; map them back onto the data.
		int position = fakePos % recoItems.size();

		RecoItem recoItem = recoItems.get(position);
		View root = LayoutInflater.from(container.getContext()).inflate(
				R.layout.reco_universal_page, container, false);

		View btArrowLeft = root.findViewById(R.id.btArrowLeft);
		View btArrowRight = root.findViewById(R.id.btArrowRight);
		// The left arrow is hidden on every page that shows the first item, judged by data index,
		// while the right arrow below is hidden only on the last virtual page.
		if (position != 0) {
			btArrowLeft.setOnClickListener(this);
		}
		else {
			btArrowLeft.setClickable(false);
			btArrowLeft.setVisibility(View.GONE);
		}
		if (fakePos != getCount() - 1) {
			btArrowRight.setOnClickListener(this);
		}
		else {
			btArrowRight.setClickable(false);
			btArrowRight.setVisibility(View.GONE);
		}

		// Broadcast and super-local items both carry a user, so every type except events goes to
		// the user binder.
		if (recoItem.getType() == RecoItem.TYPE_EVENT) {
			bindRecomendedViewComponents(dashAct, root,
					recoItem.getEvent());
		}
		else {
			bindRecomendedViewComponents(dashAct, root,
					recoItem.getUser());
		}

		((ViewPager) container).addView(root);
		views.put(position, root);
		return root;
	}

	@Override
	public int getCount() {
		// Example: 0 items give 0 pages, 1 item gives 1 page with no wrapping, and 2 or more give
		// 800 virtual pages.
		return recoItems != null ? (recoItems.size() > 1 ? PAGER_SIZE : recoItems
				.size()) : 0;
	}

	/**
	 * Number of real items, unlike getCount, which may return the virtual count of 800.
	 */
	public int getDataCount() {
		return recoItems.size();
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object object) {
		View view = (View) object;
		((ViewPager) collection).removeView(view);
		views.remove(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison is enough.
		return view == object;
	}

	/**
	 * Appends items in three groups: every broadcast user, then at most five events, then super
	 * locals until the running count reaches 20.
	 */
	public void passNewItems(RecommendedResponse recommendedResponse) {
		int numRecoItems = 0;
		for (int i = 0; i < recommendedResponse.getBroadcastUsers().size(); i++) {
			RecoItem recoItem = RecoItem.newInstanceBroadcast(recommendedResponse
					.getBroadcastUsers().get(i));
			recoItems.add(recoItem);
			numRecoItems++;
		}

		ArrayList<PwalEvent> eventsToAdd = new ArrayList<PwalEvent>();
		ArrayList<PwalEvent> featuredEvents = new ArrayList<PwalEvent>();
		ArrayList<PwalEvent> unFeaturedEvents = new ArrayList<PwalEvent>();
		for (int i = 0; i < recommendedResponse.getEvents().size(); i++) {
			// A null featured flag counts as not featured.
			if ((recommendedResponse.getEvents().get(i).getEvent()
					.getFeatured() != null)
					? (recommendedResponse.getEvents().get(i).getEvent()
							.getFeatured())
					: false) {
				// featured
				featuredEvents.add(recommendedResponse.getEvents().get(i));
			}
			else {
				unFeaturedEvents.add(recommendedResponse.getEvents().get(i));
			}
		}

		// Featured events fill the five event slots first, and unfeatured ones fill only what is
		// left. Example: 2 featured and 6 unfeatured events give both featured ones plus the first
		// 3 unfeatured.
		for (int i = 0; i < featuredEvents.size(); i++) {
			eventsToAdd.add(featuredEvents.get(i));
			if (eventsToAdd.size() == 5) {
				break;
			}
		}
		if (eventsToAdd.size() < 5) {
			// need more
			for (int i = 0; i < unFeaturedEvents.size(); i++) {
				eventsToAdd.add(unFeaturedEvents.get(i));
				if (eventsToAdd.size() == 5) {
					break;
				}
			}
		}
		for (int i = 0; i < eventsToAdd.size(); i++) {
			RecoItem recoItem = RecoItem.newInstanceEvent(eventsToAdd.get(i));
			recoItems.add(recoItem);
			numRecoItems++;
			// The count already includes the broadcast users, so adding events stops as soon as
			// the total hits exactly 20.
			if (numRecoItems == 20) {
				break;
			}
		}

		// Example: 3 broadcast users and 5 events make 8 items, so at most 12 super locals are
		// added.
		if (numRecoItems < 20) {
			// did not get enough, so add super locals
			for (int i = 0; i < recommendedResponse.getSuperLocals().size(); i++) {
				RecoItem recoItem = RecoItem.newInstanceSuperLocal(recommendedResponse
						.getSuperLocals().get(i));
				recoItems.add(recoItem);
				numRecoItems++;
				if (numRecoItems == 20) {
					break;
				}
			}
		}
		updateFailed = false;
		// Rebuilds the pager, because getCount may jump, for example from 0 or 1 to 800.
		notifyDataSetChanged();
	}

	/**
	 * Replaces every item with this one user, shown as a super local, and marks the update as
	 * failed. getCount then becomes 1, so the pager does not wrap.
	 */
	public void passBackupUser(User backupUser) {
		RecoItem recoItem = RecoItem.newInstanceSuperLocal(backupUser);
		recoItems.clear();
		recoItems.add(recoItem);
		updateFailed = true;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btArrowLeft) {
			// Steps one virtual position; instantiateItem maps the new position onto the data
			// through its modulo.
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
		else if (view.getId() == R.id.btArrowRight) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}
	}

	/**
	 * Fills the shared page layout for a user. The photo is resized to the reco_user_photo_size
	 * dimension on both sides and center-cropped, and a tap anywhere on the page opens the user's
	 * profile screen.
	 */
	public static void bindRecomendedViewComponents(final FacebookActivity dashAct,
			View parent, final User user) {

		ImageView ivRecoStatus = (ImageView) parent
				.findViewById(R.id.userImage);
		Picasso.with(dashAct).load(user.getPicture())
				.resizeDimen(R.dimen.reco_user_photo_size, R.dimen.reco_user_photo_size)
				.centerCrop().into(ivRecoStatus);
		ImageView ivRecoBadge = (ImageView) parent
				.findViewById(R.id.ivRecoBadge);

		View onlineIndicator = parent.findViewById(R.id.onlineIndicator);
		TextView userStatus = (TextView) parent.findViewById(R.id.userStatus);
		TextView userName = (TextView) parent.findViewById(R.id.userName);
		TextView userDistance = (TextView) parent
				.findViewById(R.id.userDistance);

		FontLoader.set(dashAct, userStatus, 0);
		FontLoader.set(dashAct, userName, 0);
		FontLoader.set(dashAct, userDistance, 0);

		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("onClick", "onClick ID " + user.getId() + " | " + user.getHref());
				UserScreenActivity.openFromTap(dashAct, user,
						UserScreenActivity.SCREEN_PROFILE, true, null);
			}
		});

		// An age of 0 is shown as "?", which gives a line of the form name | ? | gender.
		String userAge = user.getAge() == 0 ? "?" : String.valueOf(user.getAge());
		String nameAgeGenderLocation = user.getName() + " | " + userAge + " | "
				+ user.getGender();
		userName.setText(nameAgeGenderLocation);

		// Handle broadcast
		String msg = null;
		Broadcast broadcast = user.getBroadcast();
		if (broadcast != null) {
			// The status becomes the broadcast message. When the venue has a non-empty name, the
			// message is extended with the localized "at" word and that name.
			msg = broadcast.getMessage();
			if (broadcast.getVenue() != null) {
				if (!TextUtils.isEmpty(broadcast.getVenue().getName())) {
					msg = msg + " " + dashAct.getString(R.string.at) + " "
							+ broadcast.getVenue().getName();
				}
			}
		}
		String name = user.getName();
		// set the user status
		boolean showSuperLocalPin = user.isSuperLocal();
		boolean showLocalPin = user.getLocal();
		// Without a broadcast message, the status shows a super-local label before the name, or
		// else a local label, or else the plain name. Super local wins when both flags are set.
		if (!TextUtils.isEmpty(msg)) {
			userStatus.setText(" \"" + msg + "\"");
		}
		else {
			if (showSuperLocalPin) {
				userStatus.setText(dashAct.getString(R.string.super_local) + ": "
						+ name);
			}
			else if (showLocalPin) {
				userStatus.setText(dashAct.getString(R.string.local) + ": "
						+ name);
			}
			else {
				// normal user
				userStatus.setText(name);
			}
		}
		// set the super local badge
		if (showSuperLocalPin) {
			ivRecoBadge.setVisibility(View.VISIBLE);
		}
		else {
			ivRecoBadge.setVisibility(View.GONE);
		}
		String distance = user.getDistance();
		// A null or empty distance hides the field instead of showing a bare " km".
		if (!TextUtils.isEmpty(distance)) {
			userDistance.setText(distance + " km");
		}
		else {
			userDistance.setVisibility(View.GONE);
		}
		// setOnlineStatusBadge styles the indicator, and the indicator is then made visible in
		// every case.
		User.setOnlineStatusBadge(onlineIndicator, user);
		onlineIndicator.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the same layout for an event: its picture or a gray placeholder, a dated title and an
	 * attendance subtitle. Distance and the online indicator are hidden, and the badge is always
	 * shown.
	 */
	public static void bindRecomendedViewComponents(final FacebookActivity dashAct,
			View parent, final PwalEvent event) {

		final PwalEventData eventData = event.getEvent();

		ImageView ivRecoStatus = (ImageView) parent
				.findViewById(R.id.userImage);

		String pictureUrl = eventData.getFullPicture();
		if (!TextUtils.isEmpty(pictureUrl)) {
			Picasso.with(dashAct).load(pictureUrl)
				.resizeDimen(R.dimen.reco_user_photo_size, R.dimen.reco_user_photo_size)
				.centerCrop().into(ivRecoStatus);
		}
		else {
			ivRecoStatus.setImageResource(R.drawable.event_gray);
		}
		ImageView ivRecoBadge = (ImageView) parent
				.findViewById(R.id.ivRecoBadge);

		View onlineIndicator = parent.findViewById(R.id.onlineIndicator);
		TextView userStatus = (TextView) parent.findViewById(R.id.userStatus);
		TextView userName = (TextView) parent.findViewById(R.id.userName);
		TextView userDistance = (TextView) parent
				.findViewById(R.id.userDistance);

		FontLoader.set(dashAct, userStatus, 0);
		FontLoader.set(dashAct, userName, 0);
		FontLoader.set(dashAct, userDistance, 0);

		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Analytics properties are gathered first. A null featured flag reports "No", and
				// the city is added only when both place and location exist. A JSON failure is
				// only printed, and the details screen opens in either case.
				try {
					JSONObject props = new JSONObject();
					props.put("Featured", eventData.getFeatured() != null
							&& eventData.getFeatured()
							? "Yes"
							: "No");
					props.put("Event name", eventData.getName());
					props.put("Event date", eventData.getStartTime());
					if (eventData.getPlace() != null
							&& eventData.getPlace().getLocation() != null) {
						props.put("Event city", eventData.getPlace().getLocation()
								.getCity());
					}
					props.put("Event ID", eventData.getFacebookId());
					props.put("Attending", eventData.getAttendingCount());
					props.put("Joined", event.is_participant()
							? "Yes"
							: "No");
					LogicUtil.sendMixpanelEvent(dashAct, "DidTapRecommendedEvent", props);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				EventDetailsActivity.open(dashAct, event, false);
			}
		});

		String title = eventData.getName();
		try {
			// format event date
			Date eventStartDate = PwalEventData.DATE_FORMAT.parse(eventData
					.getStartTime());
			Calendar cal = Calendar.getInstance();
			cal.setTime(eventStartDate);
			title = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale
					.getDefault())
					+ " "
					+ String.valueOf(cal.get(Calendar.DATE))
					+ ": "
					+ eventData.getName();
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		userStatus.setText(title);

		Resources res = dashAct.getResources();
		// The attendance count includes the viewer when they have joined. The third branch of each
		// group passes the count minus one, so 5 attending gives 4.
		int attendingCount = eventData.getAttendingCount();
		String attendingSubtitle;
		if (event.is_participant()) {
			if (attendingCount == 1) {
				// just you
				attendingSubtitle = res.getString(R.string.event_reco_sub_1_joined);
			}
			else if (attendingCount == 2) {
				// just you and one more
				attendingSubtitle = res.getString(R.string.event_reco_sub_2_joined);
			}
			else {
				// format only the number of OTHER people attending
				attendingSubtitle = String.format(res
						.getString(R.string.event_reco_sub_3_joined),
						(attendingCount - 1));
			}
		}
		else {
			// Non-participants get the event's participating text formatted in, together with the
			// reduced count once there are 3 or more attendees.
			if (attendingCount == 1) {
				attendingSubtitle = String.format(res
						.getString(R.string.event_reco_sub_1_unjoined),
						eventData.getParticipatingText());
			}
			else if (attendingCount == 2) {
				attendingSubtitle = String.format(res
						.getString(R.string.event_reco_sub_2_unjoined),
						eventData.getParticipatingText());
			}
			else {
				// format participating text plus the number of others attending
				attendingSubtitle = String.format(res
						.getString(R.string.event_reco_sub_3_unjoined),
						eventData.getParticipatingText(), (attendingCount - 1));
			}
		}
		userName.setText(attendingSubtitle);

		// don't show distance
		userDistance.setVisibility(View.GONE);

		// show badge
		ivRecoBadge.setVisibility(View.VISIBLE);
		// don't show online status
		onlineIndicator.setVisibility(View.GONE);
	}

	/**
	 * One recommendation: a type tag plus either a user (broadcast or super local) or an event.
	 * Each factory sets the type and the matching payload, leaving the other payload null.
	 */
	private static class RecoItem {

		public static final int TYPE_BROADCAST = 0;

		public static final int TYPE_EVENT = 1;

		public static final int TYPE_SUPER_LOCAL = 2;

		private int type;

		private User user;

		private PwalEvent event;

		public static RecoItem newInstanceBroadcast(User broadcastUser) {
			RecoItem recoItem = new RecoItem();
			recoItem.setType(TYPE_BROADCAST);
			recoItem.setUser(broadcastUser);
			return recoItem;
		}

		public static RecoItem newInstanceSuperLocal(User superLocal) {
			RecoItem recoItem = new RecoItem();
			recoItem.setType(TYPE_SUPER_LOCAL);
			recoItem.setUser(superLocal);
			return recoItem;
		}

		public static RecoItem newInstanceEvent(PwalEvent event) {
			RecoItem recoItem = new RecoItem();
			recoItem.setType(TYPE_EVENT);
			recoItem.setEvent(event);
			return recoItem;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public PwalEvent getEvent() {
			return event;
		}

		public void setEvent(PwalEvent event) {
			this.event = event;
		}
	}
}
