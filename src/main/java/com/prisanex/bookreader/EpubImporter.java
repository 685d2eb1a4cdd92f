/*
 * Imports an EPUB book into the indexer's text and index files. It first resolves book.filePath to
 * a local zip file, copying content-URI or nested-zip sources into a temporary file. It then reads
 * container.xml to find the package document and walks its spine in order, matching each idref to
 * a manifest item's href. Each matching entry goes through an HtmlTextParser that writes to the
 * same indexFile and textFile. Finally it scans every zip entry and copies those matching
 * book.parts into the images folder, reporting charsets and image counts to book.handler with
 * message -2.
 */
package com.prisanex.bookreader;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class EpubImporter extends BookIndexer {

    EpubImporter(LoadingFragment cb) {
        super(cb, null, null);
    }

    /**
     * Reads the book from book.filePath rather than from source. Returns false as soon as a
     * chapter parse returns false, and true once chapters and images are done; any throwable is
     * rethrown unchecked.
     */
    @Override
    boolean parseChunk(TextSource source, long bytesRead, long totalBytes, int progressBase, int progressRange) {
        int index;
        int o;

        try {
            this.totalBytes = totalBytes;
            this.progressBase = progressBase;
            this.progressRange = progressRange;

            String path = book.filePath;
            File file = new File(path);
            boolean temp = false;

            ArrayList<String> encodings;

            File tmp;
            encodings = new ArrayList<String>();

            if(path.startsWith("content://")) {
                InputStream in;
                index = path.lastIndexOf('/');
                String pth = (index == -1)? path: path.substring(0, index);

                in = book.activity.getContentResolver().openInputStream(Uri.parse(pth));
                if(in == null) {
                    throw new Exception("unable to open content input stream.");
                }

                // The temp flag set below makes sure this copy in book.tempPath is deleted on both
                // the success and the early-false paths.
                if((tmp = ReaderUtils.copyStreamToFile(in, book.tempPath + "/tmp")) == null) {
                    throw new Exception("unable to create temporary file.");
                }
                file = tmp;
                file.deleteOnExit();
                in.close();
                temp = true;
            } else
            if(path.contains("///")) {
                ZipFile zip;
                InputStream in;
                String[] parts = path.split("///");

                zip = book.activity.openZip(parts[0]);
                in = zip.getInputStream(zip.getEntry(parts[1]));
                if(in == null) {
                    throw new Exception("unable to open zip input stream.");
                }

                if((tmp = ReaderUtils.copyStreamToFile(in, book.tempPath + "/tmp")) == null) {
                    throw new Exception("unable to create temporary file.");
                }
                file = tmp;
                file.deleteOnExit();
                in.close();
                zip.close();
                temp = true;
            }

            ZipFile zip;
            InputStream in;
            Enumeration<? extends ZipEntry> en;
            zip = new ZipFile(file);

            in = zip.getInputStream(zip.getEntry("META-INF/container.xml"));
            String content = ReaderUtils.readStreamAsString(in);

            in.close();
            // Line breaks and tabs become spaces so that the space-prefixed searches such as "
            // full-path", " id" and " href" also match attributes wrapped onto new lines.
            content = content.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');

            // Takes the quoted value of the first rootfile's full-path. For example,
            // full-path="OEBPS/content.opf" gives epub "OEBPS/content.opf" and chapterPath
            // "OEBPS/"; with no slash, chapterPath is "".
            index = content.indexOf("rootfile ");
            index = content.indexOf(" full-path", index);
            index = content.indexOf("\"", index);

            int index2 = content.indexOf("\"", index + 1);
            String epub = content.substring(index + 1, index2);
            String chapterPath = epub.substring(0, epub.lastIndexOf("/") + 1);

            in = zip.getInputStream(zip.getEntry(epub));
            content = ReaderUtils.readStreamAsString(in);

            in.close();
            content = content.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');

            index = content.indexOf("<manifest");
            o = content.indexOf("</manifest", index);

            String words = content.substring(index, o);
            // Each element after the first begins with the attributes of one manifest item.
            String[] lst = words.split("<item ");
            String chapter = null;


            index = content.indexOf("<spine");
            o = content.indexOf("</spine", index);

            words = content.substring(index, o);
            // Element 0 is the text before the first itemref, which is why the loop starts at 1.
            // In each later element, splitting on quotes puts the idref value at index 1.
            String[] toc = words.split(" idref");
            HtmlTextParser itemParser = new HtmlTextParser(book, indexFile, textFile);

            int start2 = 0;
            // Each spine entry gets an equal share of 999 progress units; five itemrefs give
            // toc.length 6 and range2 199.
            int range2 = 999 / (toc.length - 1);


            for(int i = 1; i < toc.length; i++) {
                String id = toc[i];
                String[] ids = id.split("\"");

                if(ids.length < 3) {
                    continue;
                }

                chapter = null;
                for (String s : lst) {
                    index = s.indexOf(" id");
                    // An id attribute placed right after "<item " has no leading space once split,
                    // so it starts the string instead.
                    if (index == -1 && s.startsWith("id")) {
                        index = 0;
                    }
                    if (index != -1) {
                        String[] chapters = s.substring(index).split("\"");
                        // The first item whose id value equals the idref wins.
                        if (chapters.length >= 3 && chapters[1].compareTo(ids[1]) == 0) {
                            chapter = s;
                            break;
                        }
                    }
                }
                if(chapter == null) {
                    continue;
                }
                index = chapter.indexOf(" href");
                if(index == -1 && chapter.startsWith("href")) {
                    index = 0;
                }
                if(index == -1) {
                    continue;
                }

                // The href value is relative to the package document's folder, so chapterPath is
                // prefixed.
                String[] chapters = chapter.substring(index).split("\"");
                if (chapters.length < 3) {
                    continue;
                }
                ZipEntry entry;

                entry = zip.getEntry(chapterPath + chapters[1]);
                if(entry == null) {
                    // Retries with the percent-decoded name, e.g. "Text/ch%201.xhtml" becomes
                    // "Text/ch%201.xhtml" decoded to "Text/ch 1.xhtml".
                    String s = URLDecoder.decode(chapterPath + chapters[1], "UTF-8");
                    entry = zip.getEntry(s);
                }
                if(entry == null) {
                    continue;
                }
                // Before every spine entry after the first, the current text offset goes into the
                // index file and an empty UTF string (two zero bytes) into the text file as a
                // separator.
                if(i > 1) {
                    long pos = textFile.getFilePointer();

                    indexFile.writeInt((int) pos);
                    textFile.writeUTF("");
                }

                in = zip.getInputStream(entry);
                // Sniffing consumes the stream, so the entry is reopened below and the parser
                // starts from byte zero.
                String charsetName = FormatDetector.sniffMetaCharset(in, null, 0);

                in.close();
                in = zip.getInputStream(entry);

                if (!itemParser.parseChunk(new TextSource(in, charsetName), 0, entry.getSize(), start2, range2)) {
                    in.close();
                    zip.close();
                    if (temp)
                        file.delete();
                    return false;
                }

                // Only chapters that were actually parsed move the progress base forward.
                start2 += range2;
                in.close();
                // Distinct charsets, in the order found, are joined into fileInfo.charset and -2 is
                // posted to the handler.
                if (charsetName == null || encodings.contains(charsetName)) {
                    continue;
                }
                encodings.add(charsetName);
                StringBuilder list = new StringBuilder(encodings.get(0));
                for (int i2 = 1; i2 < encodings.size(); i2++) {
                    list.append(", ").append(encodings.get(i2));
                }
                book.fileInfo.charset = list.toString();
                book.handler.sendEmptyMessage(-2);
            }
            en = zip.entries();
            while(en.hasMoreElements()) {
                ZipEntry entry = null;
                try {
                    entry = en.nextElement();
                } catch(Throwable e) {
                    break;
                }
                if(entry == null) {
                    break;
                }
                String string = entry.getName();

                for (String s : book.parts) {
                    // A part matches when the entry name ends with it, or equals it without its
                    // first character, e.g. part "/images/a.png" and entry "images/a.png". Only
                    // the first matching part is handled for each entry.
                    if (string.endsWith(s) || string.compareTo(s.substring(1)) == 0) {
                        File dest = new File(book.tempPath + "/images");
                        dest.mkdir();
                        try {
                            index = s.lastIndexOf("/");
                            // Only the last path segment is kept, so images with the same file
                            // name in different folders end up in the same destination file.
                            dest = new File(dest + s.substring(index));
                            in = zip.getInputStream(entry);
                            // Less than 1 MB free or a failed copy sets imagesFailed and
                            // outOfSpace, but the scan continues.
                            if (ReaderUtils.getFreeStorageMb() < 1 || ReaderUtils.copyStreamToFile(in, dest.toString()) == null) {
                                book.imagesFailed = true;
                                book.outOfSpace = true;
                            }
                            // The count rises even when the copy failed.
                            book.imageCount++;
                            book.handler.sendEmptyMessage(-2);
                            in.close();
                        } catch (Throwable e2) {
                            // An exception while copying one image marks imagesFailed but not
                            // outOfSpace, and the scan continues with the next entry.
                            book.imagesFailed = true;
                        }
                        break;
                    }
                }
            }

            // Cleanup errors are swallowed so that a completed import still returns true.
            try {
                if (temp && file.exists()) {
                    file.delete();
                }
                zip.close();
            } catch(Throwable ignored) {}
            return true;

        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
