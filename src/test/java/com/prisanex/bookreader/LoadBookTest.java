/*
 * Robolectric tests that load each supported format through the loading screen. They check what it
 * reports (type, image count, encoding) and what it writes into the book's folder (text and
 * images). Further tests cover a text file inside a zip, error dialogs, opening binary data as
 * text, reloading while keeping the saved position, and cancelling with Back during loading. load
 * and confirm return only after loading has finished, so their results can be checked at once.
 */
package com.prisanex.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.util.Base64;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoadBookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderActivity activity;

    private LoadingFragment load(File file) {
        return load(file.getPath());
    }

    private LoadingFragment load(String path) {
        // The activity is started on first use, so several loads in one test share it.
        if (activity == null)
            activity = Screens.start(null);
        LoadingFragment loading = Screens.open(activity, path);
        assertTrue(loading.finished);
        // Every load must have finished and shown R.id.al.
        assertEquals(View.VISIBLE, loading.getView().findViewById(R.id.al).getVisibility());
        return loading;
    }

    /** Answers Yes to the question on screen and waits for the loading it starts. */
    private LoadingFragment confirm(String question) {
        // The question must be the current dialog's message. settle then returns the loading
        // screen that replaces before.
        assertEquals(question, Screens.message(Screens.dialog()));
        Object before = activity.settings.currentFragment;
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        LoadingFragment loading = Screens.settle(activity, before);
        assertTrue(loading.finished);
        return loading;
    }

    /**
     * Checks the four status texts, the last of which must read "100.0%".
     */
    private void assertScreen(LoadingFragment loading, String type, int images, String encoding) {
        View view = loading.getView();
        assertEquals("File type: " + type, Screens.text(view, R.id.ak));
        assertEquals("Loaded images: " + images, Screens.text(view, R.id.ai));
        assertEquals("Encoding: " + encoding, Screens.text(view, R.id.aj));
        assertEquals("100.0%", Screens.text(view, R.id.af));
    }

    @Test
    public void fb2() throws Exception {
        File file = Books.fb2(tmp.newFile("tale.fb2"), 1);
        LoadingFragment loading = load(file);
        // One image comes from the binary element.
        assertScreen(loading, "FB2", 1, "UTF-8");
        assertEquals("tale.fb2", Screens.text(loading.getView(), R.id.ad));
        // Title and paragraph join with a space, the emphasis tag disappears and &#x2E; becomes a
        // full stop.
        assertTrue(loading.text.toString().startsWith("Chapter One It was a dark and stormy night."));
        File dir = new File(loading.bookPath);
        // The image is stored under images/ by its id, next to an info file.
        assertTrue(new File(dir, "images/pic.png").length() > 0);
        assertTrue(new File(dir, "info").exists());
        String text = Screens.bookText(activity, dir);
        assertTrue(text, text.contains("It was a dark and stormy night."));
        // The text reaches the final section.
        assertTrue(text.contains("The final word is Lighthouse."));
    }

    @Test
    public void html() throws Exception {
        // The image is written next to the page, where its relative src points.
        Books.write(new File(tmp.getRoot(), "pic.png"), Base64.decode(Books.PNG, 0));
        File file = Books.write(tmp.newFile("page.html"), "<html><head><title>T</title></head><body><h1>Heading</h1>"
                + "<p>First <em>para</em>graph.</p><p><img src=\"pic.png\" alt=\"picture\"/></p><p>Second &amp; last&#x2e;</p></body></html>");
        LoadingFragment loading = load(file);
        assertScreen(loading, "HTML", 1, "UTF-8");
        File dir = new File(loading.bookPath);
        assertTrue(new File(dir, "images/pic.png").length() > 0);
        String text = Screens.bookText(activity, dir);
        // The image's alt text appears in brackets, "para" and "graph" join into one word across
        // the tag, and &amp; becomes &.
        assertTrue(text, text.contains("Heading") && text.contains("First paragraph.") && text.contains("[picture]")
                && text.contains("Second & last."));
    }

    @Test
    public void mhtml() throws Exception {
        // A quoted-printable HTML part and a base64 image part sit under one boundary, and every
        // line ending is turned into CRLF at the end.
        File file = Books.write(tmp.newFile("page.mhtml"), ("MIME-Version: 1.0\nContent-Type: multipart/related; boundary=----B; type=\"text/html\"\n"
                + "\n------B\nContent-Type: text/html; charset=\"utf-8\"\nContent-Transfer-Encoding: quoted-printable\n"
                + "Content-Location: http://x.test/page.html\n\n<html><body><p>Mhtml text =3D here, in my_file.</p><img src=3D\"http://x.test/img.png\">"
                + "</body></html>\n------B\nContent-Type: image/png\nContent-Transfer-Encoding: base64\n"
                + "Content-Location: http://x.test/img.png\n\n" + Books.PNG + "\n------B--\n").replace("\n", "\r\n"));
        LoadingFragment loading = load(file);
        assertScreen(loading, "MHTML", 1, "UTF-8");
        File dir = new File(loading.bookPath);
        // The image is stored under the last segment of its Content-Location.
        assertTrue(new File(dir, "images/img.png").length() > 0);
        // "=3D" decodes to "=", and the underscore comes through unchanged.
        assertTrue(Screens.bookText(activity, dir).contains("Mhtml text = here, in my_file."));
    }

    @Test
    public void epub() throws Exception {
        // The manifest lists ch2 before ch1, but the spine puts c1 first.
        File file = Books.zip(tmp.newFile("book.epub"), "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
                "OEBPS/content.opf", "<package><manifest>\n<item id=\"c2\" href=\"ch2.xhtml\"/>\n<item id=\"c1\" href=\"ch1.xhtml\"/>\n"
                        + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "OEBPS/ch1.xhtml", "<html><body><h1>One</h1><p>Chapter one text.</p><img src=\"../images/pic.png\"/></body></html>",
                "OEBPS/ch2.xhtml", "<html><body><h1>Two</h1><p>Chapter two text.</p></body></html>",
                "images/pic.png", "base64:" + Books.PNG);
        LoadingFragment loading = load(file);
        assertScreen(loading, "EPUB", 1, "UTF-8");
        File dir = new File(loading.bookPath);
        assertTrue(new File(dir, "images/pic.png").length() > 0);
        String text = Screens.bookText(activity, dir);
        // The text follows spine order, not manifest order.
        assertTrue(text, text.indexOf("Chapter one text.") < text.indexOf("Chapter two text."));
    }

    @Test
    public void plainTextInAnyCharset() throws Exception {
        String russian = "Мороз и солнце; день чудесный! Еще ты дремлешь, друг прелестный, пора, красавица, проснись: "
                + "открой сомкнуты негой взоры навстречу северной Авроры, звездою севера явись! Вечор, ты помнишь, "
                + "вьюга злилась, на мутном небе мгла носилась; луна, как бледное пятно, сквозь тучи мрачные желтела.\n";
        // Each case gives the charset used to write, a prefix, and the expected encoding text.
        // Only the UTF-16LE file starts with a byte order mark, and the last case expects the name
        // spelled "Windows-1251".
        String[][] cases = { { "UTF-8", "", "UTF-8" }, { "UTF-16LE", "\ufeff", "UTF-16LE" }, { "windows-1251", "", "Windows-1251" } };
        for (String[] c : cases) {
            // The passage is written twice, and each file is named after its charset, so the three
            // cases never overwrite one another.
            File file = Books.write(tmp.newFile(c[0] + ".txt"), (c[1] + russian + russian).getBytes(Charset.forName(c[0])));
            LoadingFragment loading = load(file);
            assertScreen(loading, "TXT", 0, c[2]);
            assertTrue(c[0], Screens.bookText(activity, new File(loading.bookPath)).startsWith("Мороз и солнце; день чудесный!"));
        }
    }

    @Test
    public void textInsideZip() throws Exception {
        File zip = Books.zip(tmp.newFile("arch.zip"), "inner/note.txt", "Zipped text file content.\n");
        // Opened by archive path, three slashes and the inner path. The screen shows only the
        // inner file name.
        LoadingFragment loading = load(zip.getPath() + "///inner/note.txt");
        assertEquals("note.txt", Screens.text(loading.getView(), R.id.ad));
        assertTrue(Screens.bookText(activity, new File(loading.bookPath)).contains("Zipped text file content."));
    }

    @Test
    public void emptyAndBrokenFilesShowTheError() throws Exception {
        activity = Screens.start(null);
        // A page whose body holds only a space counts as empty.
        Screens.open(activity, Books.write(tmp.newFile("empty.html"), "<html><body> </body></html>").getPath());
        assertEquals("Error loading file: the file is empty.", Screens.message(Screens.dialog()));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // Answering the error returns to the book list.
        assertTrue(activity.settings.currentFragment instanceof BookListFragment);

        Screens.open(activity, Books.write(tmp.newFile("broken.epub"), "not a zip").getPath());
        String message = Screens.message(Screens.dialog());
        // "Error loading file: " is 20 characters, so a length over 20 means some reason follows
        // it.
        assertTrue(message, message.startsWith("Error loading file: ") && message.length() > 20);
    }

    @Test
    public void binaryFileOpensAsTextWhenAsked() throws Exception {
        activity = Screens.start(null);
        // The two zero bytes make the format unsupported. When opened as text they are dropped, so
        // "abc" and "def" join.
        File file = Books.write(tmp.newFile("data.bin"), "abc\0\0def ghi".getBytes(StandardCharsets.UTF_8));
        Screens.open(activity, file.getPath());
        LoadingFragment loading = confirm("This file format is not supported. Do you want to open it as text?");
        assertTrue(Screens.bookText(activity, new File(loading.bookPath)).startsWith("abcdef ghi"));
    }

    @Test
    public void reloadKeepsTheFolderAndPosition() throws Exception {
        File file = Books.fb2(tmp.newFile("tale.fb2"), 1);
        File dir = new File(load(file).bookPath);
        PageState state = new PageState();
        state.position = 420;
        state.pageIndex = 1;
        state.fraction = 0.5f;
        // Writes a position, page index and fraction into the book's info file by hand, so the
        // reload can be checked against them.
        BookInfoFile info = new BookInfoFile(dir.getPath(), "rw");
        info.writeInfo(state);
        info.close();

        Screens.open(activity, file.getPath());
        // Opening an already loaded file asks before reloading it.
        LoadingFragment loading = confirm("This file has already been loaded. Do you want to reload it?");
        // The reload reuses the same folder and keeps the saved position and page index.
        assertEquals(dir, new File(loading.bookPath));
        info = new BookInfoFile(dir.getPath(), "r");
        PageState kept = info.readState();
        info.close();
        assertEquals(420, kept.position);
        assertEquals(1, kept.pageIndex);
    }

    @Test
    public void backWhileLoadingAsksToCancel() throws Exception {
        activity = Screens.start(null);
        StringBuilder sb = new StringBuilder();
        // 40000 lines of roughly 54 bytes each come to about 2 MB.
        for (int i = 0; i < 40000; i++)
            sb.append("Line ").append(i).append(" of a long text that takes a while to load.\n");
        File file = Books.write(tmp.newFile("long.txt"), sb.toString());
        // Loading runs on its own thread, so the test can drive the main looper itself.
        new Thread(new FileOpenRunnable(activity, file.getPath(), true, activity)).start();
        // one task at a time, so the loading screen's progress messages wait while Back is pressed
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // One ten-second deadline bounds both waits.
        long end = System.currentTimeMillis() + 10000;
        while (!(activity.settings.currentFragment instanceof LoadingFragment) && System.currentTimeMillis() < end) {
            // An idle looper means the loading thread has not posted yet, so the test sleeps 5 ms
            // instead of running a task.
            if (looper.isIdle())
                Thread.sleep(5);
            else
                looper.runOneTask();
        }
        LoadingFragment loading = (LoadingFragment) activity.settings.currentFragment;
        // Back is pressed only once the loader exists.
        while (loading.loader == null && System.currentTimeMillis() < end)
            Thread.sleep(5);
        activity.onBackPressed();
        assertEquals("The file is still loading. Do you want to cancel?", Screens.message(Screens.dialog()));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // Yes pauses the loader and leaves the loading screen.
        assertTrue(loading.paused);
        assertFalse(activity.settings.currentFragment instanceof LoadingFragment);
    }
}
