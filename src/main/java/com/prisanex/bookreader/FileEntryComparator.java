/*
 * Puts folders before files. Between two entries of the same kind, one with a null path goes
 * first; otherwise names compare ignoring case.
 */
package com.prisanex.bookreader;

import java.util.Comparator;

class FileEntryComparator implements Comparator {
    @Override
    public int compare(Object item1, Object item2) {
        FileEntry a = (FileEntry) item1;
        FileEntry b = (FileEntry) item2;
        if (!b.folder || a.folder) {
            if (a.folder && !b.folder) {
                return -1;
            }
            if (b.path != null) {
                return a.path == null ? -1 : a.name.compareToIgnoreCase(b.name);
            }
            return 1;
        }
        return 1;
    }
}
