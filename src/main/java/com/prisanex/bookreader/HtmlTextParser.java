/*
 * Turns a stream of HTML characters into paragraph entries with style and image spans, written
 * through an IndexWriter, and gathers the images the document refers to. parseChunk collects tag
 * text between angle brackets and sends every other visible character to process, which decodes
 * entities, collapses whitespace and adds indents or list bullets. Block tags call flush, which
 * only marks the current block as ended; handleEndOfLine writes it when the next non-space
 * character arrives, so several breaks in a row merge into one block with extra line spacing.
 * Style tags call openStyle and closeStyle, whose start offsets in styleStart become tab-separated
 * spans in markup. After the stream ends, any image paths recorded in book.parts are copied out of
 * the source zip file, when there is one, into the book's images folder.
 */
package com.prisanex.bookreader;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;

/** Streaming text parser for HTML content. */
class HtmlTextParser extends BookIndexer {

    // ------------------------------------------------------------------
    // Parser state
    // ------------------------------------------------------------------

    /** Normalized text accumulated for the current paragraph/block. */
    private final StringBuilder text = new StringBuilder();
    /** Serialized style spans for the current paragraph/block. */
    private final StringBuilder markup = new StringBuilder();
    /** Buffer for HTML entities encountered while scanning characters. */
    private final StringBuilder entity = new StringBuilder();

    /** True when a list item started and the visible bullet has not been emitted yet. */
    private boolean pendingListItem = false;
    /** True when the next text should start with a paragraph indent. */
    private boolean startParagraph = true;
    /** Entity parser state machine. */
    private int entityMode = 0;
    /** Last appended character, used for simple spacing normalization. */
    private int lastChar = ' ';
    /** Currently open style bitmap. */
    private int styleMask = 0;
    /** Styles that will be assigned to the next emitted block. */
    private int pendingStyleMask = 0;
    /** Pending style bitmap for the current block, or -1 while idle. */
    private int blockStyle = -1;
    /** Start offsets for live style ranges inside the current block. */
    private final int[] styleStart = {
            -1, -1, -1, -1,
            -1, -1, -1, -1,
            -1, -1, -1, -1,
    };
    /**
     * Field initializers run after the superclass constructor returns, so the writer wraps the
     * indexFile and textFile the superclass holds at that point; the one-argument constructor
     * passes null for both.
     */
    private final IndexWriter writer = new IndexWriter(indexFile, textFile);
    /**
     * Extra spacing for the pending block: each flush(true) while a block is already pending adds
     * one, and handleEndOfLine adjusts it around headings, caps it at 4 and resets it to 0.
     */
    private int lineSpacing = 0;
    /**
     * Running input offset, seeded with bytesRead and advanced once per character read; process
     * hands it to updateProgress just before a pending block is written.
     */
    private long position;

    HtmlTextParser(LoadingFragment book) {
        super(book, null, null);
    }

    HtmlTextParser(LoadingFragment book,
                   RandomAccessFile indexFile,
                   RandomAccessFile textFile) {
        super(book, indexFile, textFile);
    }

    // ------------------------------------------------------------------
    // Parsing loop
    // ------------------------------------------------------------------

    /** Stream a parser chunk into the sparse index. */
    @Override
    boolean parseChunk(TextSource source, long bytesRead, long totalBytes, int progressBase, int progressRange) throws IOException {
        // Tag and region flags are locals, so each call starts outside any tag, comment, script or
        // table; tag holds the characters between '<' and '>' without the brackets.
        boolean inTitle = false;
        boolean inTag = false;
        boolean inScript = false;
        boolean inComment = false;
        boolean inIframe = false;
        boolean inCss = false;
        boolean inNoScript = false;
        boolean inTable = false;
        StringBuilder tag = new StringBuilder();
        // The chunk's offsets and progress range are stored on the instance before the loop, so
        // every later step of this call sees this chunk's values.
        this.position = bytesRead;
        this.totalBytes = totalBytes;
        this.progressBase = progressBase;
        this.progressRange = progressRange;
        while (true) {
            // Reads one character at a time until the reader returns -1 at end of stream.
            int ch = source.reader.read();
            if (ch == -1) {
                break;
            }
            position++;
            // A '<' inside an open tag is kept as tag text; otherwise it empties the tag buffer
            // and opens a new tag.
            if (ch == '<') {
                if (inTag) {
                    tag.append((char) ch);
                } else {
                    tag.setLength(0);
                    inTag = true;
                }
            } else if (ch == '>') {
                if (inTag) {
                    // Lowercasing with a fixed English locale and trimming makes matching ignore
                    // case and surrounding whitespace, e.g. the tag text ' BR/ ' becomes 'br/'.
                    String html = tag.toString().toLowerCase(Locale.ENGLISH).trim();
                    // Inside a comment a '>' ends it only when the gathered text ends with '--',
                    // so '<!-- a > b -->' stays one comment; comment text is never interpreted.
                    if (inComment) {
                        if (html.endsWith("--")) {
                            inTag = false;
                            inComment = false;
                        }
                        continue;
                    } else if (html.startsWith("!--")) {
                        if (!html.endsWith("--")) {
                            inComment = true;
                            continue;
                        } else {
                            inComment = false;
                        }
                    } else {
                        // A trailing '/' marks a self-closing tag: block tags still break the
                        // paragraph, but headings open no style because no closing tag will follow
                        // to end it.
                        boolean closed = html.endsWith("/");
                        String image;
                        if (closed) {
                            if (!inScript) {
                                if (html.startsWith("dd")
                                        || html.startsWith("dt")
                                        || html.startsWith("div")
                                        || html.startsWith("hr")
                                        || html.startsWith("p ")
                                        || html.compareTo("p/") == 0) {
                                    // All twelve style slots are closed first so their spans end
                                    // at the current text length before flush ends the block.
                                    for (int i = 0; i < 12; i++) {
                                        closeStyle(i);
                                    }
                                    styleMask = 0;
                                    startParagraph = true;
                                    flush(true);
                                } else if (html.startsWith("br")) {
                                    if (!inTable) {
                                        startParagraph = true;
                                        flush(false);
                                    } else {
                                        append(' ');
                                    }
                                } else if (html.startsWith("span")) {
                                    append(' ');
                                } else if (html.startsWith("h1") || html.startsWith("h2")) {
                                    styleMask = 0;
                                    startParagraph = true;
                                    flush(true);
                                } else if (html.startsWith("h3")
                                        || html.startsWith("h4")
                                        || html.startsWith("h5")
                                        || html.startsWith("h6")) {
                                    styleMask = 0;
                                    startParagraph = true;
                                    flush(true);
                                } else if (html.startsWith("img ")) {
                                    image = tag.toString();
                                    handleImage(image);
                                } else if (html.startsWith("input ")) {
                                    image = getHiddenInputValue(tag.toString());
                                    if (image.length() > 0) {
                                        // Visible input values appear in square brackets, appended
                                        // straight to text without passing through append, so
                                        // lastChar is left unchanged.
                                        text.append('[');
                                        text.append(image);
                                        text.append(']');
                                    }
                                }
                            }
                        } else if (html.startsWith("title")) {
                            inTitle = true;
                        } else if (html.startsWith("/title")) {
                            inTitle = false;
                        } else if (html.startsWith("script")) {
                            inScript = true;
                        } else if (html.startsWith("/script")) {
                            inScript = false;
                        } else if (html.startsWith("noscript")) {
                            inNoScript = true;
                        } else if (html.startsWith("/noscript")) {
                            inNoScript = false;
                        } else if (html.startsWith("iframe")) {
                            inIframe = true;
                        } else if (html.startsWith("/iframe")) {
                            inIframe = false;
                        } else if (html.startsWith("style")) {
                            inCss = true;
                        } else if (html.startsWith("/style")) {
                            inCss = false;
                        } else {
                            // While inside a script every other tag, opening or closing, is
                            // ignored.
                            if (!inScript) {
                                if (html.startsWith("dd")
                                        || html.startsWith("dt")
                                        || html.startsWith("div")
                                        || html.startsWith("hr")
                                        || html.startsWith("table")
                                        || html.startsWith("p ")
                                        || html.compareTo("p") == 0) {
                                    for (int i = 0; i < 12; i++) {
                                        closeStyle(i);
                                    }
                                    styleMask = 0;
                                    startParagraph = true;
                                    flush(true);
                                } else if (html.compareTo("/p") != 0 && html.compareTo("/ul") != 0) {
                                    if (html.startsWith("/div") || html.startsWith("/li")) {
                                        startParagraph = true;
                                        flush(false);
                                    } else if (html.startsWith("tr ") || html.compareTo("tr") == 0) {
                                        startParagraph = true;
                                        flush(false);
                                        inTable = true;
                                    } else if (html.startsWith("/tr") || html.startsWith("/table")) {
                                        startParagraph = true;
                                        flush(false);
                                        inTable = false;
                                    } else if (html.startsWith("br")) {
                                        if (inTable) {
                                            append(' ');
                                        } else {
                                            startParagraph = true;
                                            flush(false);
                                        }
                                    } else if (html.startsWith("/th")
                                            || html.startsWith("/td")
                                            || html.startsWith("span")
                                            || html.startsWith("/option")) {
                                        append(' ');
                                    } else if (html.startsWith("li ") || html.compareTo("li") == 0) {
                                        // A list item only marks the bullet as pending; process
                                        // writes ' − ' in place of the paragraph indent before the
                                        // next visible character.
                                        pendingListItem = true;
                                        flush(false);
                                    } else if (html.startsWith("h1") || html.startsWith("h2")) {
                                        styleMask = 0;
                                        startParagraph = true;
                                        flush(true);
                                        openStyle(0);
                                    } else if (html.startsWith("/h1") || html.startsWith("/h2")) {
                                        // Closing a heading ends its span before the block break;
                                        // handleEndOfLine later adds spacing where text switches
                                        // between heading and body styles.
                                        closeStyle(0);
                                        startParagraph = true;
                                        flush(false);
                                    } else if (html.startsWith("h3")
                                            || html.startsWith("h4")
                                            || html.startsWith("h5")
                                            || html.startsWith("h6")) {
                                        styleMask = 0;
                                        startParagraph = true;
                                        flush(true);
                                        openStyle(1);
                                    } else if (html.startsWith("/h3")
                                            || html.startsWith("/h4")
                                            || html.startsWith("/h5")
                                            || html.startsWith("/h6")) {
                                        closeStyle(1);
                                        startParagraph = true;
                                        flush(false);
                                    } else if (html.startsWith("em")) {
                                        openStyle(2);
                                    } else if (html.startsWith("/em")) {
                                        closeStyle(2);
                                    } else if (html.startsWith("strong")) {
                                        openStyle(3);
                                    } else if (html.startsWith("/strong")) {
                                        closeStyle(3);
                                    } else if (html.startsWith("b ") || html.compareTo("b") == 0) {
                                        openStyle(9);
                                    } else if (html.startsWith("/b") || html.compareTo("/b") == 0) {
                                        closeStyle(9);
                                    } else if (html.startsWith("code")) {
                                        openStyle(10);
                                    } else if (html.startsWith("/code")) {
                                        closeStyle(10);
                                    } else if (html.startsWith("pre")) {
                                        openStyle(11);
                                    } else if (html.startsWith("/pre")) {
                                        closeStyle(11);
                                    } else if (html.startsWith("a ")) {
                                        // A link is separated from preceding text by a space
                                        // unless it follows '[', '(' or a space.
                                        if (lastChar != '[' && lastChar != '(' && lastChar != ' ') {
                                            append(' ');
                                        }
                                        openStyle(8);
                                    } else if (!html.startsWith("/a ") && html.compareTo("/a") != 0) {
                                        if (html.startsWith("img ")) {
                                            image = tag.toString();
                                            handleImage(image);
                                        } else if (html.startsWith("input ")) {
                                            image = getHiddenInputValue(tag.toString());
                                            if (image.length() > 0) {
                                                text.append('[');
                                                text.append(image);
                                                text.append(']');
                                            }
                                        }
                                    } else {
                                        closeStyle(8);
                                    }
                                } else {
                                    startParagraph = true;
                                    flush(false);
                                }
                            }
                        }
                    }
                    // Every path that did not continue above ends the tag here, including complete
                    // comments and region toggles.
                    inTag = false;
                } else {
                    // A '>' outside any tag is literal text, dropped only inside title, script,
                    // iframe or style.
                    if (!inTitle && !inScript && !inIframe && !inCss) {
                        append(ch);
                    }
                }
            } else if (inTag) {
                // Tag text past 1000 characters is trimmed to bound memory: inside a comment it is
                // cleared, but never on '-', so a closing '--' survives; a tag that reaches 1001
                // characters starting with '!--' is taken as a comment and cleared.
                if (tag.length() > 1000 && ch != '-') {
                    if (inComment) {
                        tag.setLength(0);
                    } else if (tag.length() == 1001 && tag.toString().startsWith("!--")) {
                        tag.setLength(0);
                        inComment = true;
                    }
                }
                tag.append((char) ch);
            } else if (!inTitle && !inScript && !inNoScript && !inIframe && !inCss && process(ch)) {
                return false;
            }
        }
        // The last block is written whether or not it was flushed; text holding only spaces leads
        // to writer.markDone() instead of an entry.
        handleEndOfLine(text.toString());
        writer.close();
        // Each zip entry is compared with every recorded path, e.g. entry 'OEBPS/img/a.png'
        // matches '/img/a.png' by suffix, and 'img/a.png' matches once the leading '/' is dropped.
        if (this.book.parts.size() > 0 && source.zipFile != null) {
            Enumeration<? extends ZipEntry> zipEntries = source.zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = null;
                try {
                    // If reading the next entry throws, the loop stops and the chunk still reports
                    // completion.
                    zipEntry = zipEntries.nextElement();
                } catch (Throwable th) {}
                if (zipEntry == null) {
                    return true;
                }
                String entryName = zipEntry.getName();
                for (String candidate : this.book.parts) {
                    if (entryName.endsWith(candidate) || entryName.compareTo(candidate.substring(1)) == 0) {
                        File imageDir = new File(this.book.tempPath + "/images");
                        imageDir.mkdir();
                        try {
                            // Paths recorded by handleImage start with '/', so imageName keeps
                            // that slash and joins imageDir as a path, e.g. '/img/a.png' gives
                            // '/a.png'.
                            String imageName = candidate.substring(candidate.lastIndexOf("/"));
                            InputStream input = source.zipFile.getInputStream(zipEntry);
                            // Under 1 MB free or a failed copy marks images as failed and storage
                            // as full; the count still grows and the -2 message is still sent.
                            if (ReaderUtils.getFreeStorageMb() < 1 ||
                                    ReaderUtils.copyStreamToFile(input, imageDir + imageName) == null) {
                                this.book.imagesFailed = true;
                                this.book.outOfSpace = true;
                            }
                            this.book.imageCount++;
                            this.book.handler.sendEmptyMessage(-2);
                            input.close();
                            // Stops at the first matching path, so each entry is copied at most
                            // once.
                            break;
                        } catch (Throwable th2) {
                            this.book.imagesFailed = true;
                            break;
                        }
                    }
                }
            }
            return true;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Attribute and input helpers
    // ------------------------------------------------------------------

    private String getAttr(String tag, String attrKey) {
        // Takes the text after the first ' ' plus key, skips to '=', skips spaces and reads a
        // quoted or space-ended value; e.g. key 'src' on 'img src = "a/b.png" alt=x' gives
        // parts[1] ' = "a/b.png" alt=x' and the value a/b.png.
        String result = "";
        // Newlines, carriage returns and tabs become spaces so an attribute preceded by any of
        // them still matches ' ' plus key.
        String buffer = tag.replace('\n',' ').replace('\r',' ').replace('\t',' ');
        String[] parts = buffer.split(" " + attrKey);
        // A missing key, a missing '=' or nothing after it all give an empty string.
        if (parts.length < 2)
            return result;
        int n = parts[1].length();
        int p = 0;
        while (p<n && parts[1].charAt(p) != '=')
            p++;
        p++;
        if (p >= n)
            return result;
        while (p<n && parts[1].charAt(p) == ' ')
            p++;
        if (p >= n)
            return result;
        StringBuilder b = new StringBuilder();
        switch (parts[1].charAt(p)) {
            case '"':
                p++;
                while (p<n && parts[1].charAt(p) !='"')
                    b.append(parts[1].charAt(p++));
                // An unterminated quote yields an empty string rather than a partial value.
                if (p>=n)
                    return result;
                break;
            case '\'':
                p++;
                while (p<n && parts[1].charAt(p) !='\'')
                    b.append(parts[1].charAt(p++));
                if (p>=n)
                    return result;
                break;
            default:
                while (p<n && parts[1].charAt(p) !=' ')
                    b.append(parts[1].charAt(p++));
                break;
        }

        // The raw value goes through the same entity state machine as body text, so '&#65;' inside
        // an attribute becomes 'A'.
        buffer = b.toString();
        b.setLength(0);
        for (int i=0; i<buffer.length(); i++) {
            char ch = buffer.charAt(i);
            if (ch == '&') {
                entityMode = 1;
            } else if (entityMode > 0) {
                handleEntityChar(ch, b);
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    private void handleImage(String tag) throws IOException {
        // An image tag without a src adds nothing to the text, not even its alt text.
        String link = getAttr(tag, "src");
        if (link.isEmpty()) {
            return;
        }
        String imageName;
        // Anything but a base64 data URI is treated as a path: the query is cut and the last
        // segment becomes the file name, e.g. 'img/a.png?v=2' gives 'a.png'.
        if (!link.startsWith("data:image") || !link.contains("base64")) {
            String title;
            if (link.indexOf('?') != -1) {
                title = link.substring(0, link.indexOf('?'));
            } else {
                title = link;
            }
            String[] pp = title.split("/");
            imageName = pp.length > 1 ? pp[pp.length - 1] : title;
            File path = new File(this.book.tempPath + "/images");
            path.mkdir();
            // Relative links resolve against the directory of the book file, after one leading
            // './' or '/' is removed.
            String root = this.book.filePath;
            int pos = root.lastIndexOf('/');
            if (pos != -1) {
                root = root.substring(0, pos);
            }
            String relative = link.substring(link.startsWith("./") ? 2 : link.startsWith("/") ? 1 : 0);
            // Only plain HTML books copy the image from disk here, and only when the canonical
            // source path lies under that directory, so links reaching outside it with '../' are
            // not copied.
            if (this.book.fileInfo.format == FormatType.HTML) {
                if (ReaderUtils.getFreeStorageMb() < 1) {
                    this.book.imagesFailed = true;
                    this.book.outOfSpace = true;
                } else {
                    String sourcePath = root + "/" + relative;
                    if (isInsideFolder(root, sourcePath)
                            && ReaderUtils.copyFile(sourcePath, path + "/" + imageName)) {
                        File f = new File(sourcePath);
                        if (f.exists() && f.isFile()) {
                            this.book.imagesFailed = true;
                            if (ReaderUtils.getFreeStorageMb() < 1) {
                                this.book.outOfSpace = true;
                                new File(path + "/" + imageName).delete();
                            }
                        }
                    }
                }
                this.book.imageCount++;
            }
            // Every leading dot and slash is stripped before recording, so '../img/a.png' is
            // stored once as '/img/a.png' for parseChunk to match against zip entries.
            while (relative.length() > 0 && (relative.charAt(0) == '.' || relative.charAt(0) == '/')) {
                relative = relative.substring(1);
            }
            String u = "/" + relative;
            if (!this.book.parts.contains(u)) {
                this.book.parts.add(u);
            }
            FormatType format = this.book.fileInfo.format;
            if (format == FormatType.HTML || format == FormatType.MHTML) {
                this.book.handler.sendEmptyMessage(-2);
            }
        } else {
            // For a data URI the file name is the last segment of a 'uri' attribute, or else the
            // first 'image_N' not yet present in the images folder.
            imageName = getAttr(tag, "uri");
            String[] pp = imageName.split("/");
            if (pp.length>1) {
                imageName = pp[pp.length - 1];
            }
            File path = new File(this.book.tempPath + "/images");
            path.mkdir();
            if (imageName.isEmpty()) {
                for (int n = 1; ; n++) {
                    imageName = "image_" + n;
                    File f = new File(path + "/" + imageName);
                    if (!f.exists()) {
                        break;
                    }
                }
            }
            // The base64 payload begins after the first comma that follows 'base64'.
            int start = link.indexOf("base64") + "base64".length();
            start = link.indexOf(",", start);
            String b64 = link.substring(start + 1);
            byte[] b = b64.getBytes();
            byte[] image = Base64.decode(b, 0, b.length, Base64.DEFAULT);
            try {
                // With under 1 MB free nothing is written; any write error only sets imagesFailed.
                if (ReaderUtils.getFreeStorageMb() < 1) {
                    this.book.imagesFailed = true;
                    this.book.outOfSpace = true;
                } else {
                    FileOutputStream output = new FileOutputStream(path + "/" + imageName);
                    output.write(image);
                    output.close();
                }
            } catch (Throwable th) {
                this.book.imagesFailed = true;
            }
            this.book.imageCount++;
            this.book.handler.sendEmptyMessage(-2);
        }
        // Alt text, or the file name when alt is blank, is shown in brackets in the paragraph.
        String title = getAttr(tag, "alt");
        title = title.trim();
        if (title.isEmpty()) {
            title = imageName;
        }
        // The '[' goes through process so a pending block is written and any indent or bullet is
        // added first; pos is then the index of '['. E.g. on a new paragraph four no-break spaces
        // plus '[' give pos 4, and alt 'cat' plus ']' ends the span at 9.
        process('[');
        int pos = text.length() - 1;
        if (pos < 0) {
            pos = 0;
        }
        text.append(title);
        text.append(']');
        // Image span: -1;start;end;image file name
        markup.append("\t-1;");
        markup.append(pos);
        markup.append(';');
        markup.append(text.length());
        markup.append(';');
        markup.append(imageName);
    }

    /**
     * Canonical paths resolve '..' segments and symbolic links before the prefix test, and the
     * added separator keeps '/books/a' from matching '/books/ab'; any IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /** Returns the value of an input field unless it is hidden. */
    private String getHiddenInputValue(String tag) {
        try {
            // Spaces are removed before the type test, so 'type = "hidden"' and unquoted or
            // single-quoted forms are also recognised; any exception yields an empty string.
            String lower = tag.toLowerCase(Locale.ENGLISH).replace(" ", "");
            if (!lower.contains("type=\"hidden") && !lower.contains("type='hidden") && !lower.contains("type=hidden")) {
                return getAttr(tag, "value");
            }
        } catch (Throwable th) {
        }
        return "";
    }

    // ------------------------------------------------------------------
    // State and flush helpers
    // ------------------------------------------------------------------

    private void writeStyleSpan(int style) {
        // A span is written only for an open slot that covered at least one character; the entry
        // is tab, slot plus one, start and end, e.g. em from 5 to 9 gives '\t3;5;9'.
        if (styleStart[style] != -1 && styleStart[style] != text.length()) {
            markup.append('\t');
            markup.append(style + 1);
            markup.append(';');
            markup.append(styleStart[style]);
            markup.append(';');
            markup.append(text.length());
        }
    }

    private void openStyle(int type) {
        // The bit goes into both the live mask and the mask for the next block; while a block is
        // pending its text is about to be cleared, so the span starts at 0 of the next block.
        int style = 1 << type;
        styleMask = style | styleMask;
        pendingStyleMask = style | pendingStyleMask;
        if (blockStyle == -1) {
            styleStart[type] = text.length();
        } else {
            styleStart[type] = 0;
        }
    }

    private void closeStyle(int type) {
        // While a block is pending its spans were already written by flush, so closing only
        // empties the slot.
        styleMask = ~(1 << type) & styleMask;
        if (blockStyle == -1) {
            writeStyleSpan(type);
        }
        styleStart[type] = -1;
    }

    private void append(int ch, StringBuilder buffer) {
        // Collapse consecutive whitespace while keeping explicit nbsp intact.
        if (ch == ' ' && lastChar == ' ') {
            return;
        }
        if (ch == '>') {
            lastChar = ch;
        }
        buffer.append((char) ch);
        // lastChar records every appended character so later calls can test the previous one for
        // spacing, sentence ends and link separation.
        lastChar = ch;
    }

    private void append(int ch) {
        append(ch, text);
    }

    /**
     * Only spaces and no-break spaces count as empty text; an empty block is marked done on the
     * writer, any other is written as an entry and appended to the book.
     */
    private void handleEndOfLine(String line) throws IOException {
        boolean hasText = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch != ' ' && ch != '\u00a0') {
                hasText = true;
                break;
            }
        }
        if (!hasText) {
            writer.markDone();
        } else {
            // Extra spacing around headings (styles 0 and 1)
            if ((blockStyle & 3) == 0 && (styleMask & 3) != 0) {
                lineSpacing = 4;
            } else if ((blockStyle & 3) != 0 && (styleMask & 3) == 0) {
                lineSpacing = 2;
            } else if (lineSpacing > 4) {
                lineSpacing = 4;
            }
            writer.startEntry(line, markup.toString(), lineSpacing);
            book.bytesRead += text.length();
            book.appendText(line);
        }
        // Per-block state is reset whether or not an entry was written, so the next character
        // starts an idle, empty block.
        lineSpacing = 0;
        blockStyle = -1;
        lastChar = ' ';
        text.setLength(0);
        markup.setLength(0);
    }

    private void flush(boolean breakLine) {
        // With a block already pending, further flushes only refresh the style mask for the next
        // block and, for breakLine, add one line of spacing; e.g. two '<p>' tags before any text
        // give lineSpacing 1.
        if (blockStyle != -1) {
            pendingStyleMask = styleMask;
            if (breakLine) {
                lineSpacing++;
            }
            return;
        }
        // Ending a block: its styles are those gathered since the previous block, live spans are
        // written up to here and restarted at 0 for the next block, which process later moves past
        // an indent or bullet.
        blockStyle = pendingStyleMask;
        pendingStyleMask = styleMask;
        for (int i = 0; i < 12; i++) {
            if (styleStart[i] != -1) {
                writeStyleSpan(i);
                styleStart[i] = 0;
            }
        }
    }

    /**
     * Advances the entity state machine by one character and returns true when that character was
     * consumed. A character that cannot continue the entity resets the mode and returns false so
     * the caller treats it as ordinary text, after emitting any digits or name gathered so far;
     * e.g. '&#x41;' passes modes 1, 2, 3 and 4 and emits 'A' on ';'.
     */
    private boolean handleEntityChar(int ch, StringBuilder buffer) {
        switch (entityMode) {
            case 1: // after '&'
                if (ch == '#') {
                    entityMode = 2;
                    return true;
                }
                if (isAlphanumeric(ch)) {
                    entity.append((char) ch);
                    entityMode = 6;
                    return true;
                }
                // An empty reference such as '&;' is consumed with no output.
                if (ch == ';') {
                    entityMode = 0;
                    return true;
                }
                break;
            case 2: // after "&#"
                if (ch == 'x' || ch == 'X') {
                    entityMode = 3;
                    return true;
                }
                if (isDigit(ch)) {
                    entityMode = 5;
                    entity.append((char) ch);
                    return true;
                }
                if (ch == ';') {
                    entityMode = 0;
                    return true;
                }
                break;
            case 3: // after "&#x"
                if (isHexDigit(ch)) {
                    entityMode = 4;
                    entity.append((char) ch);
                    return true;
                }
                if (ch == ';') {
                    entityMode = 0;
                    return true;
                }
                break;
            case 4: // hexadecimal code
            case 5: // decimal code
                if (entityMode == 4 ? isHexDigit(ch) : isDigit(ch)) {
                    entity.append((char) ch);
                    return true;
                }
                if (ch == ';') {
                    flushEntity(buffer);
                    entityMode = 0;
                    return true;
                }
                // An entity ended by another character is still emitted, e.g. '&#65 ' yields 'A'
                // and the space is then handled by the caller.
                flushEntity(buffer);
                break;
            case 6: // named entity
                if (isAlphanumeric(ch)) {
                    entity.append((char) ch);
                    return true;
                }
                if (ch == ';') {
                    flushEntity(buffer);
                    entityMode = 0;
                    return true;
                }
                flushEntity(buffer);
                break;
            default:
                return false;
        }
        entityMode = 0;
        return false;
    }

    private void flushEntity(StringBuilder buffer) {
        // Runs before the caller resets entityMode: modes 4 and 5 parse hex or decimal digits, an
        // unparsable number such as one too large for an int falls back to a space, and mode 6
        // goes through entityToChar.
        String payload = entity.toString();
        entity.setLength(0);
        int code = ' ';
        if (entityMode < 6) {
            int radix = entityMode == 4 ? 16 : 10;
            try {
                code = Integer.parseInt(payload, radix);
            } catch (NumberFormatException ignored) {
            }
            append(code, buffer);
        } else {
            append(entityToChar(payload), buffer);
        }
    }

    /**
     * Handles one text character outside tags and returns true only when the book is paused at a
     * block boundary, which makes parseChunk stop. A pending block is written as soon as a
     * non-space character arrives, so whitespace between blocks never reaches the output.
     */
    private boolean process(int ch) throws IOException {
        if (entityMode > 0 && handleEntityChar(ch, text)) {
            return false;
        }
        if (ch == '\n') {
            // Line breaks are kept inside code and preformatted blocks
            if ((styleStart[10] != -1 || styleStart[11] != -1)) {
                startParagraph = true;
                flush(true);
            }
        }
        // Control characters, newline included, become one space, or end the block once text is
        // longer than 4998 characters.
        if (ch < ' ') {
            if (text.length() > 4998) {
                flush(false);
            } else {
                append(' ');
            }
            return false;
        }
        if (ch != ' ') {
            // When paused, the pending block is left unwritten and true is returned before
            // progress is updated.
            if (blockStyle != -1) {
                if (book.paused) {
                    return true;
                }
                updateProgress(position);
                handleEndOfLine(text.toString());
            }
            // A bullet replaces the paragraph indent: its three characters move spans restarted at
            // 0 to 3, and startParagraph is cleared so no indent follows.
            if (pendingListItem) {
                text.append(" − ");
                lastChar = ' ';
                for (int i = 0; i < 12; i++) {
                    if (styleStart[i] == 0) {
                        styleStart[i] = 3;
                    }
                }
                startParagraph = false;
                pendingListItem = false;
            }
            // Four no-break spaces indent the paragraph and spans restarted at 0 shift to 4;
            // lastChar is set to ' ' so the indent counts as whitespace for collapsing.
            if (startParagraph) {
                for (int i = 0; i < 4; i++) {
                    text.append('\u00a0');
                }
                lastChar = ' ';
                for (int i = 0; i < 12; i++) {
                    if (styleStart[i] == 0) {
                        styleStart[i] = 4;
                    }
                }
                startParagraph = false;
            }
        } else if (lastChar == '.' && text.length() > 3332) {
            flush(false);
        }
        if (text.length() > 6664) {
            flush(false);
        }
        // '&' switches to entity mode and is never added to the text itself.
        if (ch == '&') {
            entityMode = 1;
        } else {
            if (ch == ' ') {
                // Repeated spaces are collapsed, and a space never starts a block.
                if (lastChar == ' ') {
                    return false;
                }
                if (text.length() == 0) {
                    return false;
                }
            }
            append(ch);
        }
        return false;
    }

}
