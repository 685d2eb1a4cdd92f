/*
 * Shows one book in a PageView and runs in-book text search from the action bar's SearchView.
 * onCreateView passes the fragment's tag to the activity as the book path and builds the page
 * view. A submitted query starts a SearchThread from the current scroll position, and the thread
 * reports back through the handler. While searchTask is set, a new submit is ignored and Back
 * cancels the search first. Pausing or pressing Back saves the current position as a bookmark on a
 * background thread via SaveFileTask.
 */
package com.prisanex.bookreader;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

/**
 * Search and navigation in single book
 */
public class BookSearchFragment extends Fragment implements ReaderScreen
                                                          , SearchView.OnQueryTextListener {
    ReaderActivity activity;
    PageView pageView = null;
    /**
     * Non-null while a search runs; onQueryTextSubmit refuses new queries until Back clears it.
     */
    SearchThread searchTask = null;
    /**
     * Passed to each SearchThread so results come back through SearchMessageHandler, which holds
     * this fragment.
     */
    private final Handler handler = new Handler(new SearchMessageHandler(this));
    /**
     * Back handling returns true when the press is consumed. It always saves the bookmark and
     * shows the bar. A running search is only cancelled; otherwise, when openedFromIntent is set,
     * it switches to the book list.
     */
    @Override
    public boolean onBackPressed() {
        saveBookmark();
        ActionBar bar = activity.getActionBar();
        if(bar != null)
            bar.show();
        boolean wasSearch = false;
        if(searchTask != null) {
            searchTask.cancel();
            searchTask = null;
            wasSearch = true;
        }
        if(wasSearch)
            return true;
        // Reached only when no search was running, so a Back press that cancels a search leaves
        // the query in place.
        activity.searchQuery = null;
        if(activity.openedFromIntent) {
            activity.openedFromIntent = false;
            activity.settings.replaceFragment(new BookListFragment(), null, false);
            return true;
        }
        return false;
    }
    /**
     * A null position means nothing is saved; otherwise the file write runs on a new thread and
     * this method returns at once.
     */
    private void saveBookmark() {
        PageState pos = pageView.computeCurrentPosition();
        if(pos == null)
            return;
        Thread thread = new Thread(new SaveFileTask(this, pos));
        thread.start();
    }
    @Override
    public void onLayoutChanged() {
        if(pageView == null)
            return;
        pageView.updateLayout();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.ab, menu);
        SearchView view = (SearchView)menu.findItem(R.id.ab).getActionView();
        view.setOnQueryTextListener(this);
        activity.searchView = view;
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (ReaderActivity)getActivity();
        activity.configureWindow(this, true);
        // The fragment tag becomes the activity's book path, which SaveFileTask reads back when it
        // writes the bookmark.
        activity.bookPath   = getTag();
        activity.hideBarPending = true;
        pageView = new PageView(activity);
        pageView.scheduleActionBarHide();
        return pageView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pageView.clearPages();
        pageView = null;
    }
    @Override
    public void onPause() {
        saveBookmark();
        super.onPause();
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        return false; // do not occupy it
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submits are consumed but ignored while a search runs or while the book is still loading.
        if(searchTask != null)
            return true;
        if(activity.isLoading)
            return true;
        // a single trailing space is stripped and sets the flag
        boolean checkFirstWord = false;
        // Examples: "cat " becomes "cat" with the flag set, "cat  " becomes "cat " with the flag
        // clear, and a lone " " is kept as it is because its length is not above 1.
        if(query.endsWith(" ")) {
            int index = query.length();
            if(index > 1) {
                query = query.substring(0, index - 1);
                checkFirstWord = !query.endsWith(" ");
            }
        }
        int length = query.length();
        if(length == 0)
            return true;
        activity.searchQuery = query;
        PageState startMark = pageView.findScrollPosition(checkFirstWord);
        if(startMark != null) {
            searchTask = new SearchThread(activity, handler, query, startMark);
            searchTask.start();
        } else {
            // With no start position, no thread starts, and message code -2 goes straight to the
            // handler instead.
            handler.sendEmptyMessage(-2);
        }
        return true;
    }
    @Override
    public void onResume() {
        activity.settings.currentFragment = this;
        String path = activity.bookTitle;
        if(path == null)
            path = "Book Reader";
        activity.setTitleWithEllipsis(path, false);
        super.onResume();
    }
}
