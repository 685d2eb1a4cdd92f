/*
 * Base for indexers that turn a book's source text into an index file and a text file, which
 * subclasses fill by implementing parseChunk. The constructor either adopts two already open files
 * or prepares a fresh temporary book folder, writes an info header naming the source file, and
 * opens "index" and "text" in it. Helpers test ASCII character classes and map named character
 * entities to single chars. updateProgress maps a byte offset into the window
 * progressBase..progressBase+progressRange and reports it through the shared LoadingFragment.
 */
package com.prisanex.bookreader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class BookIndexer
{
	/**
	 * Shared with the loading screen: the constructor reads tempPath and filePath from it, reports
	 * failure through errorMessage and handler, and updateProgress pushes values with setProgress.
	 */
	final LoadingFragment book;
	/**
	 * Either supplied by the caller or opened in the constructor; it is still null when the
	 * constructor returns early or the open throws.
	 */
	RandomAccessFile indexFile;
	RandomAccessFile textFile;
	/**
	 * Width of this indexer's share of the progress scale; updateProgress adds at most this much
	 * to progressBase for offsets up to totalBytes.
	 */
	int progressRange;
	long totalBytes; // Общий размер файла в байтах.
	int progressBase;

	// Если файлы индекса и текста не переданы, создаём временную папку книги и открываем их в ней.
	BookIndexer(LoadingFragment book, RandomAccessFile index, RandomAccessFile text)
	{
		this.book = book;
		// Both files must be given to be reused; if only one is non-null it is ignored and both
		// are opened anew in the temporary folder.
		if (index != null && text != null)
		{
			indexFile = index;
			textFile = text;
			return;
		}
		// Parent of the temporary folder, the text before the last '/'; for "/a/books/tmp" it is
		// "/a/books". tempPath must contain a '/', since lastIndexOf returns -1 otherwise and
		// substring throws.
		String s = book.tempPath.substring(0, book.tempPath.lastIndexOf('/'));
		File dc = new File(s);
		File f = new File(book.tempPath);
		// Clears any earlier folder so the index and text files start empty.
		ReaderUtils.deleteRecursively(f);
		// mkdir creates one level only, so the parent comes first; neither result is checked, and
		// the exists test below catches a failure.
		dc.mkdir();
		f.mkdir();
		if (!f.exists())
		{
			// The message is set before the handler is signalled so that it is already in place
			// when the -4 code is handled.
			book.errorMessage = "unable to create temporary book folder.";
			book.handler.sendEmptyMessage(-4);
			return;
		}
		BookInfoFile infoFile = new BookInfoFile(book.tempPath, "rw");
		infoFile.writeHeader(book.filePath);
		infoFile.close();
		try
		{
			// Mode "rw" creates the file if it does not exist; any exception here is swallowed and
			// leaves the field unset.
			indexFile = new RandomAccessFile(book.tempPath + "/index", "rw");
			textFile = new RandomAccessFile(book.tempPath + "/text", "rw");
		} catch (Exception ignored) { ; }
	}

	/**
	 * Takes an int so raw read values, including -1, can be passed; -1 gives false.
	 */
	boolean isDigit(int c)
	{
		return (c >= '0') && (c <= '9');
	}
	boolean isHexDigit(int c)
	{
		// && binds tighter than ||, so this reads as digit, or a-f, or A-F.
		return isDigit(c) || (c >= 'a') && (c <= 'f') || (c >= 'A') && (c <= 'F');
	}
	boolean isAlphanumeric(int c)
	{
		// ASCII only: accented or Cyrillic letters give false.
		return (c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z') || (c >= '0') && (c <= '9');
	}
	// Любая странно-непонятная сущность заменяется пробелом.
	char entityToChar(String entity)
	{
		// The entity must be non-empty, because charAt(0) throws on an empty string. Matching is
		// case-sensitive, so "AMP" falls through to a space while "amp" gives '&'.
		switch (entity.charAt(0))
		{
			case 'A':
				if (entity.compareTo("Agrave") == 0) return 'À';
				if (entity.compareTo("Aacute") == 0) return 'Á';
				if (entity.compareTo("Acirc") == 0) return 'Â';
				if (entity.compareTo("Atilde") == 0) return 'Ã';
				if (entity.compareTo("Auml") == 0) return 'Ä';
				if (entity.compareTo("Aring") == 0) return 'Å';
				if (entity.compareTo("AElig") == 0) return 'Æ';
				break;
			case 'a':
				if (entity.compareTo("amp") == 0) return '&';
				if (entity.compareTo("apos") == 0) return '\'';
				if (entity.compareTo("acute") == 0) return '´';
				if (entity.compareTo("agrave") == 0) return 'à';
				if (entity.compareTo("aacute") == 0) return 'á';
				if (entity.compareTo("acirc") == 0) return 'â';
				if (entity.compareTo("atilde") == 0) return 'ã';
				if (entity.compareTo("auml") == 0) return 'ä';
				if (entity.compareTo("aring") == 0) return 'å';
				if (entity.compareTo("aelig") == 0) return 'æ';
				break;
			case 'b':
				if (entity.compareTo("brvbar") == 0) return '¦';
				break;
			case 'c':
				if (entity.compareTo("cent") == 0) return '¢';
				if (entity.compareTo("curren") == 0) return '¤';
				if (entity.compareTo("copy") == 0) return '©';
				if (entity.compareTo("cedil") == 0) return '¸';
				if (entity.compareTo("ccedil") == 0) return 'ç';
				break;
			case 'C':
				if (entity.compareTo("Ccedil") == 0) return 'Ç';
				break;
			case 'd':
				if (entity.compareTo("deg") == 0) return '°';
				if (entity.compareTo("divide") == 0) return '÷';
				break;
			case 'e':
				if (entity.compareTo("egrave") == 0) return 'è';
				if (entity.compareTo("eacute") == 0) return 'é';
				if (entity.compareTo("ecirc") == 0) return 'ê';
				if (entity.compareTo("euml") == 0) return 'ë';
				if (entity.compareTo("eth") == 0) return 'ð';
				break;
			case 'E':
				if (entity.compareTo("Egrave") == 0) return 'È';
				if (entity.compareTo("Eacute") == 0) return 'É';
				if (entity.compareTo("Ecirc") == 0) return 'Ê';
				if (entity.compareTo("Euml") == 0) return 'Ë';
				if (entity.compareTo("ETH") == 0) return 'Ð';
				break;
			case 'f':
				if (entity.compareTo("frac14") == 0) return '¼';
				if (entity.compareTo("frac12") == 0) return '½';
				if (entity.compareTo("frac34") == 0) return '¾';
				break;
			case 'g':
				if (entity.compareTo("gt") == 0) return '>';
				break;
			case 'i':
				if (entity.compareTo("iexcl") == 0) return '¡';
				if (entity.compareTo("iquest") == 0) return '¿';
				if (entity.compareTo("igrave") == 0) return 'ì';
				if (entity.compareTo("iacute") == 0) return 'í';
				if (entity.compareTo("icirc") == 0) return 'î';
				if (entity.compareTo("iuml") == 0) return 'ï';
				break;
			case 'I':
				if (entity.compareTo("Igrave") == 0) return 'Ì';
				if (entity.compareTo("Iacute") == 0) return 'Í';
				if (entity.compareTo("Icirc") == 0) return 'Î';
				if (entity.compareTo("Iuml") == 0) return 'Ï';
				break;
			case 'l':
				if (entity.compareTo("lt") == 0) return '<';
				if (entity.compareTo("laquo") == 0) return '«';
				break;
			case 'm':
				if (entity.compareTo("macr") == 0) return '¯';
				if (entity.compareTo("micro") == 0) return 'µ';
				if (entity.compareTo("middot") == 0) return '·';
				break;
			case 'n':
				if (entity.compareTo("nbsp") == 0) return ' ';
				if (entity.compareTo("not") == 0) return '¬';
				if (entity.compareTo("ntilde") == 0) return 'ñ';
				break;
			case 'N':
				if (entity.compareTo("Ntilde") == 0) return 'Ñ';
				break;
			case 'o':
				if (entity.compareTo("ordf") == 0) return 'ª';
				if (entity.compareTo("ordm") == 0) return 'º';
				if (entity.compareTo("ograve") == 0) return 'ò';
				if (entity.compareTo("oacute") == 0) return 'ó';
				if (entity.compareTo("ocirc") == 0) return 'ô';
				if (entity.compareTo("otilde") == 0) return 'õ';
				if (entity.compareTo("ouml") == 0) return 'ö';
				if (entity.compareTo("oslash") == 0) return 'ø';
				break;
			case 'O':
				if (entity.compareTo("Ograve") == 0) return 'Ò';
				if (entity.compareTo("Oacute") == 0) return 'Ó';
				if (entity.compareTo("Ocirc") == 0) return 'Ô';
				if (entity.compareTo("Otilde") == 0) return 'Õ';
				if (entity.compareTo("Ouml") == 0) return 'Ö';
				if (entity.compareTo("Oslash") == 0) return 'Ø';
				break;
			case 'p':
				if (entity.compareTo("pound") == 0) return '£';
				if (entity.compareTo("plusmn") == 0) return '±';
				if (entity.compareTo("para") == 0) return '¶';
				break;
			case 'q':
				if (entity.compareTo("quot") == 0) return '"';
				break;
			case 'r':
				if (entity.compareTo("reg") == 0) return '®';
				if (entity.compareTo("raquo") == 0) return '»';
				break;
			case 's':
				if (entity.compareTo("sect") == 0) return '§';
				if (entity.compareTo("shy") == 0) return '\u00ad';
				if (entity.compareTo("sup1") == 0) return '¹';
				if (entity.compareTo("sup2") == 0) return '²';
				if (entity.compareTo("sup3") == 0) return '³';
				if (entity.compareTo("szlig") == 0) return 'ß';
				break;
			case 't':
				if (entity.compareTo("times") == 0) return '×';
				if (entity.compareTo("thorn") == 0) return 'þ';
				break;
			case 'T':
				if (entity.compareTo("THORN") == 0) return 'Þ';
				break;
			case 'u':
				if (entity.compareTo("uml") == 0) return '¨';
				if (entity.compareTo("ugrave") == 0) return 'ù';
				if (entity.compareTo("uacute") == 0) return 'ú';
				if (entity.compareTo("ucirc") == 0) return 'û';
				if (entity.compareTo("uuml") == 0) return 'ü';
				break;
			case 'U':
				if (entity.compareTo("Ugrave") == 0) return 'Ù';
				if (entity.compareTo("Uacute") == 0) return 'Ú';
				if (entity.compareTo("Ucirc") == 0) return 'Û';
				if (entity.compareTo("Uuml") == 0) return 'Ü';
				break;
			case 'y':
				if (entity.compareTo("yen") == 0) return '¥';
				if (entity.compareTo("yacute") == 0) return 'ý';
				if (entity.compareTo("yuml") == 0) return 'ÿ';
				break;
			case 'Y':
				if (entity.compareTo("Yacute") == 0) return 'Ý';
				break;
		}
		// Reached also by break when the first letter is known but the name is not, e.g. "alpha".
		return ' ';
	}

	// Разбирает фрагмент источника текста.
	abstract boolean parseChunk(TextSource source, long bytesRead, long totalBytes, int progressBase, int progressRange) throws IOException;

	/**
	 * The offset is taken against the totalBytes field, not the parseChunk argument. The result is
	 * not clamped, so an offset past totalBytes reports more than progressBase plus progressRange.
	 */
	void updateProgress(long file_offset)
	{
		// Сообщаем текущее состояние индексирования.
		int state = progressBase;
		// Multiplying before dividing keeps precision, and the check avoids dividing by zero. For
		// example, offset 5000 of 10000 with progressRange 100 adds 50 to progressBase.
		if (totalBytes > 0)
			state += (int)((file_offset * progressRange) / totalBytes);
		book.setProgress(state);
	}
}
