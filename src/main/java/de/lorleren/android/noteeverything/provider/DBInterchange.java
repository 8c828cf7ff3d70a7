package de.lorleren.android.noteeverything.provider;

import android.net.Uri;

public class DBInterchange {

    /**
     * A folder's human-readable name is read at this URI with the folder appended.
     */
    public static final Uri URI_FOLDER_HR = Uri.parse("content://" + NoteEverythingAuthority.AUTHORITY + "/folder_hr");
}
