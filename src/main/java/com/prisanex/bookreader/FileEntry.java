/*
 * One file-browser row. A new entry starts as a folder of size 0.
 */
package com.prisanex.bookreader;

class FileEntry {
    String name;
    String path;
    boolean folder;
    long size;

    FileEntry(String name, String path) {
        this.name = name;
        this.path = path;
        this.folder = true;
        this.size = 0;
    }
}
