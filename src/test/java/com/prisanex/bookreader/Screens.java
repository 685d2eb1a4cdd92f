/*
 * Drives the app for the tests: it starts ReaderActivity under Robolectric, opens files with the
 * app's FileOpenRunnable on its own thread, sends touches, lays the window out and waits. Every
 * wait goes through waitFor, which idles the main looper and polls a condition, so the app's
 * background threads can post their results between checks. The helpers build on one another: read
 * calls open and then reader, open calls settle, and start calls waitFor and layout.
 */
package com.prisanex.bookreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Drives the app as Android would: starts ReaderActivity and lets its threads and looper settle. */
final class Screens {
    private Screens() {}

    static ReaderActivity start(Intent intent) {
        // The host's part: the data partition reports this machine's free space, as a device does.
        long free = new File(System.getProperty("java.io.tmpdir")).getUsableSpace() / 4096;
        // The counts are capped at Integer.MAX_VALUE because registerStats takes ints; the total
        // is twice the free count, so the disk looks half full.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) Math.min(free * 2, Integer.MAX_VALUE),
                (int) Math.min(free, Integer.MAX_VALUE), (int) Math.min(free, Integer.MAX_VALUE));
        // setup() runs the activity through create, start and resume and makes it visible.
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // currentFragment may still be null after setup, so the wait lasts until one is shown.
        waitFor(() -> activity.settings.currentFragment != null);
        layout(activity);
        return activity;
    }

    /** Opens a file as the file browser does, and waits until its loading ends or a dialog asks. */
    static LoadingFragment open(ReaderActivity activity, String path) {
        // Clears dialogs from earlier steps so that an old one cannot end settle's wait at once.
        ShadowAlertDialog.reset();
        Object before = activity.settings.currentFragment;
        new Thread(new FileOpenRunnable(activity, path, true, activity)).start();
        return settle(activity, before);
    }

    /** Waits for a loading screen other than the one before to end, or for a dialog. */
    static LoadingFragment settle(ReaderActivity activity, Object before) {
        // && binds tighter than ||, so any dialog on screen ends the wait; otherwise the wait
        // needs a LoadingFragment other than before that has finished or paused.
        waitFor(() -> dialog() != null || activity.settings.currentFragment != before
                && activity.settings.currentFragment instanceof LoadingFragment
                && (((LoadingFragment) activity.settings.currentFragment).finished || ((LoadingFragment) activity.settings.currentFragment).paused));
        // Null when a dialog ended the wait and no loading screen is current.
        return activity.settings.currentFragment instanceof LoadingFragment ? (LoadingFragment) activity.settings.currentFragment : null;
    }

    /** The dialog on screen, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed; only one still showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.ar)).getText().toString();
    }

    /** Taps a button of the dialog on screen and lets what follows run. */
    static void answer(int which) {
        // A dialog must be on screen, or dialog() returns null here.
        dialog().getButton(which).performClick();
        // Lets the work the click posts to the main thread run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** All the text the book folder holds, page by page. */
    static String bookText(ReaderActivity activity, File dir) {
        BookFile book = new BookFile(activity, dir.getPath());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < book.getPageCount(); i++)
            sb.append(book.readPageText(i)).append('\n');
        // The BookFile is closed once every page has been read.
        book.close();
        return sb.toString();
    }

    /** Grants the storage permission, as the user would at the app's request. */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Loads a book, taps "Read" on the loading screen and waits for the reader. */
    static BookSearchFragment read(ReaderActivity activity, File book) {
        // The book must load without a dialog; open returns null otherwise.
        open(activity, book.getPath()).getView().findViewById(R.id.al).performClick();
        return reader(activity);
    }

    /** Sends one touch event at (x, y) to the view. */
    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with no meta keys.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        // Calls onTouchEvent directly, so the event skips the view's touch dispatch and listeners.
        view.onTouchEvent(event);
        event.recycle();
    }

    /** Waits for the reader screen and for its page loader to rest. */
    static BookSearchFragment reader(ReaderActivity activity) {
        waitFor(() -> activity.settings.currentFragment instanceof BookSearchFragment
                && ((BookSearchFragment) activity.settings.currentFragment).pageView.renderer != null);
        // One-element arrays let the lambda keep its state from one poll to the next.
        int[] pages = { -1 };
        long[] since = { 0 };
        waitFor(() -> {
            // Any change in the page count, or a load still running, starts the 150 ms quiet
            // period again.
            if (pages[0] != activity.pageHistory.size() || activity.isLoading) {
                pages[0] = activity.pageHistory.size();
                since[0] = System.currentTimeMillis();
            }
            // True once there is at least one page and nothing has changed for over 150 ms; for
            // example, 5 pages at t and still 5 with no load at t + 160.
            return pages[0] > 0 && System.currentTimeMillis() - since[0] > 150;
        });
        return (BookSearchFragment) activity.settings.currentFragment;
    }

    /** The first page that shows below the action bar. */
    static PageInfo topPage(ReaderActivity activity, PageView view) {
        for (PageInfo page : activity.pageHistory)
            if (page.top + page.height - view.scrollOffset > activity.actionBarHeight)
                return page;
        return null;
    }

    /** Runs the main looper until the condition holds, giving the app's threads time between. */
    static void waitFor(BooleanSupplier condition) {
        // A condition gets 20 seconds before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles before each check so that work posted to the main thread has run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The 10 ms pause gives the app's background threads time to run.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lays the window out at 480 x 800, as a phone screen. */
    static void layout(ReaderActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // Runs the work that layout posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
