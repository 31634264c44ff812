/*
 * Trims a newly entered device name, applies it and refreshes the summary so that it shows the
 * name.
 */
package com.galsario.m360.preference;

import android.preference.EditTextPreference;
import android.preference.Preference;

import com.galsario.m360.tx.promethean.R;

class DeviceNameChangeListener implements Preference.OnPreferenceChangeListener {
  final FragmentGeneral fragment;

  DeviceNameChangeListener(FragmentGeneral fragmentGeneral) {
    fragment = fragmentGeneral;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    fragment.logger.trace("KEY_DEVICE_NAME newValue:{}", newValue);
    // The name is saved trimmed here; an empty one keeps the previous name.
    String name = newValue.toString().trim();
    if (!name.isEmpty()) {
      ((EditTextPreference) preference).setText(name);
      preference.setSummary(String.format(fragment.getResources().getString(R.string.settings_device_name_summary), name));
    }
    // Returning false stops the framework from saving the untrimmed value, which would otherwise
    // overwrite the trimmed name just set.
    return false;
  }
}
