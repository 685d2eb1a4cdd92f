/*
 * Checks how ReaderActivity handles VIEW intents: file URIs, content URIs served by another app's
 * provider, a new intent arriving while a book is open, a relaunch from history, and the wait for
 * the storage permission. Each test writes books into a temporary folder with Books, starts the
 * activity through Screens, and waits with Screens.settle until a loading screen ends before it
 * checks the screen's fields. Content URIs go to the nested Shelf provider under the "shelf.test"
 * authority. Its folder must be set before the provider is registered and queried.
 */
package com.prisanex.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenIntentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Another app's provider: serves the file named by the last path segment under its folder, with its name and size but no file path. */
    public static class Shelf extends ContentProvider {
        /**
         * Static and set by the test, because Robolectric creates the provider instance itself;
         * every URI is resolved against this folder.
         */
        static File folder;

        private static File file(Uri uri) {
            return new File(folder, uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query whose first column is DATA gets null, so the app cannot learn a file path
            // this way and has to use the name and size columns and the openFile stream.
            if (projection != null && projection[0].equals(MediaStore.MediaColumns.DATA))
                return null;
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // Name and size are read from the file at query time, so the file must be written
            // before the app queries it.
            cursor.addRow(new Object[] { file(uri).getName(), file(uri).length() });
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is ignored; the file is always opened read-only.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The provider is read-only: type, insert, delete and update return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Test
    public void aFileIntentOpensTheBookAndBackGoesToTheList() throws Exception {
        // Granted before the start so the activity does not stop at a permission request; the last
        // test covers that path.
        Screens.grantStorage();
        File tale = Books.fb2(tmp.newFile("tale.fb2"), 1);
        ReaderActivity activity = Screens.start(view(Uri.fromFile(tale)));
        // Nothing was on screen before, so any loading screen that finishes or pauses ends the
        // wait.
        LoadingFragment loading = Screens.settle(activity, null);
        assertEquals(tale.getPath(), loading.filePath);
        // The same button Screens.read clicks to go from the loading screen to the reader.
        loading.getView().findViewById(R.id.al).performClick();
        // A non-null bookTitle shows the reader has taken the book's title, which is then the file
        // name.
        Screens.waitFor(() -> activity.settings.currentFragment instanceof BookSearchFragment && activity.bookTitle != null);
        assertEquals("tale.fb2", activity.getTitle().toString());

        // a new intent replaces the open book
        File other = Books.write(tmp.newFile("other.txt"), "Another book.\n");
        // The reader fragment is passed to settle so that only a newer loading screen ends the
        // wait.
        Object reader = activity.settings.currentFragment;
        activity.onNewIntent(view(Uri.fromFile(other)));
        loading = Screens.settle(activity, reader);
        assertEquals(other.getPath(), loading.filePath);
        loading.getView().findViewById(R.id.al).performClick();
        Screens.waitFor(() -> activity.settings.currentFragment instanceof BookSearchFragment);
        // Back from the second book leads to the list, not to the first book.
        activity.onBackPressed();
        Screens.waitFor(() -> activity.settings.currentFragment instanceof BookListFragment);

        // relaunched from history, the app shows the book list
        Intent old = view(Uri.fromFile(tale)).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // A launch from history replays the old intent; the app must show the list rather than
        // reopen tale.fb2. Screens.start builds a fresh activity for it.
        assertTrue(Screens.start(old).settings.currentFragment instanceof BookListFragment);
    }

    @Test
    public void aContentUriLoadsFromTheStream() throws Exception {
        Screens.grantStorage();
        // Must be set before setupContentProvider and before any query, or file() has no folder to
        // resolve names in.
        Shelf.folder = tmp.getRoot();
        Books.fb2(tmp.newFile("tale.fb2"), 1);
        Books.zip(tmp.newFile("book.epub"),
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>",
                "content.opf", "<package><manifest><item id=\"c1\" href=\"ch1.xhtml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>",
                "ch1.xhtml", "<html><body><p>Epub from a stream.</p></body></html>");
        Robolectric.setupContentProvider(Shelf.class, "shelf.test");

        ReaderActivity activity = Screens.start(view(Uri.parse("content://shelf.test/books/tale.fb2")));
        LoadingFragment loading = Screens.settle(activity, null);
        assertEquals("content://shelf.test/books/tale.fb2/tale.fb2", loading.filePath);
        assertEquals("tale.fb2", Screens.text(loading.getView(), R.id.ad));
        // The phrase comes from the book Books.fb2 wrote, so finding it proves the stream was
        // read.
        assertTrue(loading.text.toString().contains("It was a dark and stormy night."));

        activity.onNewIntent(view(Uri.parse("content://shelf.test/books/book.epub")));
        // The finished fb2 loading screen is passed so that settle does not return it at once and
        // waits for the epub's screen.
        loading = Screens.settle(activity, loading);
        assertEquals("File type: EPUB", Screens.text(loading.getView(), R.id.ak));
        // bookPath is the folder the loader wrote the book into; bookText reads it back page by
        // page.
        assertTrue(Screens.bookText(activity, new File(loading.bookPath)).contains("Epub from a stream."));
    }

    @Test
    public void theBookWaitsForTheStoragePermission() throws Exception {
        // No grantStorage here, so the activity has to ask for the permission.
        File tale = Books.fb2(tmp.newFile("tale.fb2"), 1);
        // Built directly rather than through Screens.start, which would wait for a fragment that
        // never shows while the request is open.
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, view(Uri.fromFile(tale))).setup().get();
        Screens.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing is shown while the request is pending.
        assertNull(activity.settings.currentFragment);

        // Granted in the shadow too, so that a later permission check agrees with the result
        // passed below.
        Screens.grantStorage();
        int[] granted = { PackageManager.PERMISSION_GRANTED };
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        LoadingFragment loading = Screens.settle(activity, null);
        assertEquals(tale.getPath(), loading.filePath);
        // A repeated result must not start a second load.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Gives any second load time to replace the fragment before assertSame checks that the
        // first screen is still current.
        Thread.sleep(300);
        Screens.layout(activity);
        assertSame(loading, activity.settings.currentFragment);
    }
}
