/*
 * Reads a paged book stored in one directory as two files: an index of big-endian int offsets, one
 * per page, and a text file of records, each holding a page's text followed by tab-separated style
 * records. The constructor loads all offsets into memory. readPage seeks to a page's record,
 * splits the text from its styles and passes both to applyStyles, which builds a styled TextView
 * inside a PageInfo. readPage and readPageText both move the shared file pointer, so they are
 * synchronized on the instance, and findPageForPosition maps a per-mille position to a page index.
 */
package com.prisanex.bookreader;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

class BookFile {
	private final ReaderActivity activity;
	private RandomAccessFile textFile = null;
	/**
	 * Byte offset of each page's record in the text file, indexed by page; it stays null if the
	 * constructor fails before assigning it.
	 */
	private int[] pageOffsets = null;
	/**
	 * File pointer just after the record most recently read by readPageText.
	 */
	long lastReadOffset;
	private final Typeface monospaceFont = Typeface.MONOSPACE;
	
	BookFile(ReaderActivity activity, String path) {
		this.activity = activity;
		try {
			textFile = new RandomAccessFile(path + "/text", "r");
			File indexFile = new File(path + "/index");
			FileInputStream s = new FileInputStream(indexFile);
			BufferedInputStream s2 = new BufferedInputStream(s);
			DataInputStream s3 = new DataInputStream(s2);
			// Each offset takes four bytes, so a 12-byte index yields three pages; bytes after the
			// last full int are not read.
			int n = (int)(indexFile.length() / 4);
			pageOffsets = new int[n];
			for (int i = 0; i < n; i++)
				pageOffsets[i] = s3.readInt();
			s3.close();
			s2.close();
			s.close();
		} catch (Exception e) {}
	}
	
	
	/**
	 * Maps pos, in thousandths of the last page's offset, to the last page starting at or before
	 * that point. With offsets {0, 400, 900} and pos 500, the target is 450 and the scan stops at
	 * page 1. Returns -1 with no pages, and 0 when every later page starts past the target.
	 */
	int findPageForPosition(int pos) {
		if (pageOffsets == null || pageOffsets.length == 0)
			return -1;
		int i = pageOffsets.length - 1;
		// The long cast keeps pos times a large offset from overflowing int before the division.
		final int offset2 = (int)((long)pos * pageOffsets[i] / 1000);
		while (i > 0) {
			if (pageOffsets[i] > offset2) {
				--i;
				continue;
			}
			break;
		}
		return i;
	}
	
	/**
	 * Each style record has the form id;start;end with an optional fourth attribute field, where
	 * start and end are character positions in s. Id 0 records the line count, -1 places an image,
	 * and the other ids set bold, italic, colour, underline, size or monospace spans.
	 */
	private PageInfo applyStyles(PageInfo pageInfo, ReaderActivity activity, String s, String strings) {
		SpannableStringBuilder s2;
		String searchText = s;
		s2 = new SpannableStringBuilder(s);
		// Two characters are appended after the page text; the image case subtracts them again
		// when checking for text after the image.
		s2.append("\n ");			
		if (strings != null) {
			final String[] styles = strings.split("\t");
			for (String style : styles) {
				// Once a page becomes image-only, the remaining style records are skipped.
				if (pageInfo.imageOnly)
					break;
				final String fields[] = style.split(";");
				if (fields.length < 3)
					continue;
				final int styleId = Integer.parseInt(fields[0]);
				final int pos = Integer.parseInt(fields[1]);
				final int pos2 = Integer.parseInt(fields[2]);				
				switch (styleId) {
				case -1 :
					CharSequence seq1, seq2;
					seq1 = s2.subSequence(0, pos);
					seq2 = s2.subSequence(pos2, s2.length() - 2);
					// Blank text both before and after the image makes the whole page the image.
					if (ReaderUtils.isBlank(seq1) && ReaderUtils.isBlank(seq2))
						pageInfo.imageOnly = true;
					String sAttrs = fields.length > 3 ? fields[3] : "";
					ScaledImageSpan imageSpan = new ScaledImageSpan(activity, sAttrs);
					boolean res = imageSpan.loadImage();
					if (res) {
						if (pageInfo.imageOnly) {
							// the image alone fills the page
							s2 = new SpannableStringBuilder(s);
							s2.setSpan(imageSpan, 0, s2.length(), 0);
						} else {
							s2.setSpan(imageSpan, pos, pos2, 0);
							pageInfo.lines = pos;
						}
					} else {
						// If the image fails to load, the page is laid out as text, even when the
						// text around it is blank.
						pageInfo.imageOnly = false;
						pageInfo.lines = pos;
					}
					break;
				case 0 :
					pageInfo.lines = pos;
					break;
				case 1 :
					s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), pos, pos2, 0);
					s2.setSpan(new ForegroundColorSpan(activity.settings.colors[activity.settings.nightMode][1]), pos, pos2, 0);
					s2.setSpan(new RelativeSizeSpan(1.11f), pos, pos2, 0);
					break;
				case 2 :
					s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), pos, pos2, 0);
					s2.setSpan(new RelativeSizeSpan(0.95f), pos, pos2, 0);
					break;					
				case 3 :
				case 4 :
				case 5 :
					s2.setSpan(new StyleSpan(Typeface.ITALIC), pos, pos2, 0);
					break;
				case 6 :
				case 7 :
				case 8 :
					s2.setSpan(new ForegroundColorSpan(activity.settings.colors[activity.settings.nightMode][1]), pos, pos2, 0);
					s2.setSpan(new StyleSpan(Typeface.ITALIC), pos, pos2, 0);
					break;
				case 9 :
					s2.setSpan(new ForegroundColorSpan(activity.settings.colors[activity.settings.nightMode][1]), pos, pos2, 0);
					s2.setSpan(new UnderlineSpan(), pos, pos2, 0);
					break;
				case 10 :
					s2.setSpan(new StyleSpan(Typeface.BOLD), pos, pos2, 0);
					break;
				case 11 :
				case 12 :
					s2.setSpan(new TypefaceSpan(monospaceFont), pos, pos2, 0);
					s2.setSpan(new RelativeSizeSpan(0.85f), pos, pos2, 0);
					break;
				}
			}
		}
		if (activity.searchQuery != null) {
			if (!activity.caseSensitiveSearch)
				searchText = s.toLowerCase(Locale.getDefault());
			String query = activity.searchQuery;
			if (!activity.caseSensitiveSearch)
				query = query.toLowerCase(Locale.getDefault());
			final int queryLength = query.length();
			int pos = searchText.indexOf(query, 0);
			while (pos != -1) {
				s2.setSpan(new ForegroundColorSpan(activity.settings.colors[activity.settings.nightMode][2]), pos, pos + queryLength, 0);
				// Searching again from pos + 1 also marks overlapping matches: in "aaa", the query
				// "aa" is highlighted at 0 and at 1.
				pos = searchText.indexOf(query, pos + 1);
			}
		}
		TextView textView = new TextView(activity);
		pageInfo.view = textView;
		// Only the first page, and only when it is not image-only, is pushed down by the page
		// margin setting.
		if (pageInfo.pageIndex == 0 && !pageInfo.imageOnly)
			pageInfo.view.setPadding(0, activity.settings.pageFields, 0, 0);
		else
			pageInfo.view.setPadding(0, 0, 0, 0);
		pageInfo.view.setIncludeFontPadding(false);
		pageInfo.view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.settings.fontSize);
		pageInfo.view.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
		if (pageInfo.imageOnly)
			pageInfo.view.setLineSpacing(0, 1.0f);
		else
			pageInfo.view.setLineSpacing((int)(0.5 + activity.settings.lineHeight * (activity.settings.lineSpacing - 100) / 100.0), 1.0f);
		pageInfo.view.setFocusable(false);
		pageInfo.view.setText(s2);
		return pageInfo;
	}	
	
	/**
	 * Returns null for an out-of-range index or when the record cannot be read. The record is a
	 * length-prefixed modified UTF-8 string, so length counts the two-byte prefix plus the encoded
	 * bytes.
	 */
	synchronized PageInfo readPage(int pageIndex, long top) {
		if (pageIndex < 0)
			return null;
		if (pageIndex >= pageOffsets.length)
			return null;
		final long offset = pageOffsets[pageIndex];
		long length = 0;
		String s = null;
		try {
			textFile.seek(offset);
			s = textFile.readUTF();
			length = textFile.getFilePointer() - offset;
		} catch (IOException ex) {}
		if (s == null)
			return null;
		// Text before the first tab is the page itself; everything after it is the style list.
		final int pos = s.indexOf('\t');
		String strings = null;
		if (pos != -1) {
			strings = s.substring(pos + 1);
			s = s.substring(0, pos);
		}
		PageInfo pageInfo = new PageInfo();
		pageInfo.pageIndex = pageIndex;
		pageInfo.offset = (int)offset;
		pageInfo.length = (int)length;
		pageInfo.top = top;
		pageInfo.height = -1;
		return applyStyles(pageInfo, activity, s, strings);
	}

	void close() {
		try { textFile.close(); } catch (Throwable t) {}
	}
	
	/**
	 * The length is truncated to int; an unopened file or an I/O error gives 0.
	 */
	int getFileLength() {
		if (textFile == null)
			return 0;
		try {
			return (int)textFile.length();
		} catch (IOException ex) {
		}
		return 0;
	}

	/**
	 * Returns only the page text, without its style list, or null for an out-of-range index or a
	 * read failure.
	 */
	synchronized String readPageText(int pageIndex) {
		if (pageIndex < 0)
			return null;
		if (pageIndex >= pageOffsets.length)
			return null;		
		final long offset = pageOffsets[pageIndex];
		String s = null;
		try {
			textFile.seek(offset);
			s = textFile.readUTF();
			lastReadOffset = textFile.getFilePointer();
			final int pos = s.indexOf('\t');
			if (pos != -1)
				s = s.substring(0, pos);
		} catch (IOException ex) {}
		return s;
	}

	int getPageCount() {
		return pageOffsets == null ? 0 : pageOffsets.length;
	}
}
