package com.galsario.m360;

class ServiceStateSwitchMap2 {
    /**
     * Indexed by SessionState ordinal, it gives case 1 to 4 for the four listed states and 0 for
     * any other.
     */
    static final int[] $SwitchMap$com$galsario$m360$AppService$SessionState = new int[AppService.SessionState.values().length];

    static {
        // A constant missing at run time leaves its entry at 0 instead of failing class loading.
        try {
            $SwitchMap$com$galsario$m360$AppService$SessionState[AppService.SessionState.STARTING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$galsario$m360$AppService$SessionState[AppService.SessionState.STARTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$galsario$m360$AppService$SessionState[AppService.SessionState.STOPPING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$galsario$m360$AppService$SessionState[AppService.SessionState.STOPPED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
