/*
 * Checks the reader's text search through the activity's SearchView: a forward search, a backward
 * search set off by a trailing space, case-exact matching, the "Not found." toast, a damaged text
 * file, and cancelling with Back. search() submits a query, waits for the search task to clear and
 * the page loader to rest, and returns the first page below the action bar.
 */
package com.prisanex.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderActivity activity;
    private BookSearchFragment reader;

    private void openBook() throws Exception {
        activity = Screens.start(null);
        reader = Screens.read(activity, Books.fb2(tmp.newFile("tale.fb2"), 12));
    }

    private PageInfo search(String query) {
        activity.searchView.setQuery(query, true);
        // searchTask is null once the search has ended, whether it found a match or not.
        Screens.waitFor(() -> reader.searchTask == null);
        Screens.reader(activity);
        return Screens.topPage(activity, reader.pageView);
    }

    @Test
    public void scrollsToAMatchPagesOnAndColoursIt() throws Exception {
        openBook();
        PageInfo found = search("lighthouse");
        // The only match is on the book's last page.
        assertEquals(activity.lastPageIndex, found.pageIndex);
        Spanned text = (Spanned) found.view.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(text.toString().indexOf("Lighthouse"), text.getSpanStart(spans[0]));
        // The match is coloured with entry 2 of the palette for the current night mode.
        assertEquals(activity.settings.colors[activity.settings.nightMode][2], spans[0].getForegroundColor());

        // one trailing space searches backward from the screen's top
        PageInfo back = search("Part 3 ");
        assertTrue(back.view.getText().toString().contains("Part 3"));
        assertTrue(back.pageIndex < activity.lastPageIndex - 10);
    }

    @Test
    public void capitalsMatchExactlyAndNothingFoundSaysSo() throws Exception {
        openBook();
        // An empty query brings the screen back to page 0.
        PageInfo top = search("");
        assertEquals(0, top.pageIndex);
        search("LIGHTHOUSE");
        assertEquals("Not found.", ShadowToast.getTextOfLatestToast());
        // -1 means no search progress is shown any more.
        assertEquals(-1, activity.searchProgressX);
        assertEquals(0, search("").pageIndex);

        // a page that can't be read ends the search as not found
        ShadowToast.reset();
        try (RandomAccessFile text = new RandomAccessFile(activity.bookPath + "/text", "rw")) {
            // Cuts the book's text file to half its length, so later pages cannot be read.
            text.setLength(text.length() / 2);
        }
        search("Lighthouse");
        assertEquals("Not found.", ShadowToast.getTextOfLatestToast());

        // Back while a search runs cancels the search and stays in the book
        activity.searchView.setQuery("Lighthouse", true);
        activity.onBackPressed();
        assertNull(reader.searchTask);
        assertSame(reader, activity.settings.currentFragment);
    }
}
