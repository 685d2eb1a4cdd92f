/*
 * Keeps the newest decodable charset name reported by UniversalDetector in the caller's
 * one-element holder array.
 */
package com.prisanex.bookreader;

import org.mozilla.universalchardet.CharsetListener;

class MetaCharsetCallback implements CharsetListener {
    final String[] holder;

    MetaCharsetCallback(String[] holder) {
        this.holder = holder;
    }

    @Override
    public void report(String name) {
        if (FormatDetector.isValidCharset(name)) {
            holder[0] = name;
        }
    }
}
