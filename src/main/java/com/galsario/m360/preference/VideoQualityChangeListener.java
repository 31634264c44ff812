/*
 * Refreshes the video quality summary when a new level is picked, mapping the picked index string
 * to its label in the quality array.
 */
package com.galsario.m360.preference;

import android.preference.Preference;

import com.galsario.m360.tx.promethean.R;

class VideoQualityChangeListener implements Preference.OnPreferenceChangeListener {
  final FragmentGeneral fragment;

  VideoQualityChangeListener(FragmentGeneral fragmentGeneral) {
    fragment = fragmentGeneral;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    fragment.logger.trace("KEY_VIDEO_QUALITY newValue:{}", newValue);
    // "2" gives the third label, while a value that is not a number would throw
    // NumberFormatException.
    int videoQuality = Integer.parseInt((String) newValue);
    String videoQualityStr = fragment.getResources().getStringArray(R.array.preference_video_quality_list)[videoQuality];
    preference.setSummary(String.format(fragment.getResources().getString(R.string.settings_video_quality_summary), videoQualityStr));
    // Returning true lets the preference store the value, which getVideoQuality later parses.
    return true;
  }
}
