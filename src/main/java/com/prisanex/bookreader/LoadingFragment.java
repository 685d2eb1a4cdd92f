/*
 * Shows the progress screen while a book file is opened and indexed. onCreateView builds the views
 * and puts a PageTextView in place of the preview TextView. onActivityCreated styles the views and
 * starts a BookOpenTask thread. appendChar, appendText, setProgress and loadContent only change
 * fields and post codes to handler, and updateViews draws the screen from those fields. Preview
 * text stops being collected once it passes 8192 characters or setTextAndCheckFit reports a fit.
 */
package com.prisanex.bookreader;

import android.app.Fragment;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoadingFragment extends Fragment implements ReaderScreen {

    String filePath;

    private TextView titleView;
    private TextView fileTypeView;
    PageTextView contentView;
    private TextView actionView;
    private TextView textView;
    TextView percentView;
    TextView pagesView;
    private TextView imagesView;
    private TextView encodingView;
    ProgressBar progressBar;
    /**
     * Preview length at the last refresh of contentView, so updateViews redraws it only after more
     * than 100 new characters.
     */
    private int lastLength;

    String title;

    /**
     * In tenths of a percent, matching the bar's maximum of 1000.
     */
    int progress;
    boolean finished;
    String errorMessage = null;
    boolean paused = false;
    boolean imagesFailed = false;
    boolean outOfSpace = false;
    /**
     * Cleared once the preview is full, after which appendChar and appendText drop their input.
     */
    boolean accepting = true;
    long bytesRead = 0;
    final List<String> parts = new ArrayList<String>();
    int imageCount = 0;
    ReaderActivity activity = null;
    DetectResult fileInfo;
    String tempPath;
    String bookPath;

    BookIndexer indexer = null;
    IndexSaveThread loader = null;
    private int lastProgress = 0;
    /**
     * The last character appendChar appended, used to collapse runs of spaces.
     */
    private char lastChar = 0;
    final StringBuilder text = new StringBuilder();
    /**
     * Receives the codes posted by the methods below; -4 follows an error stored in errorMessage.
     */
    final Handler handler = new Handler(new LoadProgressHandler(this));

    /**
     * Parses the whole source in one parseChunk call, skipping fileInfo.bomLength bytes first,
     * then closes both indexer files and the source. size is the text file's pointer read before
     * closing, and 0 is reported as an empty file. It returns parseChunk's result. On failure it
     * stores the exception message, "out of memory." or null for other throwables, and posts -4.
     */
    boolean loadContent() {
        String message = null;
        try {
            TextSource source = new TextSource(activity, filePath, fileInfo.charset);
            boolean b = indexer.parseChunk(source, source.input.skip(fileInfo.bomLength), source.size, 0, 999);
            long size = indexer.textFile.getFilePointer();
            indexer.indexFile.close();
            indexer.textFile.close();
            source.close();
            if (size == 0) {
                errorMessage = "the file is empty.";
                handler.sendEmptyMessage(-4);
                return false;
            }
            return b;
        } catch (Exception e) {
            message = e.getMessage();
        } catch (OutOfMemoryError e) {
            message = "out of memory.";
        } catch (Throwable ignored) {
        }
        errorMessage = message;
        handler.sendEmptyMessage(-4);
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        activity = (ReaderActivity) getActivity();
        activity.configureWindow(this, false);
        // Column 0 of the night-mode color row colors the labels, column 1 the preview text and
        // the button background, and column 3 the button text.
        percentView.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
        titleView.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
        fileTypeView.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
        pagesView.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
        imagesView.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
        encodingView.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
        textView.setTextColor(activity.settings.colors[activity.settings.nightMode][1]);
        // Preview text is 80% of defaultTextSize, in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.settings.defaultTextSize * 0.8f);

        GradientDrawable drawable = new GradientDrawable();
        // Corners of 5 dp, converted to pixels for the current screen.
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics()));
        drawable.setColor(activity.settings.colors[activity.settings.nightMode][1]);

        int color = activity.settings.colors[activity.settings.nightMode][3];
        // If setting the rounded background fails, the button text takes column 1, the drawable's
        // color, in place of column 3.
        boolean applied = false;
        try {
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                actionView.setBackground(drawable);
            else
                actionView.setBackgroundDrawable(drawable);
            applied = true;
        } catch (Throwable ignored) {}
        if (!applied) {
            color = activity.settings.colors[activity.settings.nightMode][1];
        }

        // Makes the whole existing label bold.
        SpannableStringBuilder sb = new SpannableStringBuilder(actionView.getText());
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 0);
        actionView.setTextColor(color);
        actionView.setText(sb);

        // Opens the file only when neither indexer nor loader is set, so a repeat call does not
        // start a second task; fileInfo is reset before the task starts.
        if (loader == null && indexer == null) {
            fileInfo = new DetectResult();
            (new Thread(new BookOpenTask(this, this))).start();
        }
        super.onActivityCreated(savedInstanceState);
    }

    final void updateViews() {
        // progress counts tenths of a percent: 457 shows "45.7%".
        String progressLabel = (float) progress / 10f + "%";
        // Same page step as BookInfoFile.readBookInfo: bytesRead 5000 with some preview text gives
        // 3 + 1 = 4.
        String pagesLabel = "Loaded pages: " + (bytesRead / 1666 + (text.length() > 0 ? 1 : 0));
        String imagesLabel = "Loaded images: " + imageCount;
        String fileTypeLabel = "File type: " + fileInfo.format;

        // Refreshes the preview only after more than 100 new characters or once finished; when
        // setTextAndCheckFit returns true, collection stops.
        if (text.length() - lastLength > 100 || finished) {
            lastLength = text.length();
            if (contentView.setTextAndCheckFit(text)) {
                accepting = false;
            }
        }

        titleView.setText(title);
        fileTypeView.setText(fileTypeLabel);
        pagesView.setText(pagesLabel);
        imagesView.setText(imagesLabel);
        percentView.setText(progressLabel);
        progressBar.setProgress(progress);

        // A null charset is shown as UTF-8. Names starting with W get "WINDOWS" rewritten, so
        // "windows-1251" shows as "Windows-1251".
        String enc = fileInfo.charset == null ? "UTF-8" : fileInfo.charset.toUpperCase(Locale.getDefault());
        encodingView.setText("Encoding: " + (enc.startsWith("W") ? enc.replace("WINDOWS", "Windows") : enc));

        // The action view appears only once loading has finished.
        actionView.setVisibility((finished) ? View.VISIBLE : View.INVISIBLE);
    }

    void appendChar(char c) {
        if (!accepting) {
            return;
        }
        // Drops a space at the start of the preview or right after another space, so runs of
        // spaces become one.
        if (c == ' ' && (c == lastChar || text.length() == 0)) {
            return;
        }
        lastChar = c;
        text.append(c);
        // Past 8192 characters collection stops and -1 is posted once, since later calls return
        // early.
        if (text.length() > 8192) {
            accepting = false;
            handler.sendEmptyMessage(-1);
        }
    }

    void setProgress(int s) {
        // A new value is posted as the message code, plus -1 while text is still accepted. A
        // repeated value posts nothing, except -1 when it is 0 and text is still accepted.
        if (s == this.lastProgress) {
            if (accepting && s == 0) {
                handler.sendEmptyMessage(-1);
            }
            return;
        }
        this.lastProgress = s;
        handler.sendEmptyMessage(s);
        if (accepting) handler.sendEmptyMessage(-1);
    }

    void appendText(String s) {
        if (!accepting) {
            return;
        }
        // Separates each appended string from the earlier preview text by one space.
        if (text.length() > 0) {
            text.append(' ');
        }
        // The first pass turns non-breaking spaces into spaces, and each later pass halves runs of
        // spaces until no two remain: "a" plus three non-breaking spaces plus "b" becomes "a   b",
        // then "a  b", then "a b".
        String a = "\u00a0";
        String b = "  ";
        do {
            s = s.replace(a, " ");
            a = b;
        } while (s.contains(b)); // Cut the spaces
        text.append(s.trim());
        if (text.length() > 8192) {
            accepting = false;
            handler.sendEmptyMessage(-1);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While loading is unfinished and a loader exists, back opens a cancel confirmation and is
        // consumed; the answer goes to a DialogDismissListener.
        if (!finished && loader != null) {
            MessageDialog dlg = new MessageDialog(activity,
                    "The file is still loading. Do you want to cancel?", true, true);
            dlg.setDismissListener(new DialogDismissListener(this, dlg));
            dlg.show();
            return true;
        }
        return false;
    }

    @Override
    public void onLayoutChanged() {
        contentView.fitText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ac, container, false);
        contentView = new PageTextView(getActivity());
        // Reset so the first updateViews with over 100 characters fills the new preview view.
        lastLength = 0;

        progressBar = (ProgressBar) view.findViewById(R.id.ae);
        // Max 1000 so progress in tenths of a percent maps straight onto the bar.
        progressBar.setMax(1000);
        percentView = (TextView) view.findViewById(R.id.af);
        titleView = (TextView) view.findViewById(R.id.ad);
        fileTypeView = (TextView) view.findViewById(R.id.ak);
        pagesView = (TextView) view.findViewById(R.id.ah);
        imagesView = (TextView) view.findViewById(R.id.ai);
        encodingView = (TextView) view.findViewById(R.id.aj);
        textView = (TextView) view.findViewById(R.id.ag);
        actionView = (TextView) view.findViewById(R.id.al);
        actionView.setVisibility(View.INVISIBLE);
        actionView.setOnClickListener(new ReadClickListener(this));

        // The PageTextView takes the TextView's place in its LinearLayout parent, filling the
        // space with weight 1, and is linked to the removed TextView through setTextView; with
        // another parent type it is not added to the layout.
        contentView.setTextView(textView);
        ViewParent p = textView.getParent();
        if (p instanceof LinearLayout) {
            LinearLayout l = (LinearLayout) p;
            LinearLayout.LayoutParams textViewLayoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1f);
            contentView.setLayoutParams(textViewLayoutParams);
            l.removeView(textView);
            l.addView(contentView);
        }

        return view;
    }

    @Override
    public void onResume() {
        // Registers this fragment as the current screen and redraws from the fields, which may
        // have changed while it was paused.
        activity.settings.currentFragment = this;
        activity.setTitleWithEllipsis("Load File", false);
        updateViews();
        super.onResume();
    }
}
