/*
 * Turns each incoming push intent into an Android notification, or into in-app events alone.
 * onHandleIntent passes non-empty extras to sendNotification when they hold an mp_message key or
 * are a regular GCM message, then releases the receiver's wake lock. sendNotification reads the
 * user's notification settings from shared preferences and hands them to
 * constructPushNotificationMessage. That method maps the bundle's short keys onto a
 * PushNotificationMessage and branches on the type: profile, review, event or chat. Each branch
 * builds a SplashScreen intent carrying the target href and may post bus events or a local
 * broadcast; the method then looks up a picture in the local database and posts the notification.
 */
package com.evrario.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evrario.R;
import com.evrario.events.IncrementUnreadMessagesEvent;
import com.evrario.events.NewChatMessageEvent;
import com.evrario.events.PartyWallMessagedPostedEvent;
import com.evrario.model.PushNotificationMessage;
import com.evrario.model.PwalEvent;
import com.evrario.model.PwalEventData;
import com.evrario.model.PwalEventDataDao;
import com.evrario.model.User;
import com.evrario.model.UserDao;
import com.evrario.model.db.Message;
import com.evrario.screen.SplashScreen;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;

/**
 * This {@link IntentService} does the actual handling of the GCM message.
 * {@link GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while the
 * service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_CHAT_ID = 1;
	/**
	 * Fixed id for every mp_message notification, so a new one replaces the previous one instead
	 * of stacking beside it.
	 */
	public static final int NOTIFICATION_MIXPANEL_ID = 2;

	private static final String SILENT_UPDATE = "1";
	private static final String TARGET_BROADCAST_USER = "1";
	private static final String TARGET_KEY = "target";
	/**
	 * Action of the local broadcast sent for each chat push; the parsed Message rides in its
	 * "message" extra.
	 */
	public static final String KEY_PUSH_RECEIVED = "PUSH_RECEIVED";
	/**
	 * The KEY_OPEN_* and KEY_USER_NAME values are extra keys on the SplashScreen intent; each
	 * carries the href or name of the screen a tap should open.
	 */
	public static final String KEY_OPEN_CHAT = "PUSH_PAYLOAD_CHAT";
	public static final String KEY_OPEN_PROFILE = "PUSH_PAYLOAD_DETAIL";
	public static final String KEY_USER_NAME = "PUSH_PAYLOAD_NAME";
	public static final String KEY_OPEN_MY_REVIEWS = "PUSH_PAYLOAD_REVIEW";
	public static final String KEY_EVENT_HREF = "PUSH_EVENT_HREF";
	public static final String KEY_OPEN_EVENT = "PUSH_PAYLOAD_EVENT";
    public static final String KEY_FROM_MIXPANEL = "FROM_MIXPANEL";
	private static final String CONTENT_AVAILABLE_KEY = "content-available";
	/**
	 * Tag used with the href+type hash id when posting non-mp_message notifications; tag and id
	 * together decide which earlier notification a new one replaces.
	 */
	public static String PWAL_NOTIFICATION_TAG = "pwal_notif";

	/**
	 * Assigned at the start of sendNotification, which must run before
	 * constructPushNotificationMessage posts anything.
	 */
	private NotificationManager mNotificationManager;
	public static final String TAG = GcmIntentService.class.getSimpleName();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPref = LogicUtil.getDefaultSharedPreferences(getApplicationContext());

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			// Send Pwal Notifications | Check settings enabled status stored in local shared preferences file
			Log.i(TAG, "Received: " + extras.toString());
			// Mixpanel has different format so check for this first
			if (intent.getExtras().containsKey("mp_message")) {
				// The mp_message key is tested before the message type, so such pushes take the
				// mp_message path whatever type GCM reports.
				sendNotification(extras, true, sharedPref, intent);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				sendNotification(extras, false, sharedPref, intent);
			}

		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		clearWakeLock(intent);
	}

	// Put the message into a notification and post it.
	private boolean sendNotification(Bundle msg, boolean isMixPanel, SharedPreferences sharedPref, Intent wakefulIntent) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Check Notification Settings on Device
		int hideNearbyNotification = sharedPref.getInt("user_nearby_enabled", 0);
		int hideNewMessageNotification = sharedPref.getInt("user_messages_enabled", 0);
		int hideTipNotification = sharedPref.getInt("user_tips_enabled", 0);

		// The three ints default to 0, which shows every kind. A nearby value of 2 hides profile
		// pushes, a messages value of 1 hides chat pushes, and a tips value of 1 hides mp_message
		// pushes.
		return constructPushNotificationMessage(msg, sharedPref, hideNearbyNotification, hideNewMessageNotification, hideTipNotification, isMixPanel, wakefulIntent);
	}

	private void addSoundToNotification(NotificationCompat.Builder mBuilder, SharedPreferences sharedPref) {
        // Sound is on unless the user turned it off.
        boolean ringToneEnabled = sharedPref.getBoolean("ring_tone_enabled", true);
        if (ringToneEnabled) {
            Uri notification = GcmIntentService.this.getNotifSoundURI(sharedPref);
            if (notification != null) {
                mBuilder.setSound(notification);
            }
        }
    }

    private Uri getNotifSoundURI(SharedPreferences sharedPref) {
        String prefChoice = sharedPref.getString("ring_tone_choice", null);
        // A null or empty stored choice falls back to the system default notification sound;
        // anything else is parsed as a stored ringtone URI.
        return TextUtils.isEmpty(prefChoice) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse(prefChoice);
    }

	private boolean constructPushNotificationMessage(Bundle data, SharedPreferences sharedPref, int hideNearbyNotification, int hideNewMessageNotification, int hideTipNotification, boolean isMixPanel, Intent wakefulIntent) {
		try {
			PushNotificationMessage message = new PushNotificationMessage();
			String chatType = null;
			String dataLoad = null;
			// Keys match case-insensitively and unlisted keys are ignored; if two keys differ only
			// in case, whichever the iteration reaches last wins.
			Iterator<String> it = data.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equalsIgnoreCase("title")) {
					message.setTitle(data.getString(key));
				} else if (key.equalsIgnoreCase("lm")) {
					message.setLastMessage(data.getString(key));
				} else if (key.equalsIgnoreCase("t")) {
					message.setType(data.getString(key));
				} else if (key.equalsIgnoreCase("lmsa")) {
					message.setLastMessageSendDate(data.getString(key));
				} else if (key.equalsIgnoreCase("um")) {
					// A non-numeric "um" value throws here, and the outer catch then drops the
					// whole push without a notification.
					message.setNumberOfUnreadMessages(Integer.parseInt(data
							.getString(key)));
				} else if (key.equalsIgnoreCase("h")) {
					message.setUserHref(data.getString(key));
				} else if (key.equalsIgnoreCase("ct")) {
					chatType = data.getString(key);
				} else if (key.equalsIgnoreCase("d")) {
					dataLoad = data.getString(key);
				} else if (key.equalsIgnoreCase("gcm.notification.body")) {
					message.setBody(data.getString("gcm.notification.body"));
				} else if (key.equalsIgnoreCase("from")) {
					message.setUserId(data.getString("from"));
				}
			}

			// Request code and PendingIntent data (Intent Extra) generated with
			// this hashCode ensure that each user notification will open to the
			// correct screen and correct user that each notification is for.
			int randomCodeForPendingIntent = (message.getUserHref() + message
					.getType()).hashCode();

			// Rewrite a 1.0 href to its 2.0 form.
			message.setUserHref(LogicUtil.replace10HrefWith20(message.getUserHref()));

			String message_id = null;
			String imageURL = null;
			boolean isEvent = false,
					isEventJoined = false;
			// Notification priority, high unless changed below
			int priority = NotificationCompat.PRIORITY_HIGH;

			// Nothing is posted unless a title arrived or this is an mp_message push. The chat
			// branch still needs the title key, even though it later replaces the title.
			if (message.getTitle() != null || isMixPanel) {
				// Rich Push Types
                String source_analytics = null;
				String expandedText = null;
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				// A null type fails this test, so pushes without a "t" key take the chat branch
				// below.
				if (message.getType() != null
						&& !message.getType().equalsIgnoreCase("chat")) {
					if (message.getType() != null
							&& message.getType().equalsIgnoreCase("profile")) {
						// Returning here skips all posting; the caller ignores the return value,
						// which is true on every path.
						if (hideNearbyNotification == 2) return true;
						Intent popupIntent = new Intent(this, SplashScreen.class);
						popupIntent.putExtra(KEY_OPEN_PROFILE,
								message.getUserHref());
						// The action makes each stacked intent distinct under Intent.filterEquals.
						// The PendingIntent is always created with request code 0 and
						// FLAG_UPDATE_CURRENT, so without a distinct action a later push would
						// overwrite the extras of an earlier notification's intent.
						popupIntent.setAction("dummy_" + randomCodeForPendingIntent);
						stackBuilder.addNextIntent(popupIntent);
                    } else if (message.getType() != null
							&& message.getType().equalsIgnoreCase("review")) {
						Intent popupIntent = new Intent(this, SplashScreen.class);
						popupIntent.putExtra(KEY_OPEN_MY_REVIEWS,
								message.getUserHref());
						popupIntent.setAction("dummy_" + randomCodeForPendingIntent);
						stackBuilder.addNextIntent(popupIntent);
						if (message.getTitle() != null
								&& message.getTitle().length() > 0
								&& message.getTitle().contains(":")) {
							// For a title "Name: gave five stars", name becomes "Name" and the
							// title becomes "Name" plus a space and the reviewed_you string. The
							// name also goes to the splash screen.
							String name = message.getTitle().substring(0,
									message.getTitle().indexOf(":"));
							if (!TextUtils.isEmpty(name)) {
								message.setTitle(name + " " + getString(R.string.reviewed_you));
								popupIntent.putExtra(KEY_USER_NAME, name);
							}
						}
					} else if (message.getType() != null && message.getType().equalsIgnoreCase("event")) {
						isEvent = true;
						String thisBod = message.getBody();
						String thisTitl = message.getTitle();
						message.setLastMessage(thisBod);
						message.setTitle(getResources().getString(R.string.app_name));
						try {
							// A null title makes this throw, which lands in the catch with
							// isEventJoined still false, so the later lookup will not replace the
							// title.
							if (thisTitl.equalsIgnoreCase("Event joined")) {
								message.setLastMessage(thisBod);
								isEventJoined = true;
							} else {
								// The body is split on a literal dot. Body "AB. went along" with
								// title "T" gives "AB", so the last message reads "AB.: T".
								String firstName = thisBod.split("\\.")[0];
								message.setLastMessage(firstName + ".: " + thisTitl);
								isEventJoined = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							message.setLastMessage(thisBod);
							message.setTitle(getResources().getString(R.string.app_name));
						}
						Intent popupIntent = new Intent(this, SplashScreen.class);
						popupIntent.putExtra(KEY_OPEN_EVENT,
								message.getUserHref());
						popupIntent.setAction("dummy_" + randomCodeForPendingIntent);
						stackBuilder.addNextIntent(popupIntent);
						// Event notifications get default priority instead of high.
						priority = NotificationCompat.PRIORITY_DEFAULT;
						// Setting message_id here skips the User.idFromHref fallback, so the event
						// table is queried instead of the user table.
						message_id = PwalEventData
								.getIDFromHref(message.getUserHref());
						PwalEvent tempEvent = new PwalEvent();
						PwalEventData tempEventData = new PwalEventData();
						tempEvent.setEvent(tempEventData);
						tempEventData.set_id(PwalEventData
								.getIDFromHref(message.getUserHref()));

						// Posts a stub event holding only the id, flagged true, so bus listeners
						// learn a wall message arrived for that event.
						MyApplicationContext.eventBus.post(new PartyWallMessagedPostedEvent(tempEvent, true));
					}
				} else { // Chat
					Intent notificationIntent = new Intent(this, SplashScreen.class);
					notificationIntent.putExtra(KEY_OPEN_CHAT, message.getUserHref());
					notificationIntent.setAction("dummy_" + randomCodeForPendingIntent);
					stackBuilder.addNextIntent(notificationIntent);

					Intent pushReceivedIntent = new Intent(KEY_PUSH_RECEIVED);
					Message pwalMessage = new Message();

					if (message.getBody() != null
							&& message.getBody().length() > 0
							&& message.getBody().contains(":")) {
						// The +2 skips the colon and one following space: body "Kim: hi there"
						// gives from "Kim" and body "hi there".
						String body = message.getBody()
								.substring(message.getBody().indexOf(":") + 2);
						String from = message.getBody().substring(0, message.getBody().indexOf(":"));

						message.setTitle(from);
						message.setLastMessage(body);
						if (!TextUtils.isEmpty(body)) {
							pwalMessage.setBody(body);
						}
						try {
							LogicUtil.incrementMixpanelProperty(getApplicationContext(), "Messages received");

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Location and venue chats replace the stored body with the "d" payload
						// while the notification keeps the text after the colon. Any other chat
						// type prefixes the title with the sender and the sent_you_a_message
						// string.
						if (!TextUtils.isEmpty(chatType)) {
							if (chatType.equalsIgnoreCase("location")) {
								pwalMessage
										.setMessageType("location");
								pwalMessage.setBody(dataLoad);
							} else if (chatType.equalsIgnoreCase("venue")) {
								pwalMessage
										.setMessageType("venue");
								pwalMessage.setBody(dataLoad);
							} else {
								message.setTitle(from + " "
										+ getString(R.string.sent_you_a_message));
							}
						}
					}

					// Marks the message as incoming, tied to the sender's href and the "lmsa" send
					// date.
					pwalMessage.setFrom("them");
					pwalMessage.setOtherPersonId(message.getUserHref());
					pwalMessage.setSent_at(message.getLastMessageSendDate());

					pushReceivedIntent.putExtra("message", pwalMessage);
					// The broadcast goes out before any suppression check below, so open screens
					// receive the message even when no notification is shown.
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							pushReceivedIntent);

					// With the chat list visible, the message goes to the list over the bus; no
					// notification is shown and the unread count is not incremented.
					if (((MyApplicationContext) getApplication())
							.isChatListScreenOpen()) {
						Log.i("OPEN CHAT", "CHAT LIST SCREEN IS OPEN");
						MyApplicationContext.eventBus
								.post(new NewChatMessageEvent(pwalMessage));
						return true;
					}

					// The message-setting check comes after the broadcast and list event, so
					// turning notifications off still updates in-app screens.
					if (hideNewMessageNotification == 1) return true;
					// check if user is currently chatting with the person sending a message. 
					// If they are currently chatting, do not show notification
					if (((MyApplicationContext) getApplication())
							.isChatScreenOpen()) {
						// check that the person the user is currently chatting
						// with is equal to the person sending the notification
						// to check if the user is currently chatting with the
						// person.
						String newMessageUserHref = message.getUserHref();
						String currentlyOpenUserHref = ((MyApplicationContext) getApplication())
								.getChatActivity().getOpenUserHref();

						if (newMessageUserHref
								.equalsIgnoreCase(currentlyOpenUserHref)) {
							Log.i("OPEN CHAT",
									"CHAT SCREEN IS OPEN AND IS CORRECT USER");
							return true;
						}
						Log.i("OPEN CHAT",
								"CHAT SCREEN IS OPEN BUT NOT SAME USER");
					}

					// Only a chat that reaches a notification bumps the unread badge by one and is
					// tagged with the "msg" category.
					MyApplicationContext.eventBus
							.post(new IncrementUnreadMessagesEvent(1));
					source_analytics = "msg";
				}
				// Profile, review and chat pushes take the user id from the rewritten href.
				if (TextUtils.isEmpty(message_id)) {
					message_id = User.idFromHref(message.getUserHref());
				}

				String messageText = null;
				// A Mixpanel push carries no href, so there is no id to look up (a null id cannot be
				// bound in the query).
				if (!isEvent && !isEventJoined && message_id != null) {
					List<User> user = MyApplicationContext.daoSession
							.getUserDao()
							.queryBuilder()
							.where(UserDao.Properties.Id.eq(message_id)).list();
					// The first matching user's picture becomes the large icon; no match leaves
					// the icon out.
					if (!user.isEmpty()) {
						imageURL = user.get(0).getPicture();
					}
				} else if (isEvent || isEventJoined) {
					// The event's cover image is used only when isEvent is set, and its stored
					// name replaces the title only when isEventJoined is set.
					List<PwalEventData> dbEvent = MyApplicationContext.daoSession
							.getPwalEventDataDao()
							.queryBuilder()
							.where(PwalEventDataDao.Properties._id.eq(message_id)).list();
					if (!dbEvent.isEmpty()) {
						if (isEvent) {
							imageURL = dbEvent.get(0).getCoverUrl();
						}
						if (isEventJoined) {
							message.setTitle(dbEvent.get(0).getName());
						}
					}
				}

				PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				if (isMixPanel) {
					// The tips setting is checked only after the lookups and PendingIntent above,
					// so a hidden tip still costs those queries.
					if (hideTipNotification == 1) return true;

					try {
						// The notification text comes straight from the mp_message value; the
						// title is always the app name.
						messageText = data.getString("mp_message");
						if (messageText != null) {
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
									this).setColor(
									getResources().getColor(R.color.pwal_blue))
									.setSmallIcon(R.drawable.ic_notification)
									.setTicker(messageText)
									.setContentTitle(
											getResources().getString(R.string.app_name))
									.setContentText(messageText)
									.setStyle(
											new NotificationCompat.BigTextStyle()
													.bigText(messageText))
									.setOnlyAlertOnce(false)
									.setAutoCancel(true);
							addSoundToNotification(mBuilder, sharedPref);
							mBuilder.setContentIntent(contentIntent);
							mNotificationManager
									.notify(NOTIFICATION_MIXPANEL_ID,
											mBuilder.build());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// mp_message pushes end here and never reach the general builder below, even
					// when text is missing or building fails.
					return true;
				} else {
					// The last message is preferred over the title. expandedText is still null
					// here, so the big-text style shows the same string.
					messageText = !TextUtils.isEmpty(message.getLastMessage()) ? message
							.getLastMessage() : message.getTitle();
					if ( TextUtils.isEmpty(expandedText) )
						expandedText = messageText;
				}

				// Priority stays high except for event pushes, which set it to default above.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						this)
						.setColor(getResources().getColor(R.color.pwal_blue))
						.setSmallIcon(R.drawable.ic_notification)
						.setTicker(messageText)
						.setContentTitle(message.getTitle())
						.setContentText(messageText)
						.setStyle(
								new NotificationCompat.BigTextStyle()
										.bigText(expandedText)).setPriority(priority)
						.setAutoCancel(true);

				addSoundToNotification(mBuilder, sharedPref);
				mBuilder.setContentIntent(contentIntent);
				if(source_analytics != null)
					mBuilder.setCategory(source_analytics);

				if (!TextUtils.isEmpty(imageURL)) {
					try {
						// Picasso's get() loads synchronously, which the worker thread of
						// onHandleIntent allows. The image is scaled down to the platform's
						// large-icon size, and smaller images are left as they are.
						Bitmap userAvatar = Picasso.with(getApplicationContext()).load(imageURL)
								.resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_height)
								.onlyScaleDown().get();
						mBuilder.setLargeIcon(userAvatar);
					} catch (Exception e) {
						// A failed download only drops the large icon; the notification is still
						// posted.
						e.printStackTrace();
					}
				}
				
				// The id is the hash of the raw href and type taken before the 2.0 rewrite. A null
				// href with type "chat" hashes the string "nullchat", so pushes sharing href and
				// type replace one notification under this tag.
				mNotificationManager.notify(PWAL_NOTIFICATION_TAG,
						randomCodeForPendingIntent,
						mBuilder.build());
			}
		} catch (Exception e) {
			// Any exception drops the notification for that push, but the method still returns
			// normally, so onHandleIntent goes on to release the wake lock.
			e.printStackTrace();
		}
		return true;
	}

	// Must be called to release the WakeLock held from GcmBroadcastReceiver.
	private void clearWakeLock(Intent wakefulIntent) {
		// Must receive the same intent the receiver started this service with, so the matching
		// wake lock is released.
		GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
	}
}
