package de.lorleren.android.noteeverythinggdocs;

/**
 * The export screen as the manifest starts it.
 */
public class ExportActivity extends ExportBaseActivity {
}
