/*
 * Shows the general settings screen. For the device name and the three list settings, it writes
 * the current stored value into each summary and attaches a listener that keeps the summary in
 * step with later changes. Values are read through AppPreferences, which shares the default
 * preference store with this screen. The listener classes use this fragment's logger and
 * resources, so the logger is package-visible.
 */
package com.galsario.m360.preference;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import keep.annotation.KeepClass;

import com.galsario.m360.tx.promethean.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@KeepClass
public class FragmentGeneral extends PreferenceFragment {
  final Logger logger             = LoggerFactory.getLogger("ST-M360");

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logger.trace("");

    addPreferencesFromResource(R.xml.preference_general);
    final AppPreferences mAppPreferences = new AppPreferences(getActivity());

    EditTextPreference deviceNamePref = (EditTextPreference) getPreferenceScreen().findPreference(AppPreferences.DEVICE_NAME_KEY);
    deviceNamePref.setSummary(String.format(getResources().getString(R.string.settings_device_name_summary), mAppPreferences.getDeviceName()));
    // The editor is seeded from getDeviceName, so it shows the model-based default when no name
    // has been saved.
    deviceNamePref.setText(mAppPreferences.getDeviceName());
    deviceNamePref.setOnPreferenceChangeListener(new DeviceNameChangeListener(this));

    ListPreference videoResolutionPref = (ListPreference) getPreferenceScreen().findPreference(AppPreferences.VIDEO_RESOLUTION_KEY);
    // The stored number picks the label by position, so 1 selects the second resolution label. A
    // number past the end of the array would throw ArrayIndexOutOfBoundsException.
    videoResolutionPref.setSummary(String.format(getResources().getString(R.string.settings_video_resolution_summary), getResources().getStringArray(R
            .array.preference_video_resolution_list)[mAppPreferences.getVideoResolution()]));
    videoResolutionPref.setOnPreferenceChangeListener(new VideoResolutionChangeListener(this));

    ListPreference videoQualityPref = (ListPreference) getPreferenceScreen().findPreference(AppPreferences.VIDEO_QUALITY_KEY);
    videoQualityPref.setSummary(String.format(getResources().getString(R.string.settings_video_quality_summary), getResources().getStringArray(R
            .array.preference_video_quality_list)[mAppPreferences.getVideoQuality()]));
    videoQualityPref.setOnPreferenceChangeListener(new VideoQualityChangeListener(this));

    ListPreference audioSourcePref = (ListPreference) getPreferenceScreen().findPreference(AppPreferences.AUDIO_SOURCE_KEY);
    audioSourcePref.setSummary(String.format(getResources().getString(R.string.settings_audio_source_summary), getResources().getStringArray(R
            .array.preference_audio_source_list)[mAppPreferences.getAudioSource()]));
    audioSourcePref.setOnPreferenceChangeListener(new AudioSourceChangeListener(this));

    CheckBoxPreference usr_tracking_pref = (CheckBoxPreference) getPreferenceScreen().findPreference(AppPreferences.USER_TRACKING_KEY);
    // The tracking checkbox gets a listener but is then removed from the screen, so it is not
    // shown; its stored value can still be read through isUserTracking.
    usr_tracking_pref.setOnPreferenceChangeListener(new UserTrackingChangeListener(this));
    getPreferenceScreen().removePreference(usr_tracking_pref);

    ActionBar actionBar = getActivity().getActionBar();
    // getActionBar can return null, and in that case the title is left unchanged.
    if (actionBar != null) {
      actionBar.setTitle(R.string.settings_header_preference);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    logger.trace("");
  }

}
