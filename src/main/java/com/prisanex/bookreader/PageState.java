package com.prisanex.bookreader;

class PageState {
    int position;
    int pageIndex;
    float fraction;

    /**
     * Starts at position 0 on page 0, with a fraction of 1.0.
     */
    PageState() {
        this.position = 0;
        this.pageIndex = 0;
        this.fraction = 1.0f;
    }
}
