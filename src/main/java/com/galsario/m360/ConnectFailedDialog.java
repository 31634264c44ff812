/*
 * Dialog telling the user a connection attempt failed, with one acknowledge button.
 */
package com.galsario.m360;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galsario.m360.tx.promethean.R;

public class ConnectFailedDialog extends DialogFragment {
	final MainFragment.UiHandler uiHandler;

	/** The system re-creates the dialog through this constructor after a recreation. */
	public ConnectFailedDialog() {
		// The system-used constructor leaves uiHandler null, so code in this dialog must not rely
		// on it being set.
		this(null);
	}

	ConnectFailedDialog(MainFragment.UiHandler ui) {
		uiHandler = ui;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_connect_failed_title)
				.setMessage(R.string.dialog_connect_failed_content)
				.setPositiveButton(R.string.dialog_connect_failed_button_ok, null).create();
	}
}
