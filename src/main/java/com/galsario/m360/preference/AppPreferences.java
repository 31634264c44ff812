/*
 * Reads and writes the app's settings in the default SharedPreferences, which is the same store
 * the settings screens write to, so values picked in FragmentGeneral are read back here. Each
 * setter writes with commit, which saves before it returns. The list settings (resolution, quality
 * and audio source) are stored as strings, as list preferences keep them, and are parsed to int
 * indexes on every read. getResolution then turns the resolution index into pixel dimensions.
 */
package com.galsario.m360.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galsario.utils.DeviceInfo;

public class AppPreferences {
  /**
   * FragmentGeneral looks these public keys up with findPreference, so they must match the keys
   * used in the general preference XML.
   */
  public static final String DEVICE_NAME_KEY = "KEY_DEVICE_NAME";
  public static final String VIDEO_RESOLUTION_KEY = "KEY_VIDEO_RESOLUTION";
  public static final String VIDEO_QUALITY_KEY = "KEY_VIDEO_QUALITY";
  public static final String AUDIO_SOURCE_KEY = "KEY_AUDIO_SOURCE";
  public static final String USER_TRACKING_KEY = "KEY_USR_TRACKING";
  public static final String SLEEP_ENABLED_KEY = "KEY_ENABLE_SLEEP";

  /**
   * Each of these numbers is also the position of its label in the string array that
   * FragmentGeneral indexes with the stored value.
   */
  public static final int VIDEO_QUALITY_LOW = 0;
  public static final int VIDEO_QUALITY_MEDIUM = 1;
  public static final int VIDEO_QUALITY_HIGH = 2;

  public static final int RESOLUTION_720P = 0;
  public static final int RESOLUTION_1080P = 1;

  public static final int AUDIO_SOURCE_DEFAULT = 0;
  public static final int AUDIO_SOURCE_MIC = 1;
  public static final int AUDIO_SOURCE_OTHER = 2;

  /**
   * These private keys are read and written only through the methods of this class.
   */
  private static final String FIRST_RUN_KEY = "KEY_IS_FIRST_RUN";
  private static final String SESSION_COUNT_KEY = "KEY_SESSION_COUNT";
  private static final String RATING_ENABLE_KEY = "KEY_RATING_ENABLE";
  private static final String RATING_LATER_FACTOR_KEY = "KEY_RATING_LATER_FACTOR";
  private static final String SHARE_ENABLE_KEY = "KEY_SHARE_ENABLE";


  private final SharedPreferences preferences;
  public AppPreferences(Context context) {
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public boolean isFirstRun() {
    // With nothing stored yet, this returns true, so a fresh install counts as a first run until
    // setFirstRun(false) is called.
    return preferences.getBoolean(FIRST_RUN_KEY, true);
  }

  public void setFirstRun(boolean firstrun) {
    preferences.edit().putBoolean(FIRST_RUN_KEY, firstrun).commit();
  }

  public void setDeviceName(String devicename) {
    // A null or empty name is ignored, so the stored name or the model default stays in place; any
    // other name is stored trimmed.
    if (!TextUtils.isEmpty(devicename))  preferences.edit().putString(DEVICE_NAME_KEY, devicename.trim()).commit();
  }

  public String getDeviceName() {
    // With no stored name, the default is the device model with its spaces removed, so a model "AB
    // 12" gives "AB12". This default is computed on each call and is never saved.
    return preferences.getString(DEVICE_NAME_KEY, DeviceInfo.getModel().replace(" ", "").trim());
  }

  public void setUserTracking(boolean usertracking) {
    preferences.edit().putBoolean(USER_TRACKING_KEY, usertracking).commit();
  }

  public boolean isUserTracking() {
    return preferences.getBoolean(USER_TRACKING_KEY, false);
  }

  public boolean isSleepEnabled() {
    return preferences.getBoolean(SLEEP_ENABLED_KEY, false);
  }

  public boolean isRatingEnabled() {
    return preferences.getBoolean(RATING_ENABLE_KEY, true);
  }

  public void setRatingEnabled(boolean enabled) {
    preferences.edit().putBoolean(RATING_ENABLE_KEY, enabled).commit();
  }

  public int getRatingLaterFactor() {
    return preferences.getInt(RATING_LATER_FACTOR_KEY, 1);
  }

  public void incrementRatingLaterFactor() {
    // The count starts from the default of 1, so the first call stores 2, and each later call adds
    // one.
    int factor = preferences.getInt(RATING_LATER_FACTOR_KEY, 1);
    preferences.edit().putInt(RATING_LATER_FACTOR_KEY, factor+1).commit();
  }

  public int getSessionCount() {
    return preferences.getInt(SESSION_COUNT_KEY, 0);
  }

  public void incrementSessionCount() {
    // With no stored count, the first call stores 1.
    int count = preferences.getInt(SESSION_COUNT_KEY, 0);
    preferences.edit().putInt(SESSION_COUNT_KEY, count+1).commit();
  }

  public int getVideoResolution() {
    // A missing key gives "0", which is 720p. A stored string that is not a number makes parseInt
    // throw NumberFormatException.
    return Integer.parseInt(preferences.getString(VIDEO_RESOLUTION_KEY, "0"));
  }

  public Point getResolution() {
    final Point result;
    // Only RESOLUTION_1080P (1) gives 1920x1080; 0 and every other number fall to 1280x720.
    switch (getVideoResolution()) {
      case AppPreferences.RESOLUTION_1080P:
        result = new Point(1920, 1080);
        break;
      default:
        result = new Point(1280, 720);
        break;
    }
    return result;
  }

  public int getVideoQuality() {
    // This parses the same way as the resolution, defaulting to 0, which is VIDEO_QUALITY_LOW.
    return Integer.parseInt(preferences.getString(VIDEO_QUALITY_KEY, "0"));
  }

  public int getAudioSource() {
    // A missing key gives 0, which is AUDIO_SOURCE_DEFAULT.
    return Integer.parseInt(preferences.getString(AUDIO_SOURCE_KEY, "0"));
  }

  public boolean isShareEnabled() {
    return preferences.getBoolean(SHARE_ENABLE_KEY, true);
  }

  public void setShareEnabled(boolean enable) {
    preferences.edit().putBoolean(SHARE_ENABLE_KEY, enable).commit();
  }

}
