/*
 * Shows a new help dialog through the fragment's FragmentManager on each click, tagged TAG_HELP so
 * it can be looked up by that tag.
 */
package com.galsario.m360;

import android.view.View;

import com.galsario.m360.dialog.HelpDialog;

class HelpButtonListener implements View.OnClickListener {
    final MainFragment fragment; 

    HelpButtonListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        HelpDialog helpDialog = new HelpDialog();
        helpDialog.show(fragment.getFragmentManager(), HelpDialog.TAG_HELP);                
    }

}
