/*
 * Refreshes the video resolution summary when a new choice is picked, turning the picked index
 * string into its label in the resolution array.
 */
package com.galsario.m360.preference;

import android.preference.Preference;

import com.galsario.m360.tx.promethean.R;

class VideoResolutionChangeListener implements Preference.OnPreferenceChangeListener {
  final FragmentGeneral fragment;

  VideoResolutionChangeListener(FragmentGeneral fragmentGeneral) {
    fragment = fragmentGeneral;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    fragment.logger.trace("KEY_VIDEO_RESOLUTION newValue:{}", newValue);
    // "1" gives the second label, which is also the value getResolution maps to 1920x1080.
    int resolution = Integer.parseInt((String) newValue);
    String videoSummary = fragment.getResources().getStringArray(R.array.preference_video_resolution_list)[resolution];
    preference.setSummary(String.format(fragment.getResources().getString(R.string.settings_video_resolution_summary), videoSummary));
    // Returning true lets the value be stored for AppPreferences.getVideoResolution to read.
    return true;
  }
}
