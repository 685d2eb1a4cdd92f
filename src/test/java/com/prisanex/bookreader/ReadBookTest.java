/*
 * Opens a generated FB2 book in the reader and checks the page layout and styling, tap and drag
 * scrolling, the self-hiding action bar, a new layout after rotation, and that the reading
 * position survives Back to the list and reopening. Both tests use the activity field that
 * openBook sets, and send touches straight to the PageView at x = 100.
 */
package com.prisanex.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadBookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openBook, which each test must call first.
     */
    private ReaderActivity activity;

    /** Loads a long book and taps "Read" on the loading screen. */
    private BookSearchFragment openBook() throws Exception {
        activity = Screens.start(null);
        return Screens.read(activity, Books.fb2(tmp.newFile("tale.fb2"), 12));
    }

    private static void touch(PageView view, int action, int y) {
        Screens.touch(view, action, 100, y);
    }

    private static void tap(PageView view, int y) {
        touch(view, MotionEvent.ACTION_DOWN, y);
        touch(view, MotionEvent.ACTION_UP, y);
    }

    @Test
    public void readsAndScrollsThePages() throws Exception {
        BookSearchFragment reader = openBook();
        PageView view = reader.pageView;
        assertEquals("tale.fb2", activity.getTitle().toString());
        // pageHistory holds the laid-out pages in order; the first three are checked against the
        // content that Books.fb2 writes.
        PageInfo first = activity.pageHistory.getFirst();
        assertEquals(0, first.pageIndex);
        assertTrue(first.view.getText().toString().contains("Chapter One"));
        Spanned night = (Spanned) activity.pageHistory.get(1).view.getText();
        // The range runs from the start of "dark" to four characters later, so it covers just that
        // word.
        StyleSpan[] italic = night.getSpans(night.toString().indexOf("dark"), night.toString().indexOf("dark") + 4, StyleSpan.class);
        assertEquals(Typeface.ITALIC, italic[0].getStyle());
        assertTrue(activity.pageHistory.get(2).imageOnly);
        // Position is in tenths of a percent, as the list later shows position / 10f followed by
        // "%"; the top of the first screen is already past 0 and short of the end.
        int top = view.computeCurrentPosition().position;
        assertTrue(top > 0 && top < 1000);

        // the action bar hides itself after 750 ms
        assertTrue(activity.getActionBar().isShowing());
        // 800 ms of looper time passes the 750 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(activity.getActionBar().isShowing());

        // One screen's scroll is textHeight minus one line of fontSize, so a line stays in view;
        // for example, textHeight 780 and fontSize 30 give 750.
        int screen = activity.textHeight - activity.settings.fontSize;
        // A tap near the bottom edge moves forward one screen.
        tap(view, activity.textHeight - 10);
        assertEquals(screen, view.scrollOffset);
        assertTrue(view.computeCurrentPosition().position > top);
        // A tap near the top edge moves back to the start.
        tap(view, 10);
        assertEquals(0, view.scrollOffset);
        // A tap in the middle brings the action bar back.
        tap(view, activity.textHeight / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.getActionBar().isShowing());

        // A drag from y 300 to 200 moves the pages by the 100 px dragged, from offset 0 to 100.
        touch(view, MotionEvent.ACTION_DOWN, 300);
        touch(view, MotionEvent.ACTION_MOVE, 200);
        touch(view, MotionEvent.ACTION_UP, 200);
        assertEquals(100, view.scrollOffset);

        // a wider window lays the pages out again
        RuntimeEnvironment.setQualifiers("+land");
        // The test calls onConfigurationChanged itself so that the activity measures the landscape
        // window again.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        Screens.layout(activity);
        // Waits until the first page is laid out at the new textWidth and no load is running.
        Screens.waitFor(() -> activity.pageHistory.getFirst().view.getWidth() == activity.textWidth && !activity.isLoading);
        assertTrue(activity.frameWidth > activity.frameHeight);
    }

    @Test
    public void positionIsSavedAndRestored() throws Exception {
        BookSearchFragment reader = openBook();
        // Five forward taps move several screens into the book, so the saved position is not the
        // start.
        for (int i = 0; i < 5; i++)
            tap(reader.pageView, activity.textHeight - 10);
        // Lets the page loader rest so that the position read next is stable.
        Screens.reader(activity);
        PageState before = reader.pageView.computeCurrentPosition();
        activity.onBackPressed();
        Screens.waitFor(() -> activity.settings.currentFragment instanceof BookListFragment
                && ((BookListFragment) activity.settings.currentFragment).adapter.getCount() == 2);
        BookListFragment list = (BookListFragment) activity.settings.currentFragment;
        BookInfo book = (BookInfo) list.adapter.getItem(1);
        // The progress is saved in the background; a BookInfo read fresh from the path shows when
        // it has reached the file.
        Screens.waitFor(() -> new BookInfo(book.path).progress == before.position);
        Screens.layout(activity);
        ListView rows = list.getListView();
        String shown = Screens.text(rows.getChildAt(1), R.id.ap);
        // For example, position 37 must end the row text with "\n3.7%"; shown is the failure
        // message.
        assertTrue(shown, shown.endsWith("\n" + before.position / 10f + "%"));

        // Opening a file from the list needs the permission as well.
        Screens.grantStorage();
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        PageState after = Screens.reader(activity).pageView.computeCurrentPosition();
        assertEquals(before.pageIndex, after.pageIndex);
        // The fraction within the page may differ by up to 0.05 after a new layout.
        assertEquals(before.fraction, after.fraction, 0.05f);
    }
}
