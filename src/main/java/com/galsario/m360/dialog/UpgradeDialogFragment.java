/*
 * Offers an upgrade through a plain AlertDialog whose message is formatted with MIN_CONNECTIONS,
 * with yes and no buttons bound to listeners that are given this fragment. openStore opens the
 * store listing of a separate package. For GOOGLE it tries the market scheme and then an http
 * page, for AMAZON it tries an http page only, and for any other market type it does nothing.
 */
package com.galsario.m360.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galsario.m360.AppContext;
import com.galsario.m360.tx.promethean.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeDialogFragment extends DialogFragment {
	public static final String UPGRADE_TAG = "DIALOG_UPGRADE";
	
	/**
	 * Passed as the format argument of upgrade_message, so the number shown to the user follows
	 * this constant.
	 */
	final static int MIN_CONNECTIONS = 5;
	
	final Logger logger = LoggerFactory.getLogger("ST-M360");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.trace("");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.trace("");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.app_name)
			.setMessage(getString(R.string.upgrade_message, MIN_CONNECTIONS))
			.setPositiveButton(R.string.upgrade_button_yes, new PositiveClickListener(this))
			.setNegativeButton(R.string.upgrade_button_no, new NegativeClickListener(this))
			.create();
	}
	
	final void openStore() {
		switch (AppContext.getMarketType(getActivity())) {
		case GOOGLE:
			{
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.galsario.m360.licensor"));
		    	intent.addFlags(0x40000000);
		    	
		    	try {
	        		startActivity(intent);
	        	} catch (Exception e1) {
	        		// Runs when no app handles the market scheme: the same intent is reused with
	        		// an http link, and if that also fails only the first error is printed.
	        		try {
	        			intent.setAction(Intent.ACTION_VIEW);
	        			intent.setData(Uri.parse("http://market.android.com/details?id=" + "com.galsario.m360.licensor"));
	        			startActivity(intent);
	        		} catch (Exception e3) {
	        			e1.printStackTrace();
	        		}
	        	}
			}
			break;
		case AMAZON:
			{
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(0x40000000);
					intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + "com.galsario.m360.licensor"));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
}
