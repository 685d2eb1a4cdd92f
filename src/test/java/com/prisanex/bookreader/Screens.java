package com.prisanex.bookreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Drives the app as Android would: starts ReaderActivity and lets its threads and looper settle. */
final class Screens {
    private Screens() {}

    static ReaderActivity start(Intent intent) {
        // The host's part: the data partition reports this machine's free space, as a device does.
        long free = new File(System.getProperty("java.io.tmpdir")).getUsableSpace() / 4096;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) Math.min(free * 2, Integer.MAX_VALUE),
                (int) Math.min(free, Integer.MAX_VALUE), (int) Math.min(free, Integer.MAX_VALUE));
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent);
        ReaderActivity activity = controller.setup().get();
        waitFor(() -> activity.settings.currentFragment != null);
        return activity;
    }

    /** Runs the main looper until the condition holds, giving the app's threads time between. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void layout(ReaderActivity activity) {
        android.view.View decor = activity.getWindow().getDecorView();
        decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
