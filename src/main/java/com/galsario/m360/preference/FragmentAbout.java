/*
 * Builds the About settings screen from preference XML, fills the version entry from the package
 * info and removes the privacy policy entry. Two nested fragments each show a bundled HTML page in
 * a WebView, one for the acknowledgements and one for the terms of use, and each sets the action
 * bar title. Both nested fragments are listed in PreferenceViewActivity's valid fragments, which
 * is what lets that activity open them.
 */
package com.galsario.m360.preference;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import keep.annotation.KeepClass;

import com.galsario.m360.tx.promethean.R;

import java.util.Locale;

@KeepClass
public class FragmentAbout extends PreferenceFragment {
  /**
   * These keys must match entries in the about preference XML, because findPreference returns null
   * for a key that is not there.
   */
  private static final String VERSION_PREFERENCE_KEY = "preference_about_version";
  private static final String PRIVACY_POLICY_PREFERENCE_KEY = "preference_privacy_policy";


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.preference_about);
    try {
      PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      // The summary format receives the version name first and the version code second.
      getPreferenceScreen().findPreference(VERSION_PREFERENCE_KEY).setSummary(String.format
              (getResources().getString(R.string.about_version_summary), packageInfo.versionName, packageInfo.versionCode));

      Preference privacy_policy = getPreferenceScreen().findPreference(PRIVACY_POLICY_PREFERENCE_KEY);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/home/privacy"));
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      // The privacy policy entry is not shown
      getPreferenceScreen().removePreference(privacy_policy);
    } catch (Exception e) {
      // Any failure inside the try, such as a missing package or a missing preference, skips the
      // remaining steps there; the screen still opens and the title below is still set.
      e.printStackTrace();
    }
    getActivity().getActionBar().setTitle(R.string.settings_header_about);
  }

  @KeepClass
  public static class AcknowledgementFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_settings_acknowledgement, container, false);
      v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

      WebView mWebView = (WebView) v.findViewById(R.id.webview);
      mWebView.getSettings().setDefaultFontSize(12);
      mWebView.setBackgroundColor(Color.TRANSPARENT);
      mWebView.loadUrl("file:///android_asset/promethean_acknowledgements.html");
      getActivity().getActionBar().setTitle(R.string.about_acknowledgements_title);
      return v;
    }

  }

  @KeepClass
  public static class TermsOfUseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The file name comes from a string resource, so resource qualifiers choose the page: a
      // suffix "en" loads promethean_eula_en.html. Locale.US keeps the formatting independent of
      // the device locale.
      String eula_suffix = getString(R.string.eula_suffix);
      String eula_url = String.format(Locale.US, "file:///android_asset/promethean_eula_%s.html", eula_suffix);

      View v = inflater.inflate(R.layout.fragment_settings_terms_of_use, container, false);
      v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      WebView mWebView = (WebView) v.findViewById(R.id.terms_webview);
      mWebView.getSettings().setDefaultFontSize(12);
      mWebView.setBackgroundColor(Color.TRANSPARENT);
      mWebView.loadUrl(eula_url);
      getActivity().getActionBar().setTitle(R.string.about_terms_title);
      return v;
    }
  }
}
