/*
 * Test helpers that write book files: raw bytes or UTF-8 text, zip archives built from name and
 * content pairs, and an FB2 book of chosen length. Each helper returns the file it wrote, so calls
 * can be nested inside the tests' expressions.
 */
package com.prisanex.bookreader;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the sample books the tests load. */
final class Books {
    private Books() {}

    /**
     * Base64 image data. It goes into the FB2 binary element, the zipped EPUB image and, decoded,
     * the HTML test's image file.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    static File write(File file, byte[] data) throws IOException {
        // Creates any missing parent folders, so paths such as "books/b.txt" can be written in one
        // step. The file must have a parent path, because getParentFile is dereferenced.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static File write(File file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes names and contents in pairs, so the array length must be even. An odd count ends with
     * an index error on the missing last text.
     */
    static File zip(File file, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                String text = namesAndTexts[i + 1];
                // Content starting with "base64:" is decoded after that 7-character prefix and
                // written as bytes. Any other content is written as UTF-8 text.
                out.write(text.startsWith("base64:") ? Base64.decode(text.substring(7), 0) : text.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** An FB2 book of the given number of sections, each a few paragraphs long, with one image; a full stop is a hex reference. */
    static File fb2(File file, int sections) throws IOException {
        // Fixed opening: a title, a section with emphasis, a hex character reference and the image
        // link, before the numbered parts are added.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\">\n"
                + "<description><title-info><book-title>A Tale</book-title></title-info></description>\n<body>\n"
                + "<title><p>Chapter One</p></title>\n<section>\n<p>It was a <emphasis>dark</emphasis> and stormy night&#x2E;</p>\n"
                + "<image l:href=\"#pic.png\"/>\n</section>\n");
        // sections counts only the numbered parts. Even 0 keeps the opening section and the
        // closing one, so fb2(file, 1) writes three sections.
        for (int i = 1; i <= sections; i++) {
            sb.append("<section>\n<title><p>Part ").append(i).append("</p></title>\n");
            // Six long paragraphs per part, so 12 parts give 72 paragraphs.
            for (int p = 0; p < 6; p++)
                sb.append("<p>Paragraph ").append(p).append(" of part ").append(i)
                        .append(" goes on about the sea, the wind and the long road home. ")
                        .append("The travellers walked and talked until the evening came.</p>\n");
            sb.append("</section>\n");
        }
        // The last section holds a word the tests look for at the end of the text. The binary id
        // matches the "#pic.png" link written above.
        sb.append("<section><p>The final word is Lighthouse.</p></section>\n</body>\n<binary id=\"pic.png\" content-type=\"image/png\">")
                .append(PNG).append("</binary>\n</FictionBook>\n");
        return write(file, sb.toString());
    }
}
