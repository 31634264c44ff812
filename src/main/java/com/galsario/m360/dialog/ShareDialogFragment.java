/*
 * Shows a share prompt as a DialogFragment and builds the system share chooser for the app.
 * onCreateView inflates the custom layout, and onCreateDialog hides the platform title divider.
 * onActivityCreated runs after the view exists; it sets the title and message and wires the Cancel
 * and OK buttons to listeners that share one AppPreferences instance. The static shareApp is what
 * the OK listener calls, and it picks a store link by market type through getStoreUrl.
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.AppContext;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.tx.promethean.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareDialogFragment extends DialogFragment {
	public static final String SHARE_TAG = "DIALOG_SHARE";
	   
	final Logger logger = LoggerFactory.getLogger("ST-M360");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.trace("");
		
		setStyle(STYLE_NORMAL, R.style.StAlertDialogTheme);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.trace("");
		
		getDialog().setTitle(R.string.app_name);
		// Touching outside closes the dialog without either listener running, so the share
		// preference is left as it was.
		getDialog().setCanceledOnTouchOutside(true);
		
		final AppPreferences preference = new AppPreferences(getActivity());
		
		TextView contentView = (TextView) getView().findViewById(R.id.share_content);
		contentView.setText(getString(R.string.share_message, getString(R.string.app_name)));
		
		getView().findViewById(R.id.share_btn_cancel).setOnClickListener(
			new ShareCancelClickListener(this, preference)
		);
		getView().findViewById(R.id.share_btn_ok).setOnClickListener(
			new ShareOkClickListener(this, preference)
		);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.trace("");
		
		return inflater.inflate(R.layout.fragment_dialog_share, container, false);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// The divider is looked up by name at run time; when no such view is found the reference
		// is null and nothing is hidden.
		int dividerId = getResources().getIdentifier("android:id/titleDivider", null, null);
		View dividerView = dialog.findViewById(dividerId);
		if (dividerView != null) {
			dividerView.setVisibility(View.GONE);
		}
		
		return dialog;
	}
	
	public static void shareApp(Context context) {
		String nameString = context.getResources().getString(R.string.app_name);
		String linkString = getStoreUrl(context);
		
		String textContent = String.format(
			context.getString(R.string.share_this_content),
			nameString, linkString
		);
		
		String chooserTitle = String.format(
			context.getString(R.string.share_this_chooser_title), 
			nameString
		);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(
            Intent.EXTRA_SUBJECT, 
            String.format(
            	context.getString(R.string.share_this_subject), 
            	nameString
            )
        );
        intent.putExtra(Intent.EXTRA_TEXT, textContent);
        // NO_HISTORY keeps the launched activity out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        
        context.startActivity(Intent.createChooser(intent, chooserTitle));
	}
	
	private static String getStoreUrl(Context context) {
		String storeUrl = null;
		// AMAZON gets the Amazon store link; every other market type falls back to the Android
		// Market details link, both keyed by this app's package name.
		switch (AppContext.getMarketType(context)) {
		case AMAZON:
			storeUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
			break;
		default:
			storeUrl = "http://market.android.com/details?id=" + context.getPackageName();
			break;
		}
		return storeUrl;
	}
}
