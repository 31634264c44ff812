/*
 * Handles taps on the recent-devices list. With no session it starts one for the tapped entry;
 * with a session active it asks the service to close it.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.galsario.m360.recent.dao.RecentDeviceEntry;

class RecentItemClickListener implements AdapterView.OnItemClickListener {
    final MainFragment fragment;

    RecentItemClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing happens until the fragment has its service.
        if (fragment.appService == null) {
            return;
        }

        // Each row view carries its entry as its tag.
        RecentDeviceEntry recent = (RecentDeviceEntry)view.getTag();

        if (!fragment.appService.isSessionActive()) {
            // Stored on the fragment; the audio path below reads it back from there.
            fragment.pendingServer = recent;
            // Video is checked before audio; it asks for screen-capture permission, and nothing
            // happens if projectionManager is null.
            if (MainFragment.hasVideo(recent)) {
                if (fragment.projectionManager != null) {
                    Intent intent = fragment.projectionManager.createScreenCaptureIntent();
                    fragment.startActivityForResult(intent, MainFragment.REQUEST_SCREEN_CAPTURE);
                }
            } else if (MainFragment.hasAudio(recent)) {
                if (fragment.appService != null) {
                    // Audio-only entries start at once with the entry's address and audio port.
                    fragment.appService.startSession(null, fragment.pendingServer.getAddress(), fragment.pendingServer, 0, fragment.pendingServer.getAudioPort());
                }
            }
        }
        else {
            fragment.appService.requestClose();
        }
    }
}
