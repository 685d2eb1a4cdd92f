/*
 * Splits a MIME/MHTML file, read line by line from a TextSource, into its parts. parseChunk reads
 * the top-level headers; then readHeaders and writePart walk each boundary-delimited part, and
 * writePart decodes base64 or quoted-printable bodies into a file. The chosen text part goes
 * through loadPart to an HtmlTextParser or PlainTextLoader, and the other parts go to saveImage
 * under tempPath/images. The per-part header fields are state that readHeaders resets and fills
 * before writePart, loadPart or saveImage read them. currentLine carries a line left over from one
 * call to the next.
 */
package com.prisanex.bookreader;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

class MhtmlLoader extends BookIndexer {
	
	private TextSource source;
	
	private String currentLine = null;
	private long bytesRead;
	private String boundary = null;
	private String nestedBoundary = null;
	
	private String fileName = null;
	private String transferEncoding = null;
	private String charset = null;
	private String contentType = null;
	
	/**
	 * This is the raw body length in bytes before decoding, with the boundary bytes excluded.
	 */
	private int partLength;
	
	MhtmlLoader(LoadingFragment book) {
		super(book, null, null);
	}

	private File writePart(String tmpFilePath) throws IOException {
		int symbol = 0;
		int spos = 0;
		byte[] bytes = null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		
		// Without a boundary, everything up to the end of the stream is one part.
		if (boundary == null) {
			while ((symbol = source.reader.read()) != -1) {
				baos.write(symbol);
				// The test uses the count before the increment, so progress is reported once per
				// 1024 bytes, at counts 0, 1024, 2048 and so on.
				if ((bytesRead++ & 1023) == 0)
					updateProgress(bytesRead / 2);
			}
		} else {
			bytes = boundary.getBytes();

			while ((symbol = source.reader.read()) != -1) {
				baos.write(symbol);
				if ((bytesRead++ & 1023) == 0)
					updateProgress(bytesRead / 2);
				
				// spos counts how many boundary bytes have matched in a row, and it restarts at 0
				// on any mismatch.
				if (symbol == bytes[spos]) {
					spos++;
					if (spos == bytes.length) {
						// The rest of the boundary line is kept in currentLine, so the next
						// readHeaders finds its boundary at once instead of scanning past it.
						currentLine = boundary;
						String nextLine = source.reader.readLine();
						if (nextLine != null)
							currentLine += nextLine;
						break;
					}
				} else
					spos = 0;
			}
		}
		bytes = baos.toByteArray();
		// The trailing spos bytes were written to baos as well; they are cut off here, and on a
		// full match they are the boundary.
		partLength = bytes.length - spos;
		
		File file = new File(tmpFilePath);
		OutputStream fos;
		fos = new FileOutputStream(file);
		
		String enc = transferEncoding != null ? transferEncoding.toLowerCase(Locale.ENGLISH) : "";

		if (enc.startsWith("base64")) {
			bytes = Base64.decode(bytes, 0, partLength, Base64.DEFAULT);
			fos.write(bytes);
		} else
		if (enc.startsWith("quoted-printable")) {
			int sym = 0;
			int ind = 0;
			for (int i = 0; i < partLength; i++) {
				sym = bytes[i];
				// 61 is '='. Decoded bytes are written back into the same array, and ind never
				// passes i because each output byte uses at least one input byte. An '=' among the
				// last two bytes is dropped.
				if (sym == 61) {
					if (i + 2 < partLength) {
						sym = bytes[++i];
						// '=' followed by CR, LF or CRLF is a soft line break and produces no
						// output. The second read takes in a CR or LF that follows, and i-- puts
						// back any other byte.
						if (sym == 13 || sym == 10) {
							sym = bytes[++i];
							if (sym != 13 && sym != 10)
								i--;
							continue;
						}
						// The two bytes are read as hex digits, so "=3D" gives byte 0x3D.
						sym = Character.digit(sym, 16) * 16 + Character.digit(bytes[++i], 16);
						bytes[ind++] = (byte)sym;
					}
				} else
					bytes[ind++] = (byte)sym;
			}
			byte[] output = new byte[ind];
			System.arraycopy(bytes, 0, output, 0, ind);
			fos.write(output);
		} else
			fos.write(bytes, 0, partLength);
		
		fos.flush();
		fos.close();
		
		return file;
	}
	
	/**
	 * Takes the value after the first '=' following key. With no quote right after '=', the value
	 * runs to whitespace, a control char or ';'. Otherwise the quote after '=' is skipped and the
	 * value runs to the next quote or the line end. Example: charset=utf-8; gives
	 * "utf-8".
	 */
	private String getHeaderParam(String line, String key) {
		// indexOf matches anywhere and is case-sensitive, so the key "name" is also found inside
		// "filename".
		int start = line.indexOf(key);
		if (start == -1)
			return null;
		
		start = line.indexOf("=", start);
		if (start == -1)
			return null;
		
		start++;
		int end = line.indexOf("\"", start);
		if (end != start) {
			end = start;
			while (end < line.length()) {
				if (line.charAt(end) <= ' ' || line.charAt(end) == ';')
					break;
				end++;
			}
			return line.substring(start, end).trim(); 
		} else {
			start++;
			end = line.indexOf("\"", start);
			if (end == -1)
				return line.substring(start);
			else
				return line.substring(start, end);
		}
	}	

	/**
	 * Skips ahead to the next line that starts with boundary, then reads header lines up to the
	 * blank line that ends them. It returns false if the stream ends first. On true, the reader is
	 * at the start of the body, ready for writePart.
	 */
	private boolean readHeaders() throws IOException {
		String name = null;
		String filePath = null;
		// The fields are cleared first so values from the previous part never carry over into this
		// one.
		nestedBoundary = null;
		fileName = null;
		transferEncoding = null;
		charset = null;
		contentType = null;
	    
		while (!currentLine.startsWith(boundary)) {
			currentLine = source.reader.readLine();
			if (currentLine == null)
				return false;
			bytesRead += currentLine.length() + 1;
			updateProgress(bytesRead / 2);
		}
		
		currentLine = source.reader.readLine();

		while (true) {
			if (currentLine == null)
				return false;
			if (currentLine.length() == 0)
				break;
			
			bytesRead += currentLine.length() + 1;
			updateProgress(bytesRead / 2);
			
			if (currentLine.startsWith("Content-Type:")) {
				int ind = currentLine.indexOf(":") + 1;
				contentType = currentLine.substring(ind).trim();
				// Folded header lines start with a tab and are scanned for the same parameters.
				// The loop leaves the first unfolded line in currentLine, which is why continue
				// skips the readLine at the bottom.
				while (true) {
					if (currentLine.contains("boundary"))
						nestedBoundary = getHeaderParam(currentLine, "boundary");
					if (currentLine.contains("charset"))
						charset = getHeaderParam(currentLine, "charset");
					if (currentLine.contains("name"))
						name = getHeaderParam(currentLine, "name");
					
					currentLine = source.reader.readLine();
					if (currentLine == null)
						return false;
					if (!currentLine.startsWith("\t"))
						break;
				}
				continue;
			}
			else if (currentLine.startsWith("Content-Location:")) {
				int ind = currentLine.indexOf(":") + 1;
				filePath = currentLine.substring(ind).trim();
			}
			
			if (currentLine.startsWith("Content-Disposition:")) {
				while (true) {
					if (currentLine.contains("filename"))
						fileName = getHeaderParam(currentLine, "filename");
					
					currentLine = source.reader.readLine();
					if (currentLine == null)
						return false;
					if (!currentLine.startsWith("\t"))
						break;
				}
				continue;
			} else
			if (currentLine.startsWith("Content-Transfer-Encoding:")) {
				int ind = currentLine.indexOf(":") + 1;
				transferEncoding = currentLine.substring(ind).trim();
			}
			currentLine = source.reader.readLine();
		}
		
		// The file name is taken from the Content-Disposition filename first, then the
		// Content-Type name, then the last segment of Content-Location, e.g. "img/pics/a.png"
		// gives "a.png".
		if (fileName == null)
			fileName = name;
		if (fileName == null && filePath != null)
			fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
		
		return true;
	}
	
	/**
	 * Only parts whose Content-Type starts with "image/" and that have a file name are written.
	 * Other parts are skipped without being read here, and the next readHeaders scans past them.
	 */
	private void saveImage() {
		if (contentType == null)
			return;
		if (!contentType.startsWith("image/"))
			return;
		if (fileName == null)
			return;
		
		File dir = new File(book.tempPath + "/images");
		dir.mkdir();
		try {
			File target = new File(dir, fileName);
			// The canonical-path check skips names that would resolve outside the images
			// directory, such as names containing "../".
			String base = dir.getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(base))
				return;
			writePart(dir + "/" + fileName);
			book.imageCount++;
			book.handler.sendEmptyMessage(-2);
		} catch (Throwable th) {
			// Any failure is only recorded in imagesFailed, so the remaining parts are still
			// processed.
			book.imagesFailed = true;
		}
	}
	
	/**
	 * Decodes the current part to tempPath/tmp, then indexes it with a sub-indexer whose total is
	 * partLength and whose progress range is 500.
	 */
	private void loadPart() throws IOException {
		File tmpFile = writePart(book.tempPath + "/tmp");
		tmpFile.deleteOnExit();
		
		// The header charset is used only if FormatDetector accepts it. Otherwise the decoded file
		// is sniffed, and UTF-8 is the final fallback.
		String charset = FormatDetector.isValidCharset(this.charset) ? this.charset : null;
		if (charset == null) {
			InputStream is = new FileInputStream(tmpFile);
			charset = FormatDetector.sniffMetaCharset(is, null, 0);
			is.close();
		}
		if (charset == null)
			charset = "UTF-8";
		book.fileInfo.charset = charset;
		book.handler.sendEmptyMessage(-2);
		
		InputStream is = new FileInputStream(tmpFile);
		TextSource ts = new TextSource(is, charset);
		// The part is parsed as HTML when its Content-Type is text/html or the book path ends in
		// .mhtml or .mht, ignoring case.
		boolean html = (contentType != null && contentType.startsWith("text/html"));
		if (!html) {
			String fmt = book.filePath.toLowerCase(Locale.getDefault());
			if (fmt.endsWith(".mhtml"))
				html = true;
			if (fmt.endsWith(".mht"))
				html = true;
		}
		BookIndexer indexer;
		if (html)
			indexer = new HtmlTextParser(book, indexFile, textFile);
		else
			indexer = new PlainTextLoader(book, indexFile, textFile);
		
		// Example: bytesRead 2000 gives pos 1000; with progressRange 500 and totalBytes 10000,
		// offset = progressBase + 50.
		int offset = progressBase;
		if (totalBytes > 0) {
			long pos = bytesRead / 2;
			offset += (int)(pos * progressRange / totalBytes);
		}
		
		// A false result ends this part at once, and its bytes are not counted.
		boolean ok = indexer.parseChunk(ts, 0, partLength, offset, 500);
		if (ok)
			bytesRead += totalBytes;
		is.close();
		
		try {
			if (tmpFile.exists())
				tmpFile.delete();
		} catch (Throwable th) {
		}
	}
	
	/**
	 * Reads the top-level headers up to the first blank line. With a boundary, each part goes
	 * through readHeaders. The first part is loaded as text if either type is missing. Otherwise,
	 * the first part whose Content-Type starts with the top-level type is loaded, going one level
	 * into a nested multipart if it has one. All other parts go to saveImage. It always returns
	 * true; failures surface as IOException.
	 */
	@Override
	boolean parseChunk(TextSource source, long bytesRead, long totalBytes, int progressBase, int progressRange) throws IOException {
		// The charset shows "N/A" until loadPart reports the one it chose.
		book.fileInfo.charset = "N/A";
		book.handler.sendEmptyMessage(-2);

		this.source = source;
		this.bytesRead = bytesRead;
		this.totalBytes = totalBytes;
		this.progressBase = progressBase;
		this.progressRange = progressRange;

		currentLine = this.source.reader.readLine();
		// This holds the top-level type parameter, not the per-part contentType field that
		// readHeaders fills.
		String contentType = null;

		while (true) {
			if (currentLine == null || currentLine.length() == 0)
				break;

			this.bytesRead += currentLine.length() + 1;
			updateProgress(this.bytesRead / 2);
			
			if (currentLine.startsWith("Content-Type:")) {
				while (true) {
					if (currentLine.contains("boundary"))
						boundary = getHeaderParam(currentLine, "boundary");
					if (currentLine.contains("charset"))
						charset = getHeaderParam(currentLine, "charset");
					// The match is case-sensitive, so the "Type" in "Content-Type:" is not taken.
					// For example, type="text/html" gives text/html.
					if (currentLine.contains("type"))
						contentType = getHeaderParam(currentLine, "type");
					
					currentLine = this.source.reader.readLine();
					if (currentLine == null)
						break;
					if (!currentLine.startsWith("\t"))
						break;
				}
				continue;
			} else
			if (currentLine.startsWith("Content-Transfer-Encoding:")) {
				int ind = currentLine.indexOf(":") + 1;
				transferEncoding = currentLine.substring(ind).trim();
			}
			
			currentLine = this.source.reader.readLine();
		}

		if (boundary == null) {
			// The field receives the type parameter so loadPart can check it for text/html.
			this.contentType = contentType;
			loadPart();
		} else {
			// MIME delimiter lines are the boundary with two dashes in front.
			boundary = "--" + boundary;
			boolean firstFile = true;
			while (readHeaders()) {
				if (firstFile) {
					if (this.contentType == null || contentType == null) {
						loadPart();
						firstFile = false;
						continue;
					}
					if (this.contentType.startsWith(contentType)) {
						// The nested part's first sub-part is loaded, and then the outer boundary
						// is restored. The next outer readHeaders then skips forward to the outer
						// boundary line.
						if (nestedBoundary != null) {
							String oldBoundary = boundary;
							boundary = "--" + nestedBoundary;
							if (readHeaders()) {
								loadPart();
								firstFile = false;
							}
							boundary = oldBoundary;
							continue;
						}
						loadPart();
						firstFile = false;
						continue;
					}
				}
				saveImage();
			}
		}

		return true;
	}
}
