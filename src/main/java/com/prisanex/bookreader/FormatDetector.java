/*
 * Guesses a book file's format and text charset. It checks the file extension first, then reads up
 * to 4096 header bytes. It looks for a byte-order mark or an XML or HTML charset attribute, then
 * for FB2, HTML or MHTML markers. When the charset is still unknown, it can run UniversalDetector
 * over later chunks of the same stream. All results go into a DetectResult, and the boolean return
 * says whether the file can be opened as a book.
 */
package com.prisanex.bookreader;

import java.io.InputStream;
import java.util.Locale;

import org.mozilla.universalchardet.UniversalDetector;

class FormatDetector {
    private final ReaderActivity activity;
    private final String path;

    /**
     * Fills result in place. With medium true, a plain-text candidate can be rejected by its
     * header; with medium false, the statistical charset pass may run.
     */
    static boolean detectFormat(ReaderActivity activity, DetectResult result, String path, boolean medium) {
        // The extension test is case-insensitive, so "BOOK.EPUB" also maps to EPUB.
        String lower = path.toLowerCase(Locale.ENGLISH);
        if (lower.endsWith(".epub")) {
            result.format = FormatType.EPUB;
        } else if (lower.endsWith(".fb2")) {
            result.format = FormatType.FB2;
        } else if (lower.endsWith(".mhtml") || lower.endsWith(".mht") || lower.endsWith(".eml")) {
            result.format = FormatType.MHTML;
        } else if (lower.endsWith("html") || lower.endsWith("htm")) {
            result.format = FormatType.HTML;
        }

        TextSource source;
        byte[] header;
        int count;
        try {
            // The stream is opened as ISO-8859-1 so every byte maps to one char. If opening or
            // reading fails, the file is accepted without detection.
            source = new TextSource(activity, path, "ISO-8859-1");
            header = new byte[4096];
            // For an empty file read returns -1, and every loop and count check below then skips.
            count = source.input.read(header);
        } catch (Throwable e) {
            return true;
        }

        // Plain text is rejected when the header holds NUL bytes or a PDF or RTF signature
        boolean isText = true;
        // Only files still typed as plain text after the extension test go through the binary
        // checks.
        if (medium && result.format == FormatType.TXT) {
            for (int i = 0; i < count; i++) {
                if (header[i] == 0) {
                    isText = false;
                    break;
                }
            }
            // The PDF and RTF rejection needs both the matching extension and the leading
            // signature.
            if (lower.endsWith(".pdf")
                    && header[0] == '%' && header[1] == 'P' && header[2] == 'D' && header[3] == 'F') {
                isText = false;
            }
            if (lower.endsWith(".rtf")
                    && header[0] == '{' && header[1] == '\\' && header[2] == 'r' && header[3] == 't'
                    && header[4] == 'f') {
                isText = false;
            }
        }

        try {
            String headerStr = new String(header);
            char first = 0;

            // The UTF-32LE mark FF FE 00 00 starts with the UTF-16LE mark FF FE, so the 32-bit
            // tests must run first. Any BOM sets isText back to true, because UTF-16 and UTF-32
            // text contains NUL bytes.
            if (count > 3 && header[0] == 0 && header[1] == 0 && (header[2] & 0xFF) == 0xFE && (header[3] & 0xFF) == 0xFF) {
                result.charset = "UTF-32BE";
                result.bomLength = 4;
                isText = true;
            } else if (count > 3 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xFE && header[2] == 0 && header[3] == 0) {
                result.charset = "UTF-32LE";
                result.bomLength = 4;
                isText = true;
            } else if (count > 2 && (header[0] & 0xFF) == 0xEF && (header[1] & 0xFF) == 0xBB && (header[2] & 0xFF) == 0xBF) {
                result.charset = "UTF-8";
                result.bomLength = 3;
                isText = true;
            } else if (count > 1 && (header[0] & 0xFF) == 0xFE && (header[1] & 0xFF) == 0xFF) {
                result.charset = "UTF-16BE";
                result.bomLength = 2;
                isText = true;
            } else if (count > 1 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xFE) {
                result.charset = "UTF-16LE";
                result.bomLength = 2;
                isText = true;
            } else {
                // With no BOM, an XML "encoding" attribute wins over an HTML "charset" attribute.
                // A name that fails validation leaves the charset unset.
                String charset = extractAttribute(headerStr, "encoding");
                if (charset == null) {
                    charset = extractAttribute(headerStr, "charset");
                }
                if (charset != null) {
                    result.charset = charset;
                }
            }

            String lowerHeader = headerStr.toLowerCase(Locale.ENGLISH);
            // A FictionBook root inside an XML header overrides any format set from the extension.
            if (lowerHeader.startsWith("<?xml") && lowerHeader.contains("<fictionbook")) {
                result.format = FormatType.FB2;
            } else {
                // Finds the first visible character, skipping spaces, control characters and
                // no-break space (160). This lets leading whitespace come before an HTML tag.
                for (int i = 0; i < lowerHeader.length(); i++) {
                    char candidate = lowerHeader.charAt(i);
                    if (candidate > 32 && candidate != 160) {
                        first = candidate;
                        break;
                    }
                }
                if (first == '<' && (lowerHeader.contains("<html") || lowerHeader.contains("<!doctype html"))) {
                    result.format = FormatType.HTML;
                } else if (lowerHeader.contains("\nmime-version:") && lowerHeader.contains("\ncontent-type:")) {
                    result.format = FormatType.MHTML;
                }
            }

            // Any recognised markup format counts as readable even if NUL bytes were found.
            if (result.format != FormatType.TXT) {
                isText = true;
            }

            if (result.format == FormatType.MHTML) {
                // MHTML always gets ISO-8859-1 here, replacing any charset found in the header.
                result.charset = "ISO-8859-1";
            }

            // The statistical pass reads on from where the header read stopped, and the header
            // bytes are fed in first.
            if (result.charset == null && !medium) {
                String meta = sniffMetaCharset(source.input, header, count);
                if (meta != null) {
                    result.charset = meta;
                }
            }
            source.close();
        } catch (Throwable t) {
            // ignored
        }

        // Only plain text can be refused; every other format returns true.
        return result.format == FormatType.TXT ? isText : true;
    }

    /**
     * Keeps the activity and path for detect().
     */
    FormatDetector(ReaderActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    /**
     * Feeds the header plus up to 15 more 4096-byte reads (16 chunks in all) until isDone() reports
     * true or input ends. Returns whatever the callback stored, or null.
     */
    static String sniffMetaCharset(InputStream in, byte[] first, int firstLength) {
        String charset = null;
        try {
            String[] holder = new String[1];
            EncodingCallback callback = new EncodingCallback(holder);
            byte[] buffer = new byte[4096];
            // The next chunk is read before the header is fed. Each pass of the loop then handles
            // the buffered chunk and reads ahead.
            int read = in.read(buffer);
            int tries = 16;
            UniversalDetector detector = new UniversalDetector(callback);
            if (first != null) {
                detector.handleData(first, 0, firstLength);
                tries = 15;
            }
            int remaining = tries;
            while (remaining > 0 && read > 0 && !detector.isDone()) {
                detector.handleData(buffer, 0, read);
                read = in.read(buffer);
                remaining--;
            }
            // dataEnd lets the detector report a best guess even if it never finished. The holder
            // stays null when nothing valid was reported.
            detector.dataEnd();
            charset = holder[0];
        } catch (Throwable t) {
            // ignored
        }
        return charset;
    }

    /**
     * Takes the text after the first occurrence of attribute and skips up to 51 spaces, '=' and
     * quote characters. The value then ends at the nearest closing quote, ';' or '>'. For
     * 'encoding="windows-1251"?>' the result is "windows-1251". For 'charset=utf-8">' the result
     * is "utf-8".
     */
    private static String extractAttribute(String value, String attribute) {
        String key = attribute;
        int index = value.indexOf(key);
        if (index == -1) {
            return null;
        }
        index += key.length();

        int limit = 0;
        while (true) {
            int check = limit;
            limit = check + 1;
            if (check > 50) {
                break;
            }
            char current = value.charAt(index);
            if (current != ' ' && current != '=' && current != '"' && current != '\'') {
                break;
            }
            index++;
        }

        int end = value.indexOf("\"", index);
        int semicolon = value.indexOf(";", index);
        // The nearest terminator wins; -1 from indexOf means that terminator is absent.
        if (semicolon > 0 && (semicolon < end || end == -1)) {
            end = semicolon;
        }
        int angle = value.indexOf(">", index);
        if (angle > 0 && (angle < end || end == -1)) {
            end = angle;
        }
        // With no terminator after the value, nothing is returned.
        if (end == -1) {
            return null;
        }
        // Leftover '=' and quote characters are removed before the name is validated.
        String result = value.substring(index, end).replace("=", "").replace("\"", "").trim();
        if (result.length() <= 0 || !isValidCharset(result)) {
            return null;
        }
        return result;
    }

    /**
     * Accepts a name only if Java can decode one byte with it. An unsupported or malformed name
     * throws and gives false.
     */
    static boolean isValidCharset(String name) {
        byte[] bytes = new byte[] {0};
        try {
            new String(bytes, name);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Runs the medium check with a scratch result and returns only the accept or refuse verdict.
     */
    boolean detect() {
        DetectResult result = new DetectResult();
        return detectFormat(activity, result, path, true);
    }
}
