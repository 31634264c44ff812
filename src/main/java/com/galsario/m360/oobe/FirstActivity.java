/*
 * Splash screen. onStart schedules LogoAnimationRunnable to start the logo animation after 1600
 * ms, and onStop cancels it, so the delay restarts whenever the activity is started again.
 * jumpToNextScreen hides the logo; when AppContext.isGenuine fails, it shows a dialog whose only
 * button finishes this activity. Otherwise it opens FirstOOBEActivity on a first run or
 * MainActivity after that, then finishes itself.
 */
package com.galsario.m360.oobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galsario.m360.AppContext;
import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.tx.promethean.R;

import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstActivity extends Activity {
	private static final boolean DEBUG_FLAG = false;
	private static final boolean TEST_FLAG = false;

	/**
	 * This field is package-private, along with splashAnimation, so LogoAnimationRunnable can log
	 * and start the animation.
	 */
	final Logger logger = LoggerFactory.getLogger("ST-M360");

	Animation splashAnimation;

	private final Handler handler = new Handler();
	private Animation.AnimationListener animationListener = new LogoAnimationListener(this);

	private Runnable startAnimationTask = new LogoAnimationRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);

		// Load the animation like this
		splashAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_scale);
		// Set animation listener
		splashAnimation.setAnimationListener(animationListener);
	}

	@Override
	protected void onStart() {
		super.onStart();

		handler.postDelayed(startAnimationTask, 1600);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(startAnimationTask);
	}

	final void jumpToNextScreen() {
		// make the logo gone
		try {
			findViewById(R.id.first_logo).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!AppContext.isGenuine(getApplicationContext())) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.cracked_warn_title)
			.setMessage(R.string.cracked_warn_content)
			.setNegativeButton(R.string.cracked_warn_cancel, new ExitClickListener(this))
			.create()
			.show();
		} else {
			// the time values are computed but not used
			System.currentTimeMillis();
			new GregorianCalendar(2016, 12-1, 1).getTimeInMillis();

			AppPreferences preference = new AppPreferences(getApplicationContext());
			// The first-run flag is cleared only by StartMainClickListener's oobe_button2 path, so
			// until then each launch that passes the check lands on the OOBE pages.
			Class<?> nextActivity = preference.isFirstRun() ? FirstOOBEActivity.class : MainActivity.class;

			Intent intent = new Intent(this, nextActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
