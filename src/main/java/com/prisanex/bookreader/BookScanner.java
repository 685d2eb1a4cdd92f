/*
 * Builds the book list from the folders under the app's books data directory. Each subfolder
 * except tmp becomes a BookInfo, the list is sorted with BookComparator, and a ListUpdater then
 * adds it to the shared list on the UI thread.
 */
package com.prisanex.bookreader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BookScanner implements Runnable {
    final BookListFragment listFragment;
    final List books;

    @Override
    public void run() {
        File dataDir = null;
        try {
            // Any failure here, such as getActivity returning null, leaves dataDir null, which
            // yields an empty list.
            dataDir = new File(listFragment.getActivity().getApplicationInfo().dataDir + "/books");
            if (!dataDir.exists()) {
                dataDir = null;
            }
        } catch (Exception ignored) {
        }

        File[] files = (dataDir != null) ? dataDir.listFiles() : new File[0];
        List result = new ArrayList();
        // listFiles returns null on a read error, which makes this loop throw; the catch keeps
        // whatever was added before that.
        try {
            for (File f : files) {
                if (!f.isDirectory()) {
                    continue;
                }
                String filePath = f.getAbsolutePath();
                if (filePath.endsWith("/tmp")) continue;
                result.add(new BookInfo(filePath));
            }
        } catch (Exception ignored) {
        }
        try {
            Collections.sort(result, new BookComparator());
        } catch (Exception ignored) {
        }
        // The list is handed to the UI thread, where it is appended to books; run itself never
        // touches books.
        listFragment.activity.runOnUiThread(new ListUpdater(this, result));
    }

    BookScanner(BookListFragment f, List books) {
        listFragment = f;
        this.books = books;
    }
}
