/*
 * Logs each new value of the user tracking checkbox and returns true, so the preference saves the
 * value.
 */
package com.galsario.m360.preference;

import android.preference.Preference;

class UserTrackingChangeListener implements Preference.OnPreferenceChangeListener {
  final FragmentGeneral fragment;

  UserTrackingChangeListener(FragmentGeneral fragmentGeneral) {
    fragment = fragmentGeneral;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    fragment.logger.trace("KEY_USR_TRACK newValue:" + newValue);
    return true;
  }
}
