/*
 * Runs on the UI thread and writes the free-space text into the view held by its
 * FreeSpaceRunnable.
 */
package com.prisanex.bookreader;

class SetTextRunnable implements Runnable {
    final String text;
    final FreeSpaceRunnable owner;

    SetTextRunnable(FreeSpaceRunnable owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override public void run() {
        owner.view.setText(text);
    }
}
