/*
 * Shows a running session: it binds to AppService on creation, registers a state listener once
 * connected, and displays the device name and an elapsed-time clock. SessionStateListener reacts
 * to session start and stop by posting to UiHandler, which redraws the clock every second and may
 * show an upgrade dialog; button clicks go to SessionClickListener. The service field is shared by
 * all of these and is null before the binding connects and after it drops, so a stop requested in
 * that window is held by ServiceConnector.
 */
package com.galsario.m360;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.dialog.UpgradeDialogFragment;
import com.galsario.m360.tx.promethean.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionFragment extends Fragment {
	final Logger logger = LoggerFactory.getLogger("ST-M360");

	/**
	 * Set and cleared by ServiceConnector; every reader must cope with null.
	 */
	AppService service = null;
	ServiceConnector serviceConnector = new ServiceConnector();
	/**
	 * A Handler built with no arguments runs its messages on the looper of the thread that
	 * constructs this fragment.
	 */
	UiHandler uiHandler = new UiHandler();

	private View.OnClickListener clickListener = new SessionClickListener(this);
	private AppService.StateListener serviceListener = new SessionStateListener(this);

	/**
	 * SessionStateListener also sends and removes these codes.
	 */
	static final int MSG_SHOW_UPGRADE = 1;
	static final int MSG_UPDATE_DURATION = 2;
	TextView deviceNameView;
	private TextView durationView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.trace("");

		// BIND_AUTO_CREATE creates the service if it is not running; the matching unbind is in
		// onDestroy.
		getActivity().bindService(new Intent(getActivity(), AppService.class), serviceConnector,
				Context.BIND_AUTO_CREATE);
		// Needed so that onPrepareOptionsMenu is called and can hide the refresh item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.trace("");
		View root = inflater.inflate(R.layout.fragment_main_session, container, false);
		root.findViewById(R.id.session_btn_minimize).setOnClickListener(clickListener);
		root.findViewById(R.id.session_btn_stop).setOnClickListener(clickListener);
		deviceNameView = (TextView) root.findViewById(R.id.session_device_name);

		// set help click listener
		TextView hintAudio = (TextView) root.findViewById(R.id.session_audio_howto);
		// The hint view is looked up with a null check, so a layout without it still inflates.
		if (hintAudio != null) {
			Linkify.addLinks(hintAudio, Linkify.ALL);

			hintAudio.setAutoLinkMask(Linkify.ALL);
			hintAudio.setOnClickListener(new HelpClickListener(this));
		}

		durationView = (TextView) root.findViewById(R.id.session_duration);
		return root;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.trace("");

		// The listener is removed only while a service is held; the binding made in onCreate is
		// released in any case.
		if (service != null) {
			service.removeStateListener(serviceListener);
			service = null;
		}
		getActivity().unbindService(serviceConnector);

		// Both message types can still be queued, and the duration tick keeps rescheduling itself,
		// so clearing them stops callbacks that would touch this fragment's views after it is
		// destroyed.
		uiHandler.removeMessages(MSG_SHOW_UPGRADE);
		uiHandler.removeMessages(MSG_UPDATE_DURATION);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// onCreateOptionsMenu here inflates nothing, so menu_refresh comes from another menu
		// contributor and is only hidden while this fragment is shown.
		menu.findItem(R.id.menu_refresh).setVisible(false);
	}

	class ServiceConnector implements ServiceConnection {
		/**
		 * Records a stop request made while service was still null, so it can be carried out when
		 * the binding connects.
		 */
		private boolean pendingStop = false;

		private ServiceConnector() {}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((AppService.LocalBinder) binder).getService();
			service.addStateListener(serviceListener);

			// Replays a stop that was requested before the connection existed; the listener is
			// registered first so the resulting state change is seen.
			if (pendingStop) {
				stopSessionWhenReady();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}

		public void stopSessionWhenReady() {
			if (service != null) {
				service.requestClose();
				// Cleared only after requestClose has been issued, so a stop is never lost or sent
				// twice by this connector.
				pendingStop = false;
			} else {
				pendingStop = true;
			}
		}
	}

	class UiHandler extends Handler {
		private UiHandler() {}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_UPGRADE:
					try {
						/* Display upgrade dialog */
						UpgradeDialogFragment frag = new UpgradeDialogFragment();
						frag.show(getFragmentManager(), "DIALOG_UPGRADE");
					} catch (IllegalStateException e) {
						/* DialogFragment.show may throw when called after onSaveInstanceState */
					}
					break;

				case MSG_UPDATE_DURATION: {
					// With no service the clock shows zero instead of failing.
					long duration = (service != null)? service.getElapsedMillis() : 0;

					String dur = null;
					if (duration > 0) {
						// Adding 500 rounds to the nearest second: 3725400 ms gives 3725 s, then 1
						// hour, 62 % 60 = 2 minutes and 5 seconds, shown as "01:02:05".
						long s = (duration + 500) / 1000;
						long hour = s / 3600;
						long min = s / 60 % 60;
						long sec = s % 60;
						dur = String.format("%02d:%02d:%02d", hour, min, sec);
					} else {
						dur = "00:00:00";
					}
					durationView.setText(getResources().getString(R.string.session_duration,
							dur));
					// Each tick schedules the next one, a second later, until onDestroy or a
					// STOPPED state removes the pending message.
					uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_DURATION, 1000);
				}
				break;
				default:
					logger.warn("Unsupported UI event {}", msg.what);
					break;
			}
		}
	}
}
