/*
 * Shows the notification-sound settings from R.xml.settings and keeps the sound picker's enabled
 * state and summary in line with stored and newly chosen values. onCreate binds the screen to the
 * pwal_prefs file, registers this fragment as the change listener for both preferences, writes the
 * XML defaults, then applies the stored values once. Later edits arrive through
 * onPreferenceChange, which sends the checkbox value to enableRingToneChoiceSetting and the
 * ringtone value to updateRingtoneChoice. setPushEnabledProperty is a static helper that records
 * push state as an analytics property.
 */
package com.evrario.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.evrario.R;
import com.evrario.util.LogicUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PWALPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    /**
     * Keys used both by findPreference and by the stored-value reads, so they must match the keys
     * in R.xml.settings.
     */
    public static final String RING_TONE_ENABLED = "ring_tone_enabled";
    public static final String RING_TONE_CHOICE = "ring_tone_choice";

    private CheckBoxPreference ring_tone_enabled;
    private RingtonePreference ring_tone_choice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored in the app's own pwal_prefs file, where GcmIntentService and log-out read them.
        getPreferenceManager().setSharedPreferencesName("pwal_prefs");
        // Must follow setSharedPreferencesName so the inflated preferences read and write that
        // file; findPreference below finds nothing until this inflation has run.
        addPreferencesFromResource(R.xml.settings);

        final SharedPreferences sharedPref = LogicUtil.getDefaultSharedPreferences(getActivity());

        ring_tone_enabled = (CheckBoxPreference)findPreference(RING_TONE_ENABLED);
        ring_tone_choice = (RingtonePreference)findPreference(RING_TONE_CHOICE);

        // Both preferences report to onPreferenceChange, which tells them apart by object
        // reference.
        ring_tone_enabled.setOnPreferenceChangeListener(this);
        ring_tone_choice.setOnPreferenceChangeListener(this);

        // Setup defaults if they haven't been set yet.
        PreferenceManager.setDefaultValues(getActivity(), "pwal_prefs", Context.MODE_PRIVATE, R.xml.settings, false);

        // With readAgain false, setDefaultValues writes the XML defaults only if they were never
        // applied before; the fallbacks here (true, null) cover a missing key, and null yields the
        // default-sound summary.
        enableRingToneChoiceSetting(sharedPref.getBoolean(RING_TONE_ENABLED, true));
        updateRingtoneChoice(sharedPref.getString(RING_TONE_CHOICE, null));

    }

    private void enableNotificationSettings(boolean enableNotif, boolean firstTime) {
        ring_tone_enabled.setEnabled(enableNotif);
        ring_tone_choice.setEnabled(enableNotif);

        if (!firstTime) {
            try {
                JSONObject props = new JSONObject();
                props.put("Status updates", LogicUtil.getMixpanelBoolean(enableNotif));
                LogicUtil.sendMixpanelEvent(getActivity(), "DidChangePushPermission", props);

                setPushEnabledProperty(getActivity(), enableNotif);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static so callers outside this fragment can set the "Is push enabled" analytics property
     * with only a Context; the boolean is converted through getMixpanelBoolean first.
     */
    public static void setPushEnabledProperty(Context activity, boolean enableNotif) {
        LogicUtil.setMixpanelProperty(activity, "Is push enabled", LogicUtil.getMixpanelBoolean(enableNotif));
    }

    private void enableRingToneChoiceSetting(boolean enableRingToneChoice) {
        ring_tone_choice.setEnabled(enableRingToneChoice);
    }

    private void updateRingtoneChoice(String newValue) {

        // Null and empty strings both count as no choice and show the default notification sound
        // label.
        if (TextUtils.isEmpty(newValue)) {
            ring_tone_choice.setSummary(getString(R.string.default_notification_sound));
        }
        else {
            // The stored string is parsed as a Uri and resolved through RingtoneManager; when
            // found, the ringtone's title becomes the summary.
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(newValue));
            // The stored ringtone may no longer exist
            if (ringtone == null) {
                ring_tone_choice.setSummary(getString(R.string.default_notification_sound));
            }
            else {
                ring_tone_choice.setSummary(ringtone.getTitle(getActivity()));
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object change) {

        // Reference comparison works because the fields hold the exact Preference objects found in
        // onCreate; the casts rely on the checkbox sending a Boolean and the picker sending a
        // String.
        if (preference == ring_tone_enabled) {
            boolean enableRingToneChoice = (Boolean)change;
            enableRingToneChoiceSetting(enableRingToneChoice);
        }
        else if (preference == ring_tone_choice) {
            String newRingTonePath = (String) change;
            updateRingtoneChoice(newRingTonePath);
        }
        // Returning true accepts every change, so the framework persists the new value; returning
        // false would discard it.
        return true;
    }

}
