/*
 * Holds the settings of one note reminder and carries them between components as a Parcelable. It
 * is built either from a note cursor row plus alarm options, or rebuilt from a Parcel through
 * CREATOR. writeToParcel and the Parcel constructor must keep the same field order.
 */
package de.lorleren.android.noteeverything.alarm;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ReminderAlarm implements Parcelable {

    public static final String ALARM_INTENT_DATA = "alarm_intent_data";
    public static final String ALARM_RAW_DATA = "alarm_raw_data";

    public Uri noteUri;
    public String noteTitle;
    public int noteType;
    public int maxRepeats;
    public int repeatInterval;
    public int repeats;
    public boolean vibrate;
    public Uri ringtone;
    public long[] vibratePattern;
    public int ledColor;
    public boolean wakeScreen;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A Parcel has no field names, so the order here must match the Parcel constructor
        // exactly. Swapping two writes would silently swap the values on read.
        parcel.writeParcelable(noteUri, flags);
        parcel.writeString(noteTitle);
        parcel.writeInt(noteType);
        parcel.writeInt(maxRepeats);
        parcel.writeInt(repeats);
        parcel.writeInt(repeatInterval);
        parcel.writeInt(vibrate ? 1 : 0);
        parcel.writeParcelable(ringtone, flags);
        // The length goes ahead of the array so the reader can allocate an array of the right size
        // before readLongArray fills it.
        parcel.writeInt(vibratePattern.length);
        parcel.writeLongArray(vibratePattern);
        parcel.writeInt(ledColor);
        parcel.writeInt(wakeScreen ? 1 : 0);
    }

    public ReminderAlarm(Parcel parcel) {
        noteUri = parcel.readParcelable(null);
        noteTitle = parcel.readString();
        noteType = parcel.readInt();
        maxRepeats = parcel.readInt();
        repeats = parcel.readInt();
        repeatInterval = parcel.readInt();
        vibrate = parcel.readInt() == 1;
        ringtone = parcel.readParcelable(null);
        int len = parcel.readInt();
        vibratePattern = new long[len];
        parcel.readLongArray(vibratePattern);
        ledColor = parcel.readInt();
        wakeScreen = parcel.readInt() == 1;
    }

    /**
     * Title and type come from the cursor's current row, so the cursor must already be on a note.
     * The repeat count starts at zero.
     */
    public ReminderAlarm(Cursor noteCursor, Uri uri, int maxRepeats, int interval, String ringtoneUri, boolean vibrate,
            long[] vPattern, int color, boolean screenWake) {
        noteUri = uri;
        noteTitle = noteCursor.getString(noteCursor.getColumnIndex("title"));
        noteType = noteCursor.getInt(noteCursor.getColumnIndex("type"));
        this.maxRepeats = maxRepeats;
        repeats = 0;
        repeatInterval = interval;
        // A null ringtone string leaves ringtone null instead of being parsed.
        if (ringtoneUri != null) {
            ringtone = Uri.parse(ringtoneUri);
        }
        this.vibrate = vibrate;
        vibratePattern = vPattern;
        ledColor = color;
        wakeScreen = screenWake;
    }

    final public static Parcelable.Creator<ReminderAlarm> CREATOR = new Creator<ReminderAlarm>() {

        @Override
        public ReminderAlarm createFromParcel(Parcel source) {
            return new ReminderAlarm(source);
        }

        @Override
        public ReminderAlarm[] newArray(int size) {
            return new ReminderAlarm[size];
        }

    };

    /**
     * Reads the last path segment of noteUri as the numeric id, so a URI ending in /42 gives 42.
     * With no URI the result is -1.
     */
    public int getId() {
        return noteUri != null ? Integer.valueOf(noteUri.getLastPathSegment()) : -1;
    }
}
