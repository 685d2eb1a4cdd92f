/*
 * Robolectric tests of the file browser that "Add new book…" opens. They cover listing and
 * sorting, climbing to the root, zip archives browsed like folders, and the rename and delete
 * menus. Storage is granted before each test, and files are written straight into the directory
 * Environment reports as external storage. After every tap, the helpers wait for a new
 * FileBrowserFragment with an adapter and then force layout, so rows can be read through
 * getChildAt.
 */
package com.prisanex.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private ReaderActivity activity;
    private File storage;

    @Before
    public void storage() {
        // Granted in @Before, ahead of Screens.start in each test, so the first browser already
        // has storage access.
        Screens.grantStorage();
        storage = Environment.getExternalStorageDirectory();
    }

    /** Taps "Add new book…" on the book list and waits for the folder it opens. */
    private FileBrowserFragment addNewBook() {
        // Row 0 of the book list is the "Add new book…" row.
        ListView rows = ((BookListFragment) activity.settings.currentFragment).getListView();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        return browser(null);
    }

    /**
     * Waits until the current fragment differs from before, is a FileBrowserFragment and has an
     * adapter. Passing null accepts the first browser shown.
     */
    private FileBrowserFragment browser(Object before) {
        Screens.waitFor(() -> activity.settings.currentFragment != before && activity.settings.currentFragment instanceof FileBrowserFragment
                && ((FileBrowserFragment) activity.settings.currentFragment).adapter != null);
        Screens.layout(activity);
        return (FileBrowserFragment) activity.settings.currentFragment;
    }

    /**
     * Builds each row as its two texts joined by a space, taken from getView, so rows that are not
     * laid out count too.
     */
    private static List<String> rows(FileBrowserFragment browser) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < browser.adapter.getCount(); i++) {
            android.view.View row = browser.adapter.getView(i, null, browser.getListView());
            rows.add(Screens.text(row, R.id.am) + " " + Screens.text(row, R.id.an));
        }
        return rows;
    }

    /**
     * Index of the entry with exactly this name. A missing name fails with that name as the
     * message.
     */
    private static int row(FileBrowserFragment browser, String name) {
        for (int i = 0; i < browser.adapter.getCount(); i++)
            if (((FileEntry) browser.adapter.getItem(i)).name.equals(name))
                return i;
        throw new AssertionError(name);
    }

    /** Taps an entry; a folder, an archive or ".." gives the browser that shows next. */
    private FileBrowserFragment tap(FileBrowserFragment browser, String name) {
        int i = row(browser, name);
        // getChildAt(i) matches adapter position i only while the list sits at its top, which
        // holds for these short listings.
        browser.getListView().performItemClick(browser.getListView().getChildAt(i), i, i);
        return browser(browser);
    }

    /** Long-presses an entry and picks an entry of its context menu. */
    private void menu(FileBrowserFragment browser, String name, int entry) {
        ShadowAlertDialog.reset();
        browser.getListView().getChildAt(row(browser, name)).performLongClick();
        Screens.dialog().getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesFoldersLevelByLevel() throws Exception {
        new File(storage, "Zed").mkdir();
        Books.write(new File(storage, "books/b.txt"), "A book in a folder.\n");
        Books.write(new File(storage, "a.txt"), new byte[1]);
        // 3 MiB plus 5 bytes shows as "3 Mb", and 5000 bytes as "4 Kb" because 5000 / 1024 is
        // 4.88, so sizes round down.
        Books.write(new File(storage, "big.bin"), new byte[3 * 1024 * 1024 + 5]);
        Books.write(new File(storage, "c.txt"), new byte[5000]);
        activity = Screens.start(null);
        FileBrowserFragment top = addNewBook();
        assertEquals(storage.getPath(), top.currentPath);
        // ".." comes first, then folders, then files. "books" is listed before "Zed" even though
        // 'Z' sorts before 'b' by character code, so names compare ignoring case.
        assertEquals(Arrays.asList(".. Folder", "books Folder", "Zed Folder", "a.txt 1 byte", "big.bin 3 Mb", "c.txt 4 Kb"), rows(top));

        FileBrowserFragment books = tap(top, "books");
        // "A book in a folder.\n" is 20 bytes of UTF-8.
        assertEquals(Arrays.asList(".. Folder", "b.txt 20 bytes"), rows(books));
        assertEquals(storage.getPath(), tap(books, "..").currentPath);

        // one level per screen up to "/", which has no "..", and the storage roots show as folders
        FileBrowserFragment root = top;
        while (!root.currentPath.equals("/"))
            root = tap(root, "..");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < root.adapter.getCount(); i++)
            names.add(((FileEntry) root.adapter.getItem(i)).name);
        assertFalse(names.contains(".."));
        // These folders are expected at the file system root, and the whole name list is printed
        // if the check fails.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("data", "cache", "system")));

        // Back from the browser returns straight to the book list.
        activity.onBackPressed();
        assertTrue(activity.settings.currentFragment instanceof BookListFragment);

        // a book read from a folder makes it the one "Add new book…" opens
        Screens.open(activity, new File(storage, "books/b.txt").getPath()).getView().findViewById(R.id.al).performClick();
        Screens.waitFor(() -> activity.settings.currentFragment instanceof BookSearchFragment
                && new File(storage, "books").getPath().equals(activity.settings.lastPath));
        activity.onBackPressed();
        Screens.waitFor(() -> activity.settings.currentFragment instanceof BookListFragment);
        Screens.layout(activity);
        // Tapping "Add new book…" now opens that folder instead of the storage root.
        assertEquals(new File(storage, "books").getPath(), addNewBook().currentPath);
    }

    @Test
    public void zipOpensLikeAFolder() throws Exception {
        // The archive stores its entry names in windows-1251, and the listing below expects the
        // Cyrillic names to come back intact.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(storage, "arch.zip")), Charset.forName("windows-1251"))) {
            for (String name : new String[] { "docs/", "docs/inner.txt", "top.txt", "Сказка о рыбаке и рыбке.txt", "Повесть о настоящем человеке.txt" }) {
                zip.putNextEntry(new ZipEntry(name));
                // Every entry, including the "docs/" folder entry, gets "Zipped words.\n", which
                // is 14 bytes.
                zip.write("Zipped words.\n".getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        activity = Screens.start(null);
        FileBrowserFragment archive = tap(addNewBook(), "arch.zip");
        // Cyrillic names sort after Latin ones, and "Повесть" before "Сказка". docs/inner.txt
        // appears only through the docs folder.
        assertEquals(Arrays.asList(".. Folder", "docs Folder", "top.txt 14 bytes", "Повесть о настоящем человеке.txt 14 bytes",
                "Сказка о рыбаке и рыбке.txt 14 bytes"), rows(archive));
        // While an archive is shown, the title is the archive's path.
        assertEquals(storage.getPath() + "/arch.zip", activity.getTitle().toString());

        FileBrowserFragment docs = tap(archive, "docs");
        assertEquals(Arrays.asList(".. Folder", "inner.txt 14 bytes"), rows(docs));
        ShadowAlertDialog.reset();
        docs.getListView().getChildAt(row(docs, "inner.txt")).performLongClick();
        // Entries inside an archive open no long-press menu.
        assertNull(Screens.dialog());

        Object before = activity.settings.currentFragment;
        // Row 1 is inner.txt, just after "..".
        docs.getListView().performItemClick(docs.getListView().getChildAt(1), 1, 1);
        LoadingFragment loading = Screens.settle(activity, before);
        // A file inside an archive is addressed as the archive path, then three slashes, then the
        // path inside the archive.
        assertEquals(storage.getPath() + "/arch.zip///docs/inner.txt", loading.filePath);
        assertTrue(loading.text.toString().startsWith("Zipped words."));
    }

    @Test
    public void renameAsksBeforeOverwriting() throws Exception {
        // a.txt holds the 5 bytes "first", which must end up in b.txt after the rename.
        Books.write(new File(storage, "a.txt"), "first");
        Books.write(new File(storage, "b.txt"), "second");
        activity = Screens.start(null);
        FileBrowserFragment browser = addNewBook();
        menu(browser, "a.txt", 0);
        EditText input = Screens.dialog().findViewById(R.id.as);
        assertEquals("a.txt", input.getText().toString());
        input.setText("b.txt");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // Renaming onto an existing name asks first, and Yes replaces b.txt with a.txt's content.
        assertEquals("The destination already exists. Do you want to overwrite it?", Screens.message(Screens.dialog()));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(storage, "a.txt").exists());
        assertEquals("first", new String(Files.readAllBytes(new File(storage, "b.txt").toPath()), "UTF-8"));
        Screens.layout(activity);
        // Only b.txt is left, now 5 bytes long.
        assertEquals(Arrays.asList(".. Folder", "b.txt 5 bytes"), rows(browser));

        menu(browser, "b.txt", 0);
        ((EditText) Screens.dialog().findViewById(R.id.as)).setText("x/y.txt");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The slash in "x/y.txt" becomes an underscore, so the file stays in the same folder.
        assertTrue(new File(storage, "x_y.txt").exists());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        // Nested folders, so the delete has to remove a non-empty tree.
        Books.write(new File(storage, "dir/inner/file.txt"), "text");
        activity = Screens.start(null);
        FileBrowserFragment browser = addNewBook();
        // Menu entry 1 is delete, and it asks before acting.
        menu(browser, "dir", 1);
        assertEquals("Are you sure you want to delete this directory entirely?", Screens.message(Screens.dialog()));
        // No keeps everything, down to the innermost file.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(storage, "dir/inner/file.txt").exists());

        menu(browser, "dir", 1);
        // Yes removes the whole tree, and the listing keeps only "..".
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(storage, "dir").exists());
        Screens.layout(activity);
        assertEquals(Arrays.asList(".. Folder"), rows(browser));
    }
}
