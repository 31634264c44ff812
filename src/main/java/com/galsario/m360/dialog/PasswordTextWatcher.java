/*
 * Re-checks the OK button after every edit, so it is enabled exactly while the password field is
 * non-empty.
 */
package com.galsario.m360.dialog;

import android.text.Editable;

class PasswordTextWatcher extends SimpleTextWatcher {

    final PasswordDialog owner;

    PasswordTextWatcher(PasswordDialog dialog) {

        owner = dialog;

    }

    @Override
    public void afterTextChanged(Editable ed) {

        owner.updateOkButton();

    }

}
