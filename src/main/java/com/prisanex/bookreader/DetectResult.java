/*
 * Detection output: format (plain text by default), charset when found, and BOM byte length.
 */
package com.prisanex.bookreader;

class DetectResult {
    FormatType format = FormatType.TXT;
    String charset = null;
    int bomLength = 0;
}
