/*
 * Writes a page position into the book's info file, opened read-write at the activity's book path
 * as it stands when the task runs.
 */
package com.prisanex.bookreader;

class SaveFileTask implements Runnable {

    final BookSearchFragment fragment;
    final PageState content;

    SaveFileTask(BookSearchFragment fragment, PageState content) {
        this.fragment = fragment;
        this.content = content;
    }

    @Override
    public void run() {
        BookInfoFile file = new BookInfoFile(fragment.activity.bookPath, "rw");
        file.writeInfo(content);
        file.close();
    }

}
