/*
 * Shows the notification settings: three single-choice lists for nearby status, new messages and
 * tips, a preference fragment, and a banner shown when the system has notifications for the app
 * turned off. Each list reports changes through onItemSelected, which maps the chosen index to
 * labels for an analytics event and user property, and for the nearby list alone queues a server
 * update job. onResume rechecks the system notification state whenever the screen returns, and the
 * banner's button opens the app's system settings page.
 */
package com.evrario.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.R;
import com.evrario.component.SingleItemCheckedList;
import com.evrario.fragment.PWALPreferenceFragment;
import com.evrario.jobs.NotificationChangeJob;
import com.evrario.util.AppBarManager;
import com.evrario.util.EmojiHelper;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAct extends TrackingActivity implements SingleItemCheckedList.OnItemSelectedListener {


    private AppBarManager mAppBarManager;
    private View vwNotificationsTurnedOff;
    private View btOpenAppSettings;
    private SingleItemCheckedList nearbyList;
    private SingleItemCheckedList newMessagesList;
    private SingleItemCheckedList tipsAndRemindersList;



    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingscreen);

        View appBar = findViewById(R.id.appBar);
        mAppBarManager = new AppBarManager(appBar);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsAct.this.finish();
            }
        });
        mAppBarManager.setTitle(R.string.notification_settings);
        vwNotificationsTurnedOff = findViewById(R.id.vwNotificationsTurnedOff);
        btOpenAppSettings = findViewById(R.id.btOpenAppSettings);

        btOpenAppSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.prefParent, new PWALPreferenceFragment())
                .commit();

        ViewGroup vwnearbyList = (ViewGroup) findViewById(R.id.nearbyList);
        ViewGroup vwnewMessagesList = (ViewGroup) findViewById(R.id.newMessagesList);
        ViewGroup vwtipsAndRemindersList = (ViewGroup) findViewById(R.id.tipsAndRemindersList);

        // Each list is bound to a view group, a string array of options and a preference key;
        // onItemSelected branches on that key, so the strings here must match the ones checked
        // there.
        nearbyList = new SingleItemCheckedList(vwnearbyList, R.array.nearby_party_status_options, "user_nearby_enabled", 0, this, false);
        newMessagesList = new SingleItemCheckedList(vwnewMessagesList, R.array.new_messages_options, "user_messages_enabled", 0, this, false);
        tipsAndRemindersList = new SingleItemCheckedList(vwtipsAndRemindersList, R.array.tips_and_reminders_options, "user_tips_enabled", 0, this, false);

        TextView tvNearbyHeader = (TextView) findViewById(R.id.tvNearbyHeader);
        TextView tvNewMessagesHeader = (TextView) findViewById(R.id.tvNewMessagesHeader);
        TextView tvTipsAndReminders = (TextView) findViewById(R.id.tvTipsAndReminders);

        tvNearbyHeader.setText(EmojiHelper.insert(this, R.string.nearby_party_status, " \ud83c\udf7a"));
        tvNewMessagesHeader.setText(EmojiHelper.insert(this, R.string.new_messages, " \ud83c\udf89"));
        tvTipsAndReminders.setText(EmojiHelper.insert(this, R.string.tips_and_reminders, " \ud83e\udd84"));
    }


    @Override
    protected void onResume() {
        super.onResume();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Checked in onResume rather than onCreate so that coming back from the system settings
        // page updates the banner.
        boolean notificationsOn = notificationManagerCompat.areNotificationsEnabled();
        vwNotificationsTurnedOff.setVisibility(notificationsOn?View.GONE:View.VISIBLE);
    }

    private void openAppSettings(){
        final String packageName = "com.evrario";
        // Tries the app's own details page first; where no activity handles it,
        // ActivityNotFoundException is caught and the generic list of apps is opened instead.
        try {
            //Open the specific App Info page:
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);

        } catch ( ActivityNotFoundException e ) {
            //Open the generic Apps page:
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);

        }
    }

    @Override
    public void onItemSelected(final String preferenceKey, int prefValue) {
        try{
            JSONObject eventProps = new JSONObject();
            // Nearby list indexes 0, 1 and 2 map to All, Highlights, Off in the event, to On,
            // Highlights, Off for the user property, and to the three push values for the server
            // job. Example: choosing index 1 sends Highlights in both analytics calls and
            // highlight_push_notifications to the server.
            if(preferenceKey.equalsIgnoreCase("user_nearby_enabled")){
                String statusValue = null;
                if(prefValue == 0){
                    statusValue = "All";
                }else if(prefValue == 1){
                    statusValue = "Highlights";
                }else if(prefValue == 2){
                    statusValue = "Off";
                }
                // JSONObject.put with a null value removes the key, so an index outside 0 to 2
                // sends the event without this property.
                eventProps.put("Status updates",statusValue);

                String mixpanelStatusValue = null;
                if(prefValue == 0){
                    mixpanelStatusValue = "On";
                }else if(prefValue == 1){
                    mixpanelStatusValue = "Highlights";
                }else if(prefValue == 2){
                    mixpanelStatusValue = "Off";
                }

                LogicUtil.setMixpanelProperty(this, "Status updates", mixpanelStatusValue);

                String finalPushValue;

                String pushValue = null;
                if(prefValue == 0){
                    pushValue = "all_push_notifications";
                }else if(prefValue == 1){
                    pushValue = "highlight_push_notifications";
                }else if(prefValue == 2){
                    pushValue = "disable_push_notifications";
                }
                // Copied into a final local so the anonymous cancel callback below can capture it.
                finalPushValue = pushValue;
                // Any queued NotificationChangeJob is cancelled before the new one is added. After
                // rapid changes an older choice may still be pending, but the jobs' group sends them
                // in order, so the latest is applied last. Only the nearby list queues a server job
                // here.
                MyApplicationContext.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                    @Override
                    public void onCancelled(CancelResult cancelResult) {
                        MyApplicationContext.jobManager.addJobInBackground(new NotificationChangeJob(preferenceKey, finalPushValue));
                    }
                }, TagConstraint.ALL, "NotificationChangeJob");
            }else if(preferenceKey.equalsIgnoreCase("user_messages_enabled")){
                // The messages and tips lists have two options each: index 0 is On and 1 is Off,
                // and neither queues a server job.
                String messagesValue = null;
                if(prefValue == 0){
                    messagesValue = "On";
                }else if(prefValue == 1){
                    messagesValue = "Off";
                }
                eventProps.put("New Messages",messagesValue);

                LogicUtil.setMixpanelProperty(this, "New Messages", messagesValue);
            }else if(preferenceKey.equalsIgnoreCase("user_tips_enabled")){
                String remindersValue = null;
                if(prefValue == 0){
                    remindersValue = "On";
                }else if(prefValue == 1){
                    remindersValue = "Off";
                }
                eventProps.put("Reminders",remindersValue);

                LogicUtil.setMixpanelProperty(this, "Reminders", remindersValue);
            }

            // Sent for every key, including one that matches no branch, in which case the
            // properties are empty.
            LogicUtil.sendMixpanelEvent(this, "DidChangePushPermission", eventProps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
