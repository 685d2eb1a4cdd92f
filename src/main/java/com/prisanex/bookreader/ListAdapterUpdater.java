/*
 * Rebuilds the file list adapter from the fragment's current entries and installs it on the list;
 * it is packaged as a Runnable so it can be posted to another thread.
 */
package com.prisanex.bookreader;

class ListAdapterUpdater implements Runnable {

    final FileListLoader owner;

    ListAdapterUpdater(FileListLoader owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.fragment.adapter = new FileListAdapter(owner.fragment.activity,
                                                     owner.fragment.entries);
        owner.fragment.setListAdapter(owner.fragment.adapter);
    }
}
