/*
 * Shows the help screen built from the help preference XML. Three nested fragments each set the
 * action bar title and inflate a fixed layout. All of them are listed in PreferenceViewActivity's
 * valid fragments, which is what lets that activity open them.
 */
package com.galsario.m360.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import keep.annotation.KeepClass;

import com.galsario.m360.tx.promethean.R;

@KeepClass
public class FragmentHelp extends PreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.preference_help);
    // Unlike FragmentGeneral, this screen sets the title without a null check, so it relies on the
    // host activity having an action bar.
    getActivity().getActionBar().setTitle(R.string.settings_header_help);
  }

  @KeepClass
  public static class RequirementFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Each nested fragment sets its own title before inflating, which replaces the title
      // FragmentHelp set.
      getActivity().getActionBar().setTitle(R.string.help_title_requirement);
      return inflater.inflate(R.layout.fragment_help_requirement, container, false);
    }
  }

  @KeepClass
  public static class AssistantFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      getActivity().getActionBar().setTitle(R.string.help_title_assitant);
      return inflater.inflate(R.layout.fragment_help_assistant, container, false);
    }
  }

  @KeepClass
  public static class HowItWorksFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      getActivity().getActionBar().setTitle(R.string.help_title_working);
      return inflater.inflate(R.layout.fragment_help_working, container, false);
    }
  }


}
