package com.galsario.m360;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.galsario.m360.recent.dao.RecentDeviceEntry;

/**
 * Tapping a recent entry while idle starts a session with it; tapping any entry during a session
 * closes that session.
 */
class RecentItemClickListener implements AdapterView.OnItemClickListener {
    final MainFragment activity;

    RecentItemClickListener(MainFragment $activity) {
        activity = $activity;
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity.appService == null) {
            return;
        }

        RecentDeviceEntry recent = (RecentDeviceEntry)view.getTag();

        if (!activity.appService.isSessionActive()) {
            // Kept so the screen-capture result (request code 100) can start the session
            // afterwards.
            activity.pendingServer = recent;
            // Video needs the capture permission first, audio-only starts at once. An entry with
            // neither only sets pendingServer.
            if (MainFragment.hasVideo(recent)) {
                if (activity.projectionManager != null) {
                    Intent intent = activity.projectionManager.createScreenCaptureIntent();
                    activity.startActivityForResult(intent, 100);
                }
            } else if (MainFragment.hasAudio(recent)) {
                if (activity.appService != null) {
                    activity.appService.startSession(null, activity.pendingServer.getAddress(), activity.pendingServer, 0, activity.pendingServer.getAudioPort());
                }
            }
        }
        else {
            activity.appService.requestClose();
        }
    }
}
