/*
 * Runs off the UI thread to get the free cache storage in megabytes and turn it into a message. A
 * negative value gives empty text and zero gives a no-space note. View.post then hands the text to
 * the UI thread.
 */
package com.prisanex.bookreader;

import android.widget.TextView;

class FreeSpaceRunnable implements Runnable {
    final TextView view;

    FreeSpaceRunnable(BookListAdapter owner, TextView view) {
        this.view = view;
    }

    @Override public void run() {
        int free = ReaderUtils.getFreeStorageMb();
        String text = free >= 0 ? (free > 0 ? "" + free + " Mb available for cache files" : "no free space available") : "";
        view.post(new SetTextRunnable(this, text));
    }
}
