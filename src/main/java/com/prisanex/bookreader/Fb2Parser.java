/*
 * Converts an FB2 XML stream into chunks of plain text plus tab-separated index records that mark
 * styled ranges, paragraph kinds and images, and writes each chunk to the text and index files
 * that BookIndexer holds. parseChunk reads characters, gathers the text between angle brackets as
 * a tag and dispatches on it, while body characters go through handleChar, which decodes entities,
 * collapses spaces and decides where chunks split. Boundaries are deferred: markBoundary only
 * records a pending mark, and the next visible character triggers flushChunk, so tags opened in
 * between start at offset 0 of the new chunk. openTags, pendingTags, pendingMark and tagStarts are
 * shared by all of these steps and must change together.
 */
package com.prisanex.bookreader;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

class Fb2Parser extends BookIndexer {

	/**
	 * Text of the chunk being built; every offset in index records and in tagStarts counts into
	 * it.
	 */
	private final StringBuilder text = new StringBuilder();
	/**
	 * Tab-separated records for the current chunk, written after the text when the chunk is
	 * flushed.
	 */
	private final StringBuilder index = new StringBuilder();
	/**
	 * Characters of an entity after the ampersand, decoded by flushToken.
	 */
	private final StringBuilder token = new StringBuilder();
	private boolean inDescription = false;
	private String pendingHref = "";
	private boolean inTitle = false;
	private boolean chunkFull = false;
	/**
	 * Entity parser state: 0 none, 1 after '&', 2 after "&#", 3 after "&#x", 4 hex digits, 5
	 * decimal digits, 6 named entity.
	 */
	private int entityState = 0;
	/**
	 * Last character appended; it starts as a space so leading spaces of a chunk are dropped.
	 */
	private int lastChar = 32;
	/**
	 * Bit i is set while tag index i, as passed to openTag, is open.
	 */
	private int openTags = 0;
	private int pendingTags = 0;
	/**
	 * -1 while no boundary is pending; otherwise the pendingTags value taken at the boundary,
	 * which flushChunk compares with openTags.
	 */
	private int pendingMark = -1;
	/**
	 * Start offset in text for each tag index, or -1 when that tag is closed; 0 means the range
	 * runs from the start of the chunk.
	 */
	private final int[] tagStarts = new int[12];
	private boolean stanzaEnd = false;
	private boolean sectionEnd = false;
	private long position;

	Fb2Parser(LoadingFragment fragment) {
		super(fragment, null, null);
		// Every tag starts closed.
		for (int i = 0; i < tagStarts.length; i++) {
			tagStarts[i] = -1;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing, and the trailing separator
	 * keeps "/books/abc" from counting as inside "/books/ab"; any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folderPath, String filePath) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Finds the first occurrence of attr anywhere in the tag, so "href" also matches inside
	 * "l:href", and returns the text between the next two double quotes, or "" if any part is
	 * missing.
	 */
	private String getAttribute(String tag, String attr) {
		int i = tag.indexOf(attr);
		if (i == -1) {
			return "";
		}
		i = tag.indexOf('=', i);
		if (i == -1) {
			return "";
		}
		i = tag.indexOf('"', i);
		if (i == -1) {
			return "";
		}
		int j = tag.indexOf('"', i+1);
		if (j == -1) {
			return "";			
		}
		return tag.substring(i+1, j);
	}
	
	/**
	 * Processes one body character and returns true only when a chunk is due to flush while the
	 * book is paused, which makes parseChunk stop.
	 */
	private boolean handleChar(int ch) throws IOException {
		if (entityState > 0) {
			boolean skip = true;
			switch (entityState) {
				case 1:	// "&"
					if (ch == '#') {					// "&#"
						entityState = 2;
					} else if (isAlphanumeric(ch)) {	// "&" ...
						token.append((char) ch);
						entityState = 6;
					} else if (ch == ';') {				// "&;" unknown entity
						entityState = 0;
					} else {
						// Not an entity after all: the '&' is dropped and this character is
						// handled as ordinary text below.
						entityState = 0;
						skip = false;
					}
					break;
				case 2:	// "&#"
					if (ch == 'x' || ch == 'X') {	// "&#x"
						entityState = 3;
					} else if (isDigit(ch)) {
						token.append((char) ch);
						entityState = 5;
					} else if (ch == ';') {	// "&#;" unknown entity
						entityState = 0;						
					} else {
						entityState = 0;
						skip = false;
					}
					break;
				case 3: // "&#x"
					if (isHexDigit(ch)) {
						token.append((char) ch);
						entityState = 4;
					} else if (ch == ';') {	// "&#x;" unknown entity
						entityState = 0;						
					} else {
						entityState = 0;
						skip = false;
					}
					break;
				case 4: // "&#x" followed by at least one digit code
				case 5: // "&#" followed by at least one digit code
					if (entityState == 4 ? isHexDigit(ch) : isDigit(ch)) { // code
						token.append((char) ch);
					} else if (ch == ';') { // end of the code
						flushToken();
						entityState = 0;						
					} else {
						flushToken();
						entityState = 0;
						skip = false;
					}
					break;
				case 6:	// "&" followed by a named entity
					if (isAlphanumeric(ch)) {
						token.append((char)ch);
					} else if (ch == ';') {
						flushToken();
						entityState = 0;
					} else {
						flushToken();
						entityState = 0;
						skip = false;
					}
					break;
				default:
					skip = false;
					break;
			}
			if (skip) {
				return false;
			}
		}
		// Inside a code block every newline starts a new line of its own.
		if (ch == '\n' && tagStarts[10] != -1) {
			markBoundary();
		}
		// Control characters become one space, or split the chunk once it passes 4998 characters.
		if (ch < ' ') {
			if (text.length() > 4998) {
				markBoundary();
				chunkFull = true;				
			} else {
				appendChar(32);
			}
			return false;
		}
		if (ch != 32) {
			// A pending boundary is flushed only here, on the next visible character, so trailing
			// spaces never begin a new chunk.
			if (pendingMark != -1) {
				if (book.paused) {
					return true;
				}
				updateProgress(position);
				flushChunk();
			}
			// After a paragraph or title boundary, four non-breaking spaces indent the text.
			if (inTitle) {	// indent the new paragraph with four non-breaking spaces
				for (int i = 1; i <= 4; i++) {
					text.append('\u00a0');
				}
				lastChar = 32;
				// Tag ranges that began at offset 0 are moved past the indent.
				for (int i = 0; i <= 11; i++) {
					if (tagStarts[i] == 0) {
						tagStarts[i] = 4;
					}
				}
				inTitle = false;
			}
		} else if (lastChar == '.' && text.length() > 3332) {
			markBoundary();
			chunkFull = true;
		} 
		// Past 6664 characters the chunk splits even mid-sentence.
		if (text.length() > 6664) {
			markBoundary();
			chunkFull = true;
		}
		if (ch == '&') {
			entityState = 1;
		} else {
			if (ch == 32 && lastChar == ch) {
				return false;
			}
			if (ch == 32 && text.length() == 0) {
				return false;
			}
			appendChar(ch);
		}
		return false;
	}

	/**
	 * Reads to the end of the stream and returns true, or returns false when handleChar reports a
	 * pause; position starts at bytesRead and advances by one per character to drive progress.
	 */
	@Override
	boolean parseChunk(TextSource source, long bytesRead, long totalBytes, int progressBase, int progressRange) throws IOException {
		position = bytesRead;
		this.totalBytes = totalBytes;
		this.progressBase = progressBase;
		this.progressRange = progressRange;
		StringBuilder tag = new StringBuilder();
		StringBuilder base64String = new StringBuilder();
		String fileName = "";
		boolean inTagBracket = false;
		boolean isBase64 = false;
		while (true) {
			int ch = source.reader.read();
			if (ch == -1) {
				break;
			}
			++position;
			// A '<' already inside a tag is kept as tag text.
			if (ch == '<') {
				if (!inTagBracket) {
					tag.setLength(0);
				} else {
					tag.append((char)ch);
				}
				inTagBracket = true;
			} else if (ch == '>') {
				// A stray '>' outside any tag is plain text.
				if (!inTagBracket) {
					appendChar(ch);
					continue;
				}
				inTagBracket = false;
				// Locale.ENGLISH keeps case mapping independent of the device language.
				String tag1 = tag.toString().toLowerCase(Locale.ENGLISH).trim();
				// Exact or space-suffixed checks for "p" keep tags such as "poem" out of this
				// branch.
				if (tag1.startsWith("dd") || tag1.startsWith("p ") || tag1.compareTo("p") == 0 || tag1.compareTo("/p") == 0 || tag1.compareTo("v") == 0 || tag1.compareTo("/v") == 0) {
					inTitle = true;
					markBoundary();
				} else if (tag1.startsWith("br") || tag1.startsWith("tr ") || tag1.compareTo("tr") == 0 || tag1.startsWith("empty-line")) {
					markBoundary();
				} else if (tag1.startsWith("/th") || tag1.startsWith("/td")) {
					appendChar(32);
				} else if (tag1.startsWith("title")) {
					inTitle = true;
					markBoundary();
					openTag(0);
				} else if (tag1.startsWith("/title")) {
					closeTag(0);
				} else if (tag1.startsWith("subtitle")) {
					inTitle = true;
					markBoundary();
					openTag(1);
				} else if (tag1.startsWith("/subtitle")) {
					closeTag(1);
				} else if (tag1.startsWith("emphasis")) {
					openTag(2);
				} else if (tag1.startsWith("/emphasis")) {
					closeTag(2);
				} else if (tag1.startsWith("strong")) {
					openTag(3);
				} else if (tag1.startsWith("/strong")) {
					closeTag(3);
				} else if (tag1.startsWith("text-author")) {
					openTag(4);
				} else if (tag1.startsWith("/text-author")) {
					closeTag(4);
				} else if (tag1.startsWith("epigraph")) {
					openTag(5);
				} else if (tag1.startsWith("/epigraph")) {
					closeTag(5);
				} else if (tag1.startsWith("poem")) {
					openTag(6);
				} else if (tag1.startsWith("/poem")) {
					closeTag(6);
				} else if (tag1.startsWith("cite")) {
					openTag(7);
				} else if (tag1.startsWith("/cite")) {
					closeTag(7);
				} else if (tag1.startsWith("code")) {
					openTag(10);
					// Code blocks get no paragraph indent.
					if (pendingMark != -1) {
						inTitle = false;
					}
				} else if (tag1.startsWith("/code")) {
					closeTag(10);
				} else if (tag1.startsWith("a ")) {
					// A link is separated by a space unless it follows a bracket, parenthesis or
					// space.
					if (lastChar != '[' && lastChar != '(' && lastChar != 32) {
						appendChar(32);
					}
					openTag(8);
				} else if (tag1.startsWith("/a ") || tag1.compareTo("/a") == 0) {
					closeTag(8);
				} else if (tag1.startsWith("/stanza") || tag1.compareTo("/tr") == 0) {
					stanzaEnd = true;
					markBoundary();
				} else if (tag1.startsWith("section") || tag1.startsWith("/section")) {
					// A section start or end closes every tag and writes its range.
					for (int i = 0; i < 12; i++) {
						closeTag(i);
					}
					openTags = 0;
					sectionEnd = true;
					markBoundary();
				} else if (tag1.startsWith("image")) {
					tag1 = tag.toString();
					String filePath = getAttribute(tag1, "href");
					String fname;
					// "#id" refers to an embedded binary, written later under that id.
					if (filePath.startsWith("#")) {
						fname = filePath.substring(1);
					} else {
						String[] fileNameChunks = filePath.split("/");
						if (fileNameChunks.length > 1) {
							fname = fileNameChunks[fileNameChunks.length - 1];
						} else {
							fname = filePath;
						}
						File imagesFolder = new File(book.tempPath + "/images");
						imagesFolder.mkdir();
						String folderPath = book.filePath;
						int finalSlash = folderPath.lastIndexOf('/');
						if (finalSlash != -1) {
							folderPath = folderPath.substring(0, finalSlash);
						}
						if (ReaderUtils.getFreeStorageMb() < 1) {
							book.imagesFailed = true;
							book.outOfSpace = true;						
						} else {
							filePath = folderPath + "/" + filePath;
							// Only files that resolve inside the book's folder are copied.
							if (isInsideFolder(folderPath, filePath) && ReaderUtils.copyFile(filePath, imagesFolder + "/" + fname)) {
								File file = new File(filePath);
								if (file.exists() && file.isFile()) {
									book.imagesFailed = true;
									if (ReaderUtils.getFreeStorageMb() < 1) {
										book.outOfSpace = true;
										new File(imagesFolder + "/" + fname).delete();
									}
								}
							}
						}
						book.imageCount++;
						book.handler.sendEmptyMessage(-2);
					}
					if (fname.isEmpty()) {
						continue;
					}
					if (!book.parts.contains(fname)) {
						book.parts.add(fname);
					}
					String title = getAttribute(tag1, "alt").trim();
					if (title.isEmpty()) {
						title = fname;	
					}
					// An image in the description is remembered, and the first image after it is
					// skipped when it has the same name, so it is not shown twice.
					if (inDescription) {
						pendingHref = fname;
					} else if (!pendingHref.isEmpty()) {
						int diff = pendingHref.compareTo(fname);
						pendingHref = "";
						if (diff == 0) {
							continue;
						}
					}
					handleChar('[');
					// last is the offset of the '[' just added; with "[cover]" at offset 10 the
					// record reads "\t-1;10;17;" plus the name.
					int last = text.length() - 1;
					if (last < 0) {
						last = 0;
					}
					text.append(title);
					text.append(']');
					index.append("\t-1;");
					index.append(last);
					index.append(';');
					index.append(text.length());
					index.append(';');
					index.append(fname);
				} else if (tag1.startsWith("description")) {
					inDescription = true;
				} else if (tag1.startsWith("/description")) {
					inDescription = false;
				} else if (tag1.startsWith("binary")) {
					tag1 = tag.toString();
					fileName = getAttribute(tag1, "id");
					isBase64 = true;
				} else if (tag1.startsWith("/binary")) {
					// Base64 text collected between the binary tags is decoded only if the tag had
					// an id.
					byte[] buf = base64String.toString().getBytes();
					if (!fileName.isEmpty()) {
						File imagesFolder = new File(book.tempPath + "/images");
						imagesFolder.mkdir();
						buf = Base64.decode(buf, 0, buf.length, Base64.DEFAULT);
						try {
							if (ReaderUtils.getFreeStorageMb() < 1) {
								book.imagesFailed = true;
								book.outOfSpace = true;						
							} else {
								// getName drops any directory part of the id.
								FileOutputStream out = new FileOutputStream(imagesFolder + "/" + new File(fileName).getName());
								out.write(buf);	
								out.close();
							}
							book.imageCount++;
							book.handler.sendEmptyMessage(-2);	 
						} catch (Throwable x) {
							book.imagesFailed = true;
						}
					}
					base64String.setLength(0);
					isBase64 = false;
				}
			} else { // any other character
				if (inTagBracket) {
					tag.append((char)ch);
				} else if (inDescription) {
					// description text is not shown
				} else if (isBase64) {
					base64String.append((char) ch);
				} else if (handleChar(ch)) {
					return false;
				}
			}
		}
		flushChunk();
		// Truncating both files to their current pointers discards bytes left from earlier, longer
		// contents.
		indexFile.setLength(indexFile.getFilePointer());
		textFile.setLength(textFile.getFilePointer());
		return true;
	}

	/**
	 * Reads entityState before the caller resets it: 4 means hex, 5 decimal, 6 a named entity.
	 */
	private void flushToken() {
		// "&#x41;" parses in base 16 and "&#65;" in base 10, both giving 65, an 'A'; a code
		// Integer.parseInt rejects, such as one too long for int, becomes a space.
		String buffer = token.toString();
		token.setLength(0);
		if (entityState < 6) {
			int code = 32;
			try {
				code = Integer.parseInt(buffer, (entityState == 4 ? 16 : 10)); 
			} catch (NumberFormatException e) {
				// an unparsable code becomes a space
			}
			appendChar(code);
		} else {
			appendChar(entityToChar(buffer));
		}
	}

	/**
	 * Writes the chunk only if it holds non-blank text, and always resets the chunk state and
	 * clears the pending mark.
	 */
	private void flushChunk() throws IOException {
		if (!ReaderUtils.isBlank(text)) {
			String indexString;
			if (chunkFull) {
				chunkFull = false;
				indexString = "\t0;0;0";
				index.append(indexString);
			} else if (sectionEnd || ((pendingMark & 3) == 0 && (openTags & 3) != 0)) {
				indexString = "\t0;4;0";
				index.append(indexString);
			} else if (((pendingMark & 3) != 0 && (openTags & 3) == 0) || ((pendingMark & 16) == 0 && (openTags & 16) != 0)) {
				indexString = "\t0;2;0";
				index.append(indexString);
			} else if ((pendingMark & 16) != 0 && (openTags & 16) == 0) {
				indexString = "\t0;3;0";
				index.append(indexString);
			} else if ((openTags & 224) != 0) {
				if ((pendingMark & 224) != 0) {
					if (!stanzaEnd) {
						indexString = "\t0;0;0";
						index.append(indexString);
					} else {
						indexString = "\t0;2;0";
						index.append(indexString);
					}	
				}
			} 
			stanzaEnd = false;
			sectionEnd = false;
			String textString = text.toString();
			long p = textFile.getFilePointer();
			// The index file gets the chunk's offset in the text file; writeUTF then stores a
			// two-byte length and rejects strings over 65535 encoded bytes, which the length
			// limits in handleChar keep ordinary chunks well below.
			indexFile.writeInt((int) p);
			textFile.writeUTF(textString + index);
			book.bytesRead += text.length();
			book.appendText(textString);
		}
		pendingMark = -1;
		lastChar = 32;
		text.setLength(0);
		index.setLength(0);
	}

	private void markBoundary() {
		// A second boundary before the flush only updates pendingTags, so tags opened since still
		// count.
		if (pendingMark != -1) {	// same chunk as the last time
			pendingTags = openTags;
			return;
		}
		pendingMark = pendingTags;
		pendingTags = openTags;
		// Each open tag's range is closed at the current end and reopened at offset 0 for the next
		// chunk.
		for (int i = 0; i < tagStarts.length; i++) {
			if (tagStarts[i] != -1) {
				writeTagRange(i);
				tagStarts[i] = 0;				
			}
		}
	}

	/**
	 * Writes "\t(i+1);start;end", so emphasis (index 2) from 10 to 25 gives "\t3;10;25"; empty
	 * ranges are skipped.
	 */
	private void writeTagRange(int i) {
		if (tagStarts[i] != -1 && tagStarts[i] != text.length()) {
			index.append('\t');
			index.append(i + 1);
			index.append(';');
			index.append(tagStarts[i]);
			index.append(';');
			index.append(text.length());
		}
	}

	private void openTag(int i) {
		int mask = 1 << i;
		openTags |= mask;
		pendingTags |= mask;
		if (pendingMark == -1) {
			tagStarts[i] = text.length();
		} else {// a boundary is pending, so the tag starts the next chunk
			tagStarts[i] = 0;
		}
	}

	private void closeTag(int i) {
		int mask = 1 << i;
		mask = ~mask;
		openTags &= mask;
		// While a boundary is pending, markBoundary has already written this range.
		if (pendingMark == -1) {
			writeTagRange(i);
		}
		tagStarts[i] = -1;	
	}

	private void appendChar(int c) {	
		// Collapses runs of spaces; non-breaking spaces are not collapsed.
		if (c == 32 && lastChar == 32) {
			return;
		}
		text.append((char) c);
		lastChar = c;
	}

}
