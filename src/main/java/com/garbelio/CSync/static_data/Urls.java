package com.garbelio.CSync.static_data;

/**
 * Names shared by the screens: the preferences file that keeps the intro state and the times of
 * the last backup, restore and duplicate merge.
 */
public class Urls {
    public static final String prefs_file_name = "csync_prefs";
}
