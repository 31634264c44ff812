/*
 * Shows an inline error on the password field when it loses focus while empty; other views and
 * focus gains are ignored.
 */
package com.galsario.m360.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galsario.m360.tx.promethean.R;

class PasswordFocusListener implements View.OnFocusChangeListener {

    final PasswordDialog owner;

    PasswordFocusListener(PasswordDialog dialog) {

        owner = dialog;

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        owner.logger.trace("");

        if (!hasFocus) {

            // The cast assumes the listener is attached only to EditText views, as PasswordDialog
            // does.
            EditText editText = (EditText) v;

            switch (editText.getId()) {

                case R.id.edit_password:
                    if (TextUtils.isEmpty(editText.getText().toString())) {

                        editText.setError(editText.getResources().getString(R.string.dialog_password_error_password_empty));

                    }

                    break;

                default:
                    //do nothing
                    break;

            }

        }

    }

}
