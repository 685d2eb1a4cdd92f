package com.prisanex.bookreader;

/**
 * Stores the name in holder[0] only if the platform can decode with it. Otherwise the earlier
 * value stays.
 */
class EncodingCallback implements a.a_2 {
    final String[] holder;

    EncodingCallback(String[] holder) {
        this.holder = holder;
    }

    @Override
    public void a(String name) {
        if (FormatDetector.isValidCharset(name)) {
            holder[0] = name;
        }
    }
}
