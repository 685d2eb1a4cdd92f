/*
 * Renders book-list rows in the activity's current day or night colors. The null-path placeholder
 * row gets a free-space line filled in by a background thread. Each real book shows its name, its
 * source folder, its page count and its reading progress.
 */
package com.prisanex.bookreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class BookListAdapter extends ArrayAdapter {
    private final int layoutId;
    private final ReaderActivity activity;

    BookListAdapter(ReaderActivity activity, List<BookInfo> books) {
        super(activity, R.layout.ae, books);
        layoutId = R.layout.ae;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        // A recycled row view is reused as is, so every text and color below is set again for each
        // position.
        if (convert == null) {
            convert = View.inflate(activity, layoutId, null);
        }
        TextView title = (TextView) convert.findViewById(R.id.am);
        TextView folder = (TextView) convert.findViewById(R.id.ao);
        TextView extra = (TextView) convert.findViewById(R.id.ap);
        // Row 0 of the colors table is the day palette and row 1 the night palette; index 0 is the
        // main text color and index 1 the gray one.
        title.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
        folder.setTextColor(activity.settings.colors[activity.settings.nightMode][1]);
        extra.setTextColor(activity.settings.colors[activity.settings.nightMode][1]);
        BookInfo info = (BookInfo) getItem(position);
        if (info != null) {
            // A null path is the "Add new book…" placeholder. The leading newline moves its title
            // down, and the folder line is filled in later with the free cache space.
            if (info.path == null) {
                title.setText("\n" + info.displayName);
                extra.setText("");
                // The thread posts its text back through the folder view, so this row's folder
                // line changes after getView has returned.
                new Thread(new FreeSpaceRunnable(this, folder)).start();
            } else {
                // Progress is in tenths of a percent: 375 gives "37.5%", and 0 gives "0%" rather
                // than "0.0%". A page count of 1 reads "1 page".
                String text = info.pages + (info.pages > 1 ? " pages\n" : " page\n")
                        + (info.progress == 0 ? "0" : (((float) info.progress) / 10.0f)) + "%";
                title.setText(info.displayName);
                folder.setText(info.sourceFolder);
                extra.setText(text);
            }
        }
        return convert;
    }
}
