/*
 * Builds one book-list entry. A null path makes the "Add new book…" placeholder. Any other path
 * takes its timestamp from the folder's info file and is handed to BookInfoFile for reading. Pages
 * start at 1 and progress at 0 before that read.
 */
package com.prisanex.bookreader;

import java.io.File;

class BookInfo {
    final String path;
    String sourceFolder;
    String archivePath;
    String displayName;
    int pages;
    int progress;
    long lastModified;

    BookInfo(String path) {
        this.path = path;
        sourceFolder = null;
        archivePath = null;
        displayName = null;
        pages = 1;
        progress = 0;
        if (path == null) {
            displayName = "Add new book\u2026";
        } else {
            lastModified = new File(this.path + "/info").lastModified();
            BookInfoFile bif = new BookInfoFile(this.path, "r");
            bif.readBookInfo(this);
            bif.close();
        }
    }
}
