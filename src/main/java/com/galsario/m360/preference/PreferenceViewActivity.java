/*
 * Hosts the settings screens. The header list comes from XML, and choosing a header opens one of
 * the fragments named in VALID_FRAGMENTS. The action bar shows an up button that behaves like
 * back.
 */
package com.galsario.m360.preference;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.galsario.m360.tx.promethean.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceViewActivity extends PreferenceActivity {
  final private static boolean DEBUG_ENABLED = true;
  private final Logger logger = LoggerFactory.getLogger("ST-M360");
  /**
   * These are the class names of every fragment this activity may open; a new settings fragment
   * must be added here, or isValidFragment rejects it.
   */
  private static final String[] VALID_FRAGMENTS = {
      FragmentGeneral.class.getName(),
      FragmentAbout.class.getName(),
      FragmentAbout.AcknowledgementFragment.class.getName(),
      FragmentAbout.TermsOfUseFragment.class.getName(),
      FragmentHelp.class.getName(),
      FragmentHelp.RequirementFragment.class.getName(),
      FragmentHelp.AssistantFragment.class.getName(),
      FragmentHelp.HowItWorksFragment.class.getName()
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logger.trace("");

    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayUseLogoEnabled(true);
    actionBar.setTitle(R.string.menu_setting);
  }

  @Override
  protected void onStart() {
    super.onStart();
    logger.trace("");
  }

  @Override
  protected void onStop() {
    super.onStop();
    logger.trace("");
  }


  @Override
  public void onBuildHeaders(List<Header> target) {
    logger.trace("");
    // The headers are loaded from the preference_header XML into the list that the framework
    // passes in.
    loadHeadersFromResource(R.xml.preference_header, target);
  }

  @Override
  protected boolean isValidFragment(String fragmentName) {
    for (String name : VALID_FRAGMENTS) {
      if (name.equals(fragmentName)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up navigation behaves like back, returning to the previous screen or closing the
        // activity.
        onBackPressed();
        return true;
      default:
        // Returning false leaves every other menu item unhandled by this activity.
        return false;
    }
  }
}
