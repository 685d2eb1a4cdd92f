/*
 * Prints a text dump of the launched screen: the title, each visible TextView with non-blank text,
 * the loading preview when a loading screen is up, and any dialog on screen. It first waits until
 * the screen is settled, so the dump does not catch a load half done.
 */
package com.prisanex.bookreader;


import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric plays Android and launches ReaderActivity. With -Dbook=PATH it sends the
 * VIEW intent for that file, as a file manager does, with the storage permission granted. It then
 * prints what the screen shows. Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        // An empty value means no book, so the activity starts with no intent.
        String book = System.getProperty("book", "");
        Intent intent = null;
        if (!book.isEmpty()) {
            Screens.grantStorage();
            // The path is made absolute so that a relative -Dbook value still gives a full file
            // URI.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()));
        }
        ReaderActivity activity = Screens.start(intent);
        // Ends on any screen that is not loading, on a load that finished or paused, or on a
        // dialog that shows.
        Screens.waitFor(() -> !(activity.settings.currentFragment instanceof LoadingFragment)
                || ((LoadingFragment) activity.settings.currentFragment).finished
                || ((LoadingFragment) activity.settings.currentFragment).paused
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Screens.layout(activity);
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        if (activity.settings.currentFragment instanceof LoadingFragment)
            System.out.println("== preview\n" + ((LoadingFragment) activity.settings.currentFragment).text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown())
            return;
        // Text is trimmed, and blank views are skipped.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
            System.out.println(((TextView) view).getText().toString().trim());
        // Children are visited depth-first in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
