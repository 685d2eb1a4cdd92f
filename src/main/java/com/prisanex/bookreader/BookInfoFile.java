/*
 * Reads and patches one book's binary info record through a RandomAccessFile, one field at a time.
 * Each writer after writeHeader reads its way past the fields in front of the one it changes, then
 * overwrites in place, so it assumes the pointer is still at the start of the file. Readers work
 * the same way, except readDisplayName(false), which picks up where readState stopped. writeHeader
 * builds a full record and the other writers change parts of an existing one.
 */
package com.prisanex.bookreader;

import java.io.RandomAccessFile;

/**
 * The info file holds, in order: an int, position int, pageIndex int, fraction float, a long, then
 * the path and a user-given name as writeUTF strings. Every method works from the current file
 * position, so calls on one instance must follow this order. Failed reads give 0, 1f, 0 or "",
 * and failed writes are ignored, also when the file did not open.
 */
class BookInfoFile {
    /**
     * Stays null if opening failed, so each access throws a NullPointerException that its try
     * block swallows.
     */
    private RandomAccessFile file;

    /**
     * Skips the leading int. With a state it then overwrites position, pageIndex and fraction;
     * with null it reads past them so the stored values stay. In both cases it then overwrites the
     * long with time, and the two strings after it are left alone.
     */
    void writeState(PageState state, long time) {
        readInt();
        if (state == null) {
            readInt();
            readInt();
            readFloat();
        } else {
            try {
                file.writeInt(state.position);
            } catch (Exception ignored) {
            }
            try {
                file.writeInt(state.pageIndex);
            } catch (Exception ignored) {
            }
            try {
                file.writeFloat(state.fraction);
            } catch (Exception ignored) {
            }
        }
        try {
            file.writeLong(time);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads past every field up to and including the path, then writes the name over the last
     * string. The file is not truncated, so a shorter name leaves old bytes at the end, which
     * readUTF never reaches because it reads only as many bytes as the new length prefix gives.
     */
    void writeName(String name) {
        readInt();
        readInt();
        readInt();
        readFloat();
        readLong();
        readString();
        try {
            file.writeUTF(name);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes a complete new record at the current pointer: header 1, position 0, pageIndex 0,
     * fraction 1, long 0, the path and an empty name. Fraction 1 puts the page top at the view top
     * when PageLoader.restore shifts the page up by (1 - fraction) times its height.
     */
    void writeHeader(String path) {
        try {
            file.writeInt(1);
        } catch (Exception ignored) {
        }
        try {
            file.writeInt(0);
        } catch (Exception ignored) {
        }
        try {
            file.writeInt(0);
        } catch (Exception ignored) {
        }
        try {
            file.writeFloat(1);
        } catch (Exception ignored) {
        }
        try {
            file.writeLong(0);
        } catch (Exception ignored) {
        }
        try {
            file.writeUTF(path);
        } catch (Exception ignored) {
        }
        try {
            file.writeUTF("");
        } catch (Exception ignored) { /* user readable name */
        }
    }

    /**
     * Stores the position with pageIndex -1 and fraction 1, which makes restore map it to a page.
     */
    void writePosition(int position) {
        // Skips the leading int; the long and both strings after fraction stay as stored.
        readInt();
        try {
            file.writeInt(position);
        } catch (Exception ignored) {
        }
        try {
            file.writeInt(-1);
        } catch (Exception ignored) {
        }
        try {
            file.writeFloat(1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Like writeState with a state, but it leaves the long and the strings as stored.
     */
    void writeInfo(PageState state) {
        readInt();
        try {
            file.writeInt(state.position);
        } catch (Exception ignored) {
        }
        try {
            file.writeInt(state.pageIndex);
        } catch (Exception ignored) {
        }
        try {
            file.writeFloat(state.fraction);
        } catch (Exception ignored) {
        }
    }

    /**
     * The record lives in a file named info inside the folder filePath. Mode "r" opens it
     * read-only, so the write methods then fail silently.
     */
    BookInfoFile(String filePath, String mode) {
        try {
            file = new RandomAccessFile(filePath + "/info", mode);
        } catch (Exception ignored) {
        }
    }

    private float readFloat() {
        // Defaults to 1, the same fraction writeHeader stores.
        float r = 1;
        try {
            r = file.readFloat();
        } catch (Exception ignored) {
        }
        return r;
    }

    private int readInt() {
        int r = 0;
        try {
            r = file.readInt();
        } catch (Exception ignored) {
        }
        return r;
    }

    private long readLong() {
        long r = 0;
        try {
            r = file.readLong();
        } catch (Exception ignored) {
        }
        return r;
    }

    private String readString() {
        String r = "";
        try {
            r = file.readUTF();
        } catch (Exception ignored) {
        }
        return r;
    }

    PageState readState() {
        // Reads from the start: it skips the leading int and returns position, pageIndex and
        // fraction, leaving the pointer on the long so readDisplayName(false) can follow.
        PageState state = new PageState();
        readInt();
        state.position = readInt();
        state.pageIndex = readInt();
        state.fraction = readFloat();
        return state;
    }

    /**
     * With skipState false, the state fields must already have been read.
     */
    String readDisplayName(boolean skipState) {
        if (skipState) {
            readInt();
            readInt();
            readInt();
            readFloat();
        }
        // Skips the long, then keeps the part of the path after its last '/'. With no '/',
        // lastIndexOf gives -1 and the whole path is kept: "a/b/f.txt" gives "f.txt", and "f.txt"
        // stays "f.txt".
        readLong();
        String fileName = readString();
        int pos = fileName.lastIndexOf('/');
        fileName = fileName.substring(pos + 1);
        // A non-empty user name replaces the file name.
        String userFileName = readString();
        if (userFileName.length() > 0) {
            fileName = userFileName;
        }
        return fileName;
    }

    void readBookInfo(BookInfo info) {
        // Reads a whole record from the start: the stored position becomes progress, pageIndex and
        // fraction are skipped, and the long gives the page count.
        readInt();
        info.progress = readInt();
        readInt();
        readFloat();
        // One page per 1666 units plus one: 5000 gives 3 + 1 = 4 pages and 0 gives 1, the same
        // step LoadingFragment uses.
        info.pages = (int) (readLong() / 1666L + 1);
        String path = readString();
        int pos = path.lastIndexOf('/');
        info.displayName = path.substring(pos + 1);
        // For "T///d/f.txt", archivePath is "T", the name "f.txt" and sourceFolder "T/d".
        if (path.contains("///")) {
            info.archivePath = path.split("///")[0];
            path = path.replace("///", "/");
            pos = path.lastIndexOf('/');
        }
        // With no '/' the whole path stays as sourceFolder. Otherwise it is cut at the last '/',
        // and an empty result, as for "/f.txt", becomes "/".
        if (pos == -1 || !(path = path.substring(0, pos)).isEmpty()) {
        } else {
            path = "/";
        }
        if (path.startsWith("content://")) {
            path = path.substring(10);
        }
        String userFileName = readString();
        if (userFileName.length() > 0) {
            info.displayName = userFileName;
        }
        info.sourceFolder = path;
    }

    String readSourcePath() {
        // Skips the state fields and the long and returns the full stored path, unlike
        // readDisplayName, which keeps only its last part.
        readInt();
        readInt();
        readInt();
        readFloat();
        readLong();
        String path = readString();
        return path;
    }

    void close() {
        try {
            file.close();
        } catch (Exception ignored) {
        }
    }
}
