/*
 * Splits plain text into chunks and passes every kept character to book.appendChar. Each chunk is
 * stored as a writeUTF string in textFile, and its start offset goes to indexFile as a 4-byte int,
 * so chunk n's offset is the n-th int.
 */
package com.prisanex.bookreader;

import java.io.IOException;
import java.io.RandomAccessFile;

class PlainTextLoader extends BookIndexer {
	
	PlainTextLoader(LoadingFragment book) {
		super(book, null, null);
	}
	
	PlainTextLoader(LoadingFragment book, RandomAccessFile indexFile, RandomAccessFile textFile) {
		super(book, indexFile, textFile);
	}
	
	/**
	 * The bytesRead parameter is a local counter that drives updateProgress. book.bytesRead
	 * separately adds the length of each chunk flushed inside the loop.
	 */
	@Override
	boolean parseChunk(TextSource source, long bytesRead, long totalBytes, int progressBase, int progressRange) throws IOException {
		int symbol = 0;
		int prevSymbol = 0;
		boolean flush = false;
		
		this.totalBytes = totalBytes;
		this.progressBase = progressBase;
		this.progressRange = progressRange;

		StringBuilder sb = new StringBuilder();
		
		while ((symbol = source.reader.read()) != -1) {
			// A tab is stored as four spaces in the chunk but passed to appendChar as one space,
			// with no flush check.
			if (symbol == '\t') {
				sb.append("    ");
				book.appendChar(' ');
				bytesRead++;
				continue;
			}
			
			// a chunk ends at a newline, or at a sentence end, control char or size limit
			if (symbol == ' ' && prevSymbol == '.' && sb.length() > 3332) {
				bytesRead++;
				flush = true;
			}
			
			if (symbol < 32 && sb.length() > 4998)
				flush = true;

			// The check runs before the append, so a chunk holds at most about 6665 chars.
			if (sb.length() > 6664)
				flush = true;
			
			boolean flushNow;
			// Newlines always flush, even when the chunk is empty, so "a\n\nb" produces the chunks
			// "a", "" and "b".
			if (symbol == '\n') {
				book.appendChar(' ');
				flushNow = true;
			} else
				flushNow = flush;

			if (flushNow) {
				// A pause returns false before the pending chunk is written.
				if (book.paused)
					return false;
				
				long offset2 = textFile.getFilePointer();
				indexFile.writeInt((int)offset2);
				textFile.writeUTF(sb.toString());
				book.bytesRead += sb.length();
				sb.setLength(0);
				flush = false;
				if (symbol == ' ')
					continue;
			}

			// Control characters are never stored. prevSymbol is reset so a '.' before a CR is not
			// taken as a sentence end.
			if (symbol < 32) {
				prevSymbol = 0;
				continue;
			}
			
			sb.append((char)symbol);
			book.appendChar((char)symbol);
			bytesRead++;
			updateProgress(bytesRead);
			prevSymbol = symbol;
		}
		
		// The last chunk is written even when it is empty, and then both files are cut to their
		// current pointers.
		long offset2 = textFile.getFilePointer();
		indexFile.writeInt((int)offset2);
		textFile.writeUTF(sb.toString());
		indexFile.setLength(indexFile.getFilePointer());
		textFile.setLength(textFile.getFilePointer());

		return true;
	}
}
