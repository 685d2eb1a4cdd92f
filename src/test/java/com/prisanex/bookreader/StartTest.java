/*
 * Checks under Robolectric that starting the reader with a null argument opens the book list,
 * whose first row offers adding a book, under the app's title.
 */
package com.prisanex.bookreader;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsToTheBookList() {
        ReaderActivity activity = Screens.start(null);
        BookListFragment list = (BookListFragment) activity.settings.currentFragment;
        ListView view = list.getListView();
        // Rows are read only after this layout step, because a ListView creates its child views
        // during layout.
        Screens.layout(activity);
        TextView first = (TextView) view.getChildAt(0).findViewById(R.id.am);
        // The expected text starts with a newline and ends with an ellipsis character.
        assertEquals("\nAdd new book\u2026", first.getText().toString());
        assertEquals("Book Reader", activity.getTitle().toString());
    }
}
