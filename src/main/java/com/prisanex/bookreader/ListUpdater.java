/*
 * Runs on the UI thread to append a scanned book list to the scanner's shared list and refresh the
 * adapter; the shared list is not cleared first.
 */
package com.prisanex.bookreader;

import java.util.List;

class ListUpdater implements Runnable {
    final BookScanner scanner;
    final List books;

    ListUpdater(BookScanner scanner, List books) {
        this.scanner = scanner;
        this.books = books;
    }

    @Override
    public void run() {
        scanner.books.addAll(books);
        scanner.listFragment.adapter.notifyDataSetChanged();
    }
}
