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
        // Changes arriving before the options menu is ready are dropped. sessionStarted is true
        // only for START.
        if (activity.optionsReady)
        {
            activity.sessionStarted = MainFragment.StateListener.State.START == s;

            activity.invalidateOptionsMenu();
        }
    }

};
