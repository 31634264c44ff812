/*
 * Runs the first-run introduction as a three-page ViewPager with a row of indicator dots.
 * PageAdapter supplies an intro page, a second page and the EULA page. PageChangeListener forwards
 * each selected page to selectIndicator, which enables only the matching dot. Back steps to the
 * previous page and leaves the activity only from page 0. The EULA page holds a tracking checkbox
 * and the two buttons that end the flow through StartMainClickListener.
 */
package com.galsario.m360.oobe;

import android.app.ActionBar;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsario.m360.tx.promethean.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstOOBEActivity extends FragmentActivity {
	private static final boolean VERBOSE_FLAG = false;
	
	private final Logger logger = LoggerFactory.getLogger("ST-M360");
	
	private ViewPager.OnPageChangeListener pageChangeListener;
	private PageAdapter pagerAdapter;
	
	private ViewPager viewPager;
	
	private LinearLayout indicatorLayout;
	/**
	 * Holds one dot per page, filled by setupIndicators; each list index matches the pager
	 * position passed to selectIndicator.
	 */
	private List<View> indicatorViews = new ArrayList<View>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayUseLogoEnabled(true);
    	setContentView(R.layout.activity_oobe);
    	
    	pageChangeListener = new PageChangeListener();
    	
		pagerAdapter = new PageAdapter(getSupportFragmentManager());		
    	
    	viewPager = (ViewPager) findViewById(R.id.oobe_view_pager);
    	viewPager.setAdapter(pagerAdapter);
    	// This listener is the only link from paging to the dots; without it the first dot would
    	// stay lit on every page.
    	viewPager.setOnPageChangeListener(pageChangeListener);
    	
    	indicatorLayout = (LinearLayout) findViewById(R.id.oobe_indicator_layout);
    	setupIndicators();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// On page 0 the default back handling runs; on later pages back only moves the pager one
		// page left, for example from the EULA page (2) to page 1.
		if (viewPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			selectIndicator(position);
		}
	}
	
	private class PageAdapter extends FragmentPagerAdapter {	
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			// Positions outside 0 to 2 return null; getCount keeps the pager within that range.
			switch (position) {
			case 0:
				fragment = new FirstOOBEActivity.FirstPageFragment();
				break;
			case 1:
				fragment = new FirstOOBEActivity.SecondPageFragment();
				break;
			case 2:
				fragment = new EulaFragment();
				break;
			}
			
			return fragment;
		}
		
		@Override
		public int getCount() {
			// This count also sets how many indicator dots setupIndicators builds.
			return 3;
		}	
	}
	
	private void setupIndicators() {		
		// Clearing first keeps the list and the layout in step if this runs again, so a dot's
		// index still equals its page index.
		indicatorViews.clear();
		indicatorLayout.removeAllViews();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// LayoutParams margins are in pixels, not dp, so this 2-pixel gap gets narrower on denser
		// screens.
		layoutParams.leftMargin = 2;
		layoutParams.rightMargin = 2;
		layoutParams.gravity = Gravity.CENTER;
		
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			ImageView indicatorView = new ImageView(this);
			indicatorView.setImageResource(R.drawable.oobe_indicator_selector);
			
			indicatorViews.add(indicatorView);
   		 	indicatorLayout.addView(indicatorView, layoutParams);
		}
		
		// A single page gets no dot row; with three pages the row is shown.
		indicatorLayout.setVisibility(pagerAdapter.getCount() < 2 ? View.GONE : View.VISIBLE);
		selectIndicator(0);
	}
	
	private void selectIndicator(int index) {
		for (View view : indicatorViews) {
			view.setEnabled(false);
		}
		// An index without a dot is logged rather than thrown, which leaves all dots disabled.
		try {
			indicatorViews.get(index).setEnabled(true);
		} catch (IndexOutOfBoundsException e) {
			logger.error("Find indicator failed", e);
		}
	}
	
	/**
	 * Intro page: it shows the app name in bold black inside the title and picks an action word
	 * for the content line from the device type.
	 */
	public static class FirstPageFragment extends Fragment {
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	View fragmentView = inflater.inflate(R.layout.fragment_oobe_1st, container, false);
        	
        	// translate spanned
        	Spanned messageSpanned = Html.fromHtml(
    			getString(
					R.string.oobe_1st_title, 
					"<font color='#000000'><b>" + getString(R.string.app_name) + "</b></font>"
				)
        	);
        	
        	int actionId;
        	UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
        	// TV mode always uses the press wording; other devices get the swipe wording only when
        	// they report a touchscreen, and the press wording otherwise.
        	if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
        		actionId = R.string.oobe_1st_press;
        	} else {
    			actionId = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ? 
					R.string.oobe_1st_swipe : R.string.oobe_1st_press;
        	}
        	// The action word is inserted as bold italic grey HTML and the whole string is then
        	// parsed, so the markup becomes styled text.
        	Spanned contentSpanned = Html.fromHtml(
    			getString(
					R.string.oobe_1st_content,
					"<font color='#74706A'><b><i>" + getString(actionId) + "</i></b></font>"
				)
        	);
        	
        	TextView titleView = (TextView) fragmentView.findViewById(R.id.oobe_1st_title);
        	titleView.setText(messageSpanned);
        	TextView contentView = (TextView) fragmentView.findViewById(R.id.oobe_1st_content);
        	contentView.setText(contentSpanned);
        	
        	return fragmentView;
        }
	}
	
	public static class SecondPageFragment extends Fragment {
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	View fragmentView = inflater.inflate(R.layout.fragment_oobe_2nd, container, false);
        	
        	// translate spanned
        	String coloredTarget = "<font color='#E75042'>" + getString(R.string.oobe_2nd_target) + "</font>";
        	// The title takes two arguments: the plain app name and the target text wrapped in a
        	// red font tag.
        	Spanned messageSpanned = Html.fromHtml(
    			getString(
					R.string.oobe_2nd_title, 
					getString(R.string.app_name), coloredTarget
				)
        	);
        	
        	// set content
        	TextView titleView = (TextView) fragmentView.findViewById(R.id.oobe_2nd_title);
        	titleView.setText(messageSpanned);
        	
        	return fragmentView;
        }
	}
	
	/**
	 * Last page: it loads the EULA text into a WebView and holds the tracking checkbox and the two
	 * buttons that end setup.
	 */
	public static class EulaFragment extends Fragment {
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The asset name ends with the eula_suffix string, so each resource locale can point
			// at its own EULA file; Locale.US keeps the formatting itself independent of the
			// device locale.
			String urlString = String.format(Locale.US, "file:///android_asset/promethean_eula_%s.txt", getString(R.string.eula_suffix));
        	View fragmentView = inflater.inflate(R.layout.fragment_oobe_3rd, container, false);
			fragmentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        	
        	// load to webview
        	WebView webView = (WebView) fragmentView.findViewById(R.id.oobe_webview);
        	webView.getSettings().setDefaultFontSize(12);
        	webView.setBackgroundColor(Color.TRANSPARENT);
        	webView.loadUrl(urlString);
        	
        	CheckBox privacyCheckbox = (CheckBox) fragmentView.findViewById(R.id.oobe_checkbox);
        	// The box is checked before the listener is attached, so this default does not reach
        	// PrivacyCheckListener; the tracking preference is written only when the user toggles
        	// the box.
        	privacyCheckbox.setChecked(true);
        	privacyCheckbox.setOnCheckedChangeListener(new PrivacyCheckListener(this));
        	
        	// set button listener
        	View.OnClickListener buttonClickListener = new StartMainClickListener(this);
        	
        	fragmentView.findViewById(R.id.oobe_button1).setOnClickListener(buttonClickListener);
        	fragmentView.findViewById(R.id.oobe_button2).setOnClickListener(buttonClickListener);
        	
        	return fragmentView;
        }
		
		@Override
        public void onResume() {
            super.onResume();
            
            // oobe_button2, the button that completes setup, gets focus each time onResume() runs.
            getView().findViewById(R.id.oobe_button2).requestFocus();
		}
	}
}
