/*
 * Robolectric tests of the book list. Each test loads books through the reader, goes Back to the
 * list and checks the rows, opening a book once storage permission is granted, and the long-press
 * menu entries for position, rename and delete. The helpers listOf, book and menu share the
 * activity field, so listOf must run first in every test. Menu entries are picked by index: 0 is
 * position, 1 is rename, 2 is delete.
 */
package com.prisanex.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookListTest {
    /**
     * A fresh folder for every test, removed afterwards, so book files and their names never carry
     * over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderActivity activity;

    /** Loads the books one after another, then goes Back to the book list. */
    private ListView listOf(File... books) {
        activity = Screens.start(null);
        for (File book : books) {
            Screens.open(activity, book.getPath());
            activity.onBackPressed();
        }
        // Waits until the list holds one row per book plus one more: two books give three items.
        // The extra item is the "Add new book…" row, which the first test finds at row 0.
        Screens.waitFor(() -> activity.settings.currentFragment instanceof BookListFragment
                && ((BookListFragment) activity.settings.currentFragment).adapter.getCount() == books.length + 1);
        // Tests read rows through getChildAt, which returns only views the ListView has laid out,
        // so layout is forced before the list is returned.
        Screens.layout(activity);
        return ((BookListFragment) activity.settings.currentFragment).getListView();
    }

    /**
     * Adapter item at this row, where row 0 is the placeholder. The cast holds only while
     * BookListFragment is the current fragment.
     */
    private BookInfo book(int row) {
        return (BookInfo) ((BookListFragment) activity.settings.currentFragment).adapter.getItem(row);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void menu(ListView rows, int row, int entry) {
        // Cleared first, so Screens.dialog returns the menu opened by this long-press rather than
        // an earlier dialog.
        ShadowAlertDialog.reset();
        rows.getChildAt(row).performLongClick();
        Screens.dialog().getListView().performItemClick(null, entry, entry);
        // Idles the main looper so that whatever the chosen entry posted has run before the caller
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheBooksNewestFirst() throws Exception {
        // older is loaded first, so newest-first order puts it below newer, at row 2.
        File older = Books.fb2(tmp.newFile("older.fb2"), 1);
        // Kept in a subfolder, so its row shows a different parent folder from older's.
        File newer = Books.write(new File(tmp.newFolder("texts"), "newer.txt"), "Just one line.\n");
        ListView rows = listOf(older, newer);
        // Row 0's second text is filled in later, so the test waits until it ends with the cache
        // note before comparing rows.
        Screens.waitFor(() -> Screens.text(rows.getChildAt(0), R.id.ao).endsWith(" Mb available for cache files"));
        assertEquals("\nAdd new book\u2026", Screens.text(rows.getChildAt(0), R.id.am));
        assertEquals("newer.txt", Screens.text(rows.getChildAt(1), R.id.am));
        assertEquals(newer.getParent(), Screens.text(rows.getChildAt(1), R.id.ao));
        // A one-line text file gives a single page, and it has not been read yet, so progress is
        // 0%.
        assertEquals("1 page\n0%", Screens.text(rows.getChildAt(1), R.id.ap));
        assertEquals("older.fb2", Screens.text(rows.getChildAt(2), R.id.am));
        assertEquals(tmp.getRoot().getPath(), Screens.text(rows.getChildAt(2), R.id.ao));

        // the placeholder row has no menu
        ShadowAlertDialog.reset();
        rows.getChildAt(0).performLongClick();
        assertNull(Screens.dialog());
    }

    @Test
    public void opensABookOnceTheStoragePermissionIsGranted() throws Exception {
        ListView rows = listOf(Books.fb2(tmp.newFile("tale.fb2"), 1));
        // Storage is not granted yet, so tapping the book row requests WRITE_EXTERNAL_STORAGE and
        // the list stays current.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(activity.settings.currentFragment instanceof BookListFragment);

        // Grants storage and feeds the permission result back by hand. The reader that opens
        // carries the book's path as its tag.
        Screens.grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(book(1).path, Screens.reader(activity).getTag());
    }

    @Test
    public void positionOpensTheBookThere() throws Exception {
        // Twelve sections of six paragraphs each make the book long enough that its middle lies
        // well away from both ends.
        ListView rows = listOf(Books.fb2(tmp.newFile("tale.fb2"), 12));
        Screens.grantStorage();
        menu(rows, 1, 0);
        SeekBar seek = Screens.dialog().findViewById(R.id.ac);
        // The position dialog's seek bar runs from 0 to 1000 and starts at 0 for an unread book.
        assertEquals(1000, seek.getMax());
        assertEquals(0, seek.getProgress());
        seek.setProgress(500);
        // The listener is called directly with fromUser true, as a drag would, after setProgress
        // has moved the bar.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        String path = book(1).path;
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        PageInfo first = Screens.topPage(activity, Screens.reader(activity).pageView);
        // The top page must be the one BookFile maps position 500 to, and it must lie more than 20
        // pages from both the first and the last page.
        assertEquals(new BookFile(activity, path).findPageForPosition(500), first.pageIndex);
        assertTrue(first.pageIndex > 20 && first.pageIndex < activity.lastPageIndex - 20);
        // Confirming also saves 500 as the book's progress, read back through a fresh BookInfo.
        assertEquals(500, new BookInfo(path).progress);
    }

    @Test
    public void renameStoresTheNameOrFallsBackToTheFileName() throws Exception {
        ListView rows = listOf(Books.fb2(tmp.newFile("tale.fb2"), 1));
        menu(rows, 1, 1);
        EditText input = Screens.dialog().findViewById(R.id.as);
        // The rename field starts with the current display name, which is the file name until the
        // book is renamed.
        assertEquals("tale.fb2", input.getText().toString());
        input.setText("My Tale");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("My Tale", new BookInfo(book(1).path).displayName);
        Screens.layout(activity);
        assertEquals("My Tale", Screens.text(rows.getChildAt(1), R.id.am));

        menu(rows, 1, 1);
        ((EditText) Screens.dialog().findViewById(R.id.as)).setText("Other");
        // Cancel keeps the name saved by the first rename.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("My Tale", new BookInfo(book(1).path).displayName);

        // Saving an empty name falls back to the file name, both in the adapter item and in a
        // BookInfo read fresh from the path.
        menu(rows, 1, 1);
        ((EditText) Screens.dialog().findViewById(R.id.as)).setText("");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tale.fb2", book(1).displayName);
        assertEquals("tale.fb2", new BookInfo(book(1).path).displayName);
    }

    @Test
    public void deleteRemovesTheRowAndTheFolder() throws Exception {
        ListView rows = listOf(Books.fb2(tmp.newFile("tale.fb2"), 1));
        // A loaded book's path is a folder, and deleting the row removes that folder as well.
        File dir = new File(book(1).path);
        menu(rows, 1, 2);
        // Only the "Add new book…" row is left.
        assertEquals(1, ((BookListFragment) activity.settings.currentFragment).adapter.getCount());
        // Removing the folder can finish after the row is gone, so the test waits for it.
        Screens.waitFor(() -> !dir.exists());
        assertFalse(dir.exists());
    }
}
