package com.prisanex.bookreader;

class PageState {
    int page;
    int offset;
    float scale;

    /**
     * Starts at page 0, offset 0, with an unscaled factor of 1.0.
     */
    PageState() {
        this.page = 0;
        this.offset = 0;
        this.scale = 1.0f;
    }
}
