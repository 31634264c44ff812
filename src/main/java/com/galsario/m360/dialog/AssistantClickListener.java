/*
 * Routes taps on the assistant dialog's three image buttons. Each tap first hides the soft
 * keyboard, then opens the help dialog, submits the typed code for verification, or launches the
 * QR scanner. The scanner is started from the owning fragment with owner.SCAN_REQUEST_CODE, so its
 * result comes back to AssistantDialog.onActivityResult under that same code.
 */
package com.galsario.m360.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.zxing.client.android.CaptureActivity;
import com.galsario.m360.tx.promethean.R;

class AssistantClickListener implements View.OnClickListener {

    final AssistantDialog owner;

    AssistantClickListener(AssistantDialog dialog) {

        owner = dialog;

    }

    @Override
    public void onClick(View v) {

        //hide this input method
        InputMethodManager manager = (InputMethodManager) owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        switch (v.getId()) {

            case R.id.img_help:
                (new HelpDialog()).show(owner.getFragmentManager(), HelpDialog.TAG_HELP);
                break;

            case R.id.img_go:
                owner.codeInput.clearFocus();
                // Surrounding spaces are trimmed before verification, so "  ab12 " is sent as
                // "ab12".
                owner.verifyCode(owner.codeInput.getText().toString().trim());
                break;

            case R.id.img_qrcode:
	            Intent intent = new Intent(owner.getActivity(), CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                owner.startActivityForResult(intent, owner.SCAN_REQUEST_CODE);
		        break;
	        default:
		        break;

        }

    }

}
