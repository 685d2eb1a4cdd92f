/*
 * Holds one pending index entry (a key, extra text and a mode) and writes it only when the next
 * entry starts or close is called. Because of this, markDone can still change the mode of the
 * entry that is waiting. Each written entry puts a 4-byte offset into indexFile and one writeUTF
 * string at that offset in dataFile.
 */
package com.prisanex.bookreader;

import java.io.IOException;
import java.io.RandomAccessFile;

class IndexWriter {
	private final RandomAccessFile indexFile;
	private final RandomAccessFile dataFile;
	
	private String key = null;
	private String extra;
	private int mode;
	
	IndexWriter(RandomAccessFile indexFile, RandomAccessFile dataFile) {
		this.indexFile = indexFile;
		this.dataFile = dataFile;
	}
	
	void close() throws IOException {
		flushEntry();
		// Clearing key makes a second close, or a later flush, write nothing more.
		key = null;
		extra = null;
		// Truncating at the current pointers drops any bytes that lie past what this writer wrote.
		indexFile.setLength(indexFile.getFilePointer());
		dataFile.setLength(dataFile.getFilePointer());
	}
	
	void startEntry(String elementName, String data, int mode) throws IOException {
		flushEntry();
		key = elementName;
		extra = data;
		this.mode = mode;
	}
	
	void markDone() {
		mode = 4;
	}
	
	private void flushEntry() throws IOException {
		if (key == null)
			return;

		// For example, key "p", extra "x" and mode 4 give the string "px\t0;4;0", while mode 1
		// writes just "px".
		if (mode != 1) {
			extra += '\t';
			extra += '0';
			extra += ';';
			extra += mode;
			extra += ';';
			extra += '0';
		}

		long position = dataFile.getFilePointer();

		indexFile.writeInt((int)position);
		dataFile.writeUTF(key + extra);
	}
}
