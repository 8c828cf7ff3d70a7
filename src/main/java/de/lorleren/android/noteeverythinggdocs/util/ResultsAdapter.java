/*
 * Adapts a list of Google Drive file models for an Android list view. Callers add batches with
 * append or empty the list with clear, and each change re-sorts the list where needed and asks the
 * view to redraw. getView reuses row views through a holder stored in the view tag. Each row shows
 * the title, the modified time relative to now and an icon chosen by the folder MIME type.
 */
package de.lorleren.android.noteeverythinggdocs.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import de.lorleren.android.noteeverythinggdocs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ResultsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Backing list; append re-sorts it, so a position indexes the sorted order.
     */
    private ArrayList<File> files;

    public ResultsAdapter(Context context) {
        this.mContext = context;
        files = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id can change when a later append re-sorts the
        // list.
        return position;
    }

    /**
     * Adds every given file, keeping duplicates, then sorts the whole list so new files merge into
     * the existing order.
     */
    public void append(List<File> files) {
        this.files.addAll(files);
        Collections.sort(this.files, new FileModelSorter());
        notifyDataSetChanged();
    }

    public void clear() {
        this.files.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        // A new row is inflated and its views looked up once; the holder kept in the tag lets
        // recycled rows skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(this.mContext, R.layout.item_drive_file, null);
            vh = new ViewHolder();
            vh.line1 = convertView.findViewById(R.id.line1);
            vh.line2 = convertView.findViewById(R.id.line2);
            vh.icon = convertView.findViewById(R.id.icon);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        File file = (File) getItem(position);

        // getValue gives epoch milliseconds, which are turned into text relative to the current
        // time.
        String date = DateUtils.getRelativeTimeSpanString(convertView.getContext(),
                file.getModifiedDate().getValue(), false).toString();
        String line2 = convertView.getContext().getString(R.string.modified) + ": ";
        line2 += date;

        vh.line1.setText(file.getTitle());
        vh.line2.setText(line2);

        // Only the Drive folder MIME type gets the folder icon; every other type gets the document
        // icon.
        if ("application/vnd.google-apps.folder".equals(file.getMimeType())) {
            vh.icon.setImageResource(R.drawable.ic_action_folder_closed);
        } else {
            vh.icon.setImageResource(R.drawable.ic_action_document);
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView line1;
        public TextView line2;
        public ImageView icon;
    }

    /**
     * Folders sort before non-folders. Within each group, titles are compared upper-cased in the
     * default locale, so "beta" and "Alpha" order as "ALPHA" before "BETA".
     */
    private class FileModelSorter implements Comparator<File> {
        final String FOLDER = "application/vnd.google-apps.folder";

        @Override
        public int compare(File lhs, File rhs) {
            if (FOLDER.equals(lhs.getMimeType()) && FOLDER.equals(rhs
                    .getMimeType())) {
                return lhs.getTitle().toUpperCase(Locale.getDefault()).compareTo(
                        rhs.getTitle().toUpperCase(Locale.getDefault()));
                // Both are folders, compare ignoring case
            } else if (FOLDER.equals(lhs.getMimeType())) {
                // Left is a folder and right is a file. Put the folder first
                return -1;
            } else if (FOLDER.equals(rhs.getMimeType())) {
                // Right is a folder, so it goes first
                return 1;
            }
            return lhs.getTitle().toUpperCase(Locale.getDefault()).compareTo(
                    rhs.getTitle().toUpperCase(Locale.getDefault()));
            // Neither are folders. Compare ignoring case
        }
    }
}
