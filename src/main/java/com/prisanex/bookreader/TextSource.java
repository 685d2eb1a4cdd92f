/*
 * Opens a book as a BufferedReader over one of three sources: a content URI through the
 * ContentResolver, an entry inside a zip opened by the activity, or a plain file. The constructor
 * also records the byte size where it can. The second constructor wraps an existing stream, and
 * close releases the reader, the stream and any zip file.
 */
package com.prisanex.bookreader;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class TextSource {
	BufferedReader reader;
	private InputStreamReader inputReader;
	
	ZipFile zipFile = null;
	InputStream input;
	
	/**
	 * -1 means the size is unknown. It stays -1 for the stream constructor and when the content
	 * query fails.
	 */
	long size = -1;

	TextSource(ReaderActivity activity, String filePath, String encoding) throws IOException {
		if (encoding == null)
			encoding = "UTF-8";
		
		if (filePath.startsWith("content://")) {
			int ind = filePath.lastIndexOf('/');
			if (ind != -1)
				filePath = filePath.substring(0, ind);
			
			ContentResolver resolver = activity.getContentResolver();
			
			input = resolver.openInputStream(Uri.parse(filePath));
			Cursor cursor = null;
			try {
				cursor = resolver.query(Uri.parse(filePath), null, null, null, null);
			} catch (Throwable th) {
			}

			try {
				if (cursor != null) {
					if (cursor.moveToFirst())
						size = cursor.getLong(cursor.getColumnIndex("_size"));
				}
			} catch (Throwable th) {
			}
			
			if (cursor != null)
				cursor.close();
		} else {	
			// A path such as "book.zip///text.txt" names the archive before "///" and the zip
			// entry after it.
			if (filePath.contains("///")) {
				String[] paths = filePath.split("///");
				zipFile = activity.openZip(paths[0]);
				ZipEntry entry = zipFile.getEntry(paths[1]);
				input = zipFile.getInputStream(entry);
				size = entry.getSize();
			} else {
				File file = new File(filePath);
				input = new FileInputStream(file);
				size = file.length();
			}
		}
		
		// The encoding defaults to UTF-8 when null.
		inputReader = new InputStreamReader(input, encoding);
		reader = new BufferedReader(inputReader);
	}

	TextSource(InputStream input, String encoding) throws UnsupportedEncodingException {
		if (encoding == null)
			encoding = "UTF-8";
		
		this.input = input;
		inputReader = new InputStreamReader(this.input, encoding);
		reader = new BufferedReader(inputReader);
	}
	
	/**
	 * The zip file is closed last, after the entry stream that was read from it.
	 */
	void close() throws IOException {
		reader.close();
		inputReader.close();
		input.close();
		
		if (zipFile != null)
			zipFile.close();
	}
}
