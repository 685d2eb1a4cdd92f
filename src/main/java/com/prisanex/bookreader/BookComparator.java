/*
 * Orders book entries so the null-path placeholder comes first and the other books follow by info
 * file modification time, newest first.
 */
package com.prisanex.bookreader;

import java.util.Comparator;

class BookComparator implements Comparator {
    @Override
    public int compare(Object item1, Object item2) {
        BookInfo a = (BookInfo) item1;
        BookInfo b = (BookInfo) item2;
        if (a.path == null) {
            return -1;
        }
        if (b.path == null) {
            return 1;
        }
        return (int) (b.lastModified - a.lastModified != 0
                ? (b.lastModified - a.lastModified > 0 ? 1 : -1)
                : 0);
    }
}
