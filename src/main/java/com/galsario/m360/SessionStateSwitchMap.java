/*
 * Maps each AppService.SessionState ordinal to a fixed case number from 1 to 4 for switching.
 */
package com.galsario.m360;

class SessionStateSwitchMap {
    static final int[] caseByOrdinal = new int[AppService.SessionState.values().length];

    static {
        // Each NoSuchFieldError is caught on its own, so an absent constant leaves only its own
        // slot at 0.
        try {
            caseByOrdinal[AppService.SessionState.STARTING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseByOrdinal[AppService.SessionState.STARTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseByOrdinal[AppService.SessionState.STOPPING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseByOrdinal[AppService.SessionState.STOPPED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
