package com.jalvilin.kissone.tools;

public class Constants {
    /**
     * Music volume step 0..19, written by SettingsContentObserver.
     */
    public static int systemVolumn;
}
