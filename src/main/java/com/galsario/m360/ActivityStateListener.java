package com.galsario.m360;

class ActivityStateListener implements MainFragment.StateListener
{
    final MainActivity          activity;

    ActivityStateListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(MainFragment.StateListener.State s)
    {
        // Only a refresh the user asked for shows the spinner. refreshing is true only for START.
        if (activity.refreshPending)
        {
            activity.refreshing = MainFragment.StateListener.State.START == s;

            activity.invalidateOptionsMenu();
        }
    }

};
