/*
 * Shared string constants for intents: the two package names, custom action names under the base
 * package, and class names written relative to a package with a leading dot.
 */
package de.lorleren.android.noteeverything;

public class NEIntent {

    public static final String PKG_NOTEEVERYTHING = "de.lorleren.android.noteeverything";
    public static final String PKG_NOTEEVERYTHINGPRO = "de.lorleren.android.noteeverythingpro";

    public static final String ACTION_SETUP_AFTER_REBOOT = "de.lorleren.android.noteeverything.setup_after_reboot";
    public static final String ACTION_REMINDER = "de.lorleren.android.noteeverything.reminder";
    public static final String ACTION_CHANGE_REMINDER = "de.lorleren.android.noteeverything.change_reminder";
    public static final String ACTION_AUTOMATIC_BACKUP = "de.lorleren.android.noteeverything.automatic_backup";

    /**
     * The leading dot marks these names as relative, to be joined to a package name such as those
     * above.
     */
    public static final String CLS_MULTIRECEIVER = ".MultiReceiver";
    public static final String CLS_ALARM_ACTIVITY = ".alarm.AlarmActivity";
}
