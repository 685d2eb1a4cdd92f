package com.prisanex.bookreader;

import android.os.Handler;

import java.util.Locale;

/**
 * Searches page by page from state.pageIndex. state.position is the character position to start
 * at in that page, and a positive state.fraction searches backward.
 */
class SearchThread extends Thread {

    private final ReaderActivity reader;
    private final Handler handler;
    private final String query;
    private final int startOffset;
    private final boolean caseSensitive;
    private final boolean searchBackward;
    private int searchPos;
    private int foundOffset;
    private volatile boolean stopRequested;

    SearchThread(ReaderActivity reader, Handler handler, String query, PageState state) {
        this.reader = reader;
        this.handler = handler;
        this.query = query;
        foundOffset = -1;
        searchPos = state.pageIndex;
        startOffset = state.position;
        searchBackward = state.fraction > 0;

        // A query written entirely in lower case is matched case-insensitively
        String lq = query.toLowerCase(Locale.getDefault());
        // Text without letters has equal lower and upper case, so it is matched case-sensitively.
        caseSensitive = !(lq.compareTo(query.toUpperCase(Locale.getDefault())) != 0 && lq.compareTo(query) == 0);
        reader.caseSensitiveSearch = caseSensitive;
    }

    void cancel() {
        stopRequested = true;
    }

    @Override
    public synchronized void run() {
        if (reader.book == null) {
            return;
        }
        setPriority(Thread.NORM_PRIORITY - 2);
        String text = reader.book.readPageText(searchPos);
        if (text == null) {
            handler.sendEmptyMessage(-2);
            return;
        }
        if (!caseSensitive)
            text = text.toLowerCase(Locale.getDefault());

        // Backward, a negative start searches the whole first page; forward, a negative start acts
        // as 0.
        foundOffset = searchBackward ?
                (startOffset < 0) ? text.lastIndexOf(query) : text.lastIndexOf(query, startOffset) :
                text.indexOf(query, startOffset);

        // In backward mode, the gap between searchStartX and this starting value is added to every
        // later progress report.
        int offset = (int) (reader.book.lastReadOffset * reader.frameWidth / reader.bookSize);
        int percent = reader.searchStartX - offset;

        while (foundOffset == -1) {
            if (searchBackward)
                searchPos--;
            else
                searchPos++;
            // -2 ends the search at either end of the book or at an unreadable page, -3 on cancel,
            // and -1 after storing a match in foundPage and foundOffset.
            if (searchPos > reader.lastPageIndex || searchPos < 0) {
                handler.sendEmptyMessage(-2);
                return;
            }
            if (reader.bookSize > 0) {
                offset = (int) (reader.book.lastReadOffset * reader.frameWidth / reader.bookSize);
                if (searchBackward) {
                    offset += percent;
                }
                handler.sendEmptyMessage(offset);
            }
            if (stopRequested) {
                handler.sendEmptyMessage(-3);
                return;
            }
            text = reader.book.readPageText(searchPos);
            if (text == null) {
                handler.sendEmptyMessage(-2);
                return;
            }
            if (!caseSensitive)
                text = text.toLowerCase(Locale.getDefault());
            // Pages after the first are searched whole.
            foundOffset = searchBackward ? text.lastIndexOf(query) : text.indexOf(query);
        }
        reader.foundPage = searchPos;
        reader.foundOffset = foundOffset;
        handler.sendEmptyMessage(-1);
    }
}
