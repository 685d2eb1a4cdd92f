/*
 * Renders file-browser rows in the current palette. Each row shows the entry's name and either
 * "Folder" or a size in Mb, Kb or bytes.
 */
package com.prisanex.bookreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FileListAdapter extends ArrayAdapter {
    private final int layoutId;
    private final ReaderActivity activity;

    FileListAdapter(ReaderActivity activity, List<FileEntry> results) {
        super(activity, R.layout.ad, results);
        layoutId = R.layout.ad;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        // A recycled view keeps old text, so both lines are always set again.
        if (convert == null) {
            convert = View.inflate(activity, layoutId, null);
        }
        TextView title = (TextView) convert.findViewById(R.id.am);
        TextView extra = (TextView) convert.findViewById(R.id.an);
        title.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
        extra.setTextColor(activity.settings.colors[activity.settings.nightMode][1]);
        FileEntry entry = (FileEntry) getItem(position);
        if (entry != null) {
            title.setText(entry.name);
            String info;
            if (entry.folder) {
                info = "Folder";
            } else if (entry.size > 1024 * 1024) {
                info = "" + (entry.size / (1024 * 1024)) + " Mb";
            } else if (entry.size > 1024) {
                info = "" + (entry.size / 1024) + " Kb";
            } else {
                info = "" + entry.size + " " + (entry.size > 1 ? "bytes" : "byte");
            }
            extra.setText(info);
        }
        return convert;
    }
}
