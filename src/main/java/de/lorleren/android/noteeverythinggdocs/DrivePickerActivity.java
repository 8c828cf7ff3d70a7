package de.lorleren.android.noteeverythinggdocs;

/**
 * The Drive picker as the manifest starts it.
 */
public class DrivePickerActivity extends DrivePickerBaseActivity {
}
