/*
 * Updates the audio source summary whenever the user picks a new entry, by turning the picked
 * index string into its label from the audio source array.
 */
package com.galsario.m360.preference;

import android.preference.Preference;

import com.galsario.m360.tx.promethean.R;

class AudioSourceChangeListener implements Preference.OnPreferenceChangeListener {
  final FragmentGeneral fragment;

  AudioSourceChangeListener(FragmentGeneral fragmentGeneral) {
    fragment = fragmentGeneral;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    fragment.logger.trace("KEY_AUDIO_SOURCE newValue:{}", newValue);
    // The new value arrives as a string index, so "1" selects the second label.
    int audioSource = Integer.parseInt((String) newValue);
    String audioSourceStr = fragment.getResources().getStringArray(R.array.preference_audio_source_list)[audioSource];
    preference.setSummary(String.format(fragment.getResources().getString(R.string.settings_audio_source_summary), audioSourceStr));
    // Returning true lets the preference store the new value.
    return true;
  }
}
