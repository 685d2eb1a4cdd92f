/*
 * Keeps the reader's page list filled on a background thread. restore, scrollToOffset and
 * updatePosition seed reader.pageHistory with one laid-out page. run then grows the list page by
 * page at both ends, trims it when idle, and posts message 0 to handler for each page added. Every
 * access to the list here locks on it. run holds this object's monitor except during its waits, so
 * the synchronized methods take effect only between passes.
 */
package com.prisanex.bookreader;

import android.os.Handler;
import android.text.Layout;
import android.view.View;

/**
 * Background thread that keeps reader.pageHistory stocked with laid-out pages around the scroll
 * position reader.scrollPosition. It adds a page at an end when less than 10 frameHeight of content
 * remains there, and drops end pages when more than 20 remain.
 */
class PageLoader extends Thread {

    private final ReaderActivity reader;
    private final Handler handler;
    /**
     * Reset by run at its start, so a stopLoading before start is lost; it is checked after each
     * pass and each wait.
     */
    private boolean stopped;
    /**
     * Exact-width spec, rebuilt by updatePosition when textWidth changes; heightSpec stays
     * unspecified, so measuring yields the full content height.
     */
    private int widthSpec;
    private final int heightSpec;
    /**
     * The text width that widthSpec was built for, compared by updatePosition.
     */
    private int width;

    PageLoader(ReaderActivity activity, Handler handler) {
        reader = activity;
        this.handler = handler;
        width = activity.textWidth;
        widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private void layoutPage(PageInfo info) {
        info.view.measure(widthSpec, heightSpec);
        // From here on height holds the page height in pixels, which is used to stack pages.
        info.height = info.view.getMeasuredHeight();
        if (info.imageOnly) {
            // The compound assignment truncates the double into the field: lineHeight 40 with
            // lineSpacing 150 adds 60.
            info.height += reader.settings.lineHeight * reader.settings.lineSpacing / 100.0;
            info.height += reader.settings.pageFields * 2;
        }
        // The view is laid out before the changes below, which alter only the height used for
        // stacking.
        info.view.layout(0, 0, reader.textWidth, info.height);
        if (info.pageIndex < reader.lastPageIndex) {
            switch (info.lines) {
                case 0:
                    break;
                case 2:
                    info.height += 0.45f * reader.settings.fontSize;
                    break;
                case 3:
                    info.height += 0.67f * reader.settings.fontSize;
                    break;
                case 4:
                    info.height += 1.0f * reader.settings.fontSize;
                    break;
                default:
                    info.height += 0.33f * reader.settings.fontSize;
                    break;
            }
            // Every page but the last is pulled up by lineHeight; the last gets pageFields at its
            // end instead, twice when image-only.
            info.height -= reader.settings.lineHeight;
        } else {
            if (info.imageOnly) {
                info.height += reader.settings.pageFields;
            }
            info.height += reader.settings.pageFields;
        }
    }

    synchronized void wake() {
        // Cuts short the wait in run, so a newly seeded list is extended at once.
        notify();
    }

    synchronized void scrollToOffset(int page, int offset) {
        PageInfo info = reader.book.readPage(page, 0);
        if (info == null) {
            return;
        }

        info.top = 0;
        layoutPage(info);
        Layout l = info.view.getLayout();
        // Shifts the page up by the top of the line holding offset, so that line starts at 0: a
        // line top of 240 gives top -240.
        int line = l.getLineForOffset(offset);

        info.top -= l.getLineTop(line);

        synchronized (reader.pageHistory) {
            // Replaces the whole list with this page; run rebuilds both sides from it.
            reader.pageHistory.clear();
            reader.pageHistory.addLast(info);
        }

        // Marks loading in progress; run clears it once a pass adds no page.
        reader.isLoading = true;

        wake();
    }

    synchronized boolean updatePosition(PageState state) {
        // Acts only when textWidth has changed. The new width and spec are stored even when no
        // book is open, and true means the list was reset to the page of state.
        if (width == reader.textWidth) {
            return false;
        }

        width = reader.textWidth;
        widthSpec = View.MeasureSpec.makeMeasureSpec(reader.textWidth, View.MeasureSpec.EXACTLY);

        if (reader.book == null) {
            return false;
        }

        PageInfo info = reader.book.readPage(state.pageIndex, 0);
        if (info == null) {
            return false;
        }

        info.top = 0;
        layoutPage(info);
        // fraction is the part of the page below position 0: with fraction 0.25 and height 800 the
        // page starts 600 above it.
        info.top -= (1f - state.fraction) * info.height;

        synchronized (reader.pageHistory) {
            reader.pageHistory.clear();
            reader.pageHistory.addLast(info);
        }

        reader.isLoading = true;
        wake();
        return true;
    }

    PageLoader restore() {
        PageState state;
        // Read-only access. readDisplayName(false) continues right after readState, so the two
        // calls must stay in this order.
        BookInfoFile infoFile = new BookInfoFile(reader.bookPath, "r");
        state = infoFile.readState();
        reader.bookTitle = infoFile.readDisplayName(false);
        infoFile.close();

        // An out-of-range pageIndex, such as the -1 from writePosition, is mapped from the stored
        // text position, and the view starts at the page top.
        if (state.pageIndex < 0 || state.pageIndex > reader.lastPageIndex) {
            state.pageIndex = reader.book.findPageForPosition(state.position);
            state.fraction = 1f;
        }

        // Returns null when the page cannot be read. Otherwise the page is appended without
        // clearing the list, and this is returned so the caller can keep using the same loader.
        PageInfo info = reader.book.readPage(state.pageIndex, 0);
        if (info == null)
            return null;

        layoutPage(info);
        info.top -= (1f - state.fraction) * info.height;

        synchronized (reader.pageHistory) {
            reader.pageHistory.addLast(info);
        }

        return this;
    }

    synchronized void stopLoading() {
        // Waits for the monitor, so it returns only while run is waiting or has ended; run then
        // exits at its next check.
        stopped = true;
    }

    @Override
    public synchronized void run() {
        setPriority(Thread.NORM_PRIORITY - 1);
        stopped = false;
        int r;
        while (true) {
            PageInfo last;
            PageInfo first;
            synchronized (reader.pageHistory) {
                // r stays 1 when a pass adds no page; only then does the loop go idle, trim and
                // wait.
                r = 1;
                first = null;
                last = null;
                try {
                    first = reader.pageHistory.getFirst();
                    last = reader.pageHistory.getLast();
                } catch (Throwable ignored) {
                }
            }

            // With an empty list the loop polls every 100 ms until a seeding method adds a page or
            // a stop is requested.
            if (last == null) {
                if (stopped)
                    break;
                try {
                    wait(100);
                } catch (InterruptedException ignored) {
                }
                if (stopped)
                    break;
                continue;
            }

            // Content loaded above the scroll position and below the visible frame. With
            // frameHeight 1000, scrollPosition 5000, first.top 0 and a last page spanning 4000 to
            // 7000, down is 5000 and up is 1000, so both ends load.
            long downPageVacant = reader.scrollPosition - first.top;
            long upPageVacant = (last.top + last.height) - reader.scrollPosition - reader.frameHeight;

            if (upPageVacant < 10 * reader.frameHeight) {
                // The next page starts where the last one ends.
                PageInfo newLast = reader.book.readPage(last.pageIndex + 1, last.top + last.height);
                if (newLast != null) {
                    synchronized (reader.pageHistory) {
                        layoutPage(newLast);
                        reader.pageHistory.addLast(newLast);
                    }

                    handler.sendEmptyMessage(0);
                    // If the frame is not yet filled below, the loop restarts at once to keep
                    // appending before loading upward; the vacancies are not recomputed until the
                    // next pass.
                    if (upPageVacant >= 0) {
                        r = 0;
                    } else {
                        continue;
                    }
                }
            }

            if (downPageVacant < 10 * reader.frameHeight) {
                // The previous page is read at the old first top and then moved up by its own
                // height, so it ends where the old first page began: a height of 780 at top 0
                // gives top -780.
                PageInfo newFirst = reader.book.readPage(first.pageIndex - 1, first.top);
                if (newFirst != null) {
                    synchronized (reader.pageHistory) {
                        layoutPage(newFirst);
                        newFirst.top -= newFirst.height;
                        reader.pageHistory.addFirst(newFirst);
                    }

                    handler.sendEmptyMessage(0);
                    r = 0;
                }
            }

            if (stopped)
                break;

            // A pass adds nothing when neither end was short or readPage returned null. Then
            // loading is marked done, the list is trimmed and the thread waits up to 1 s. After
            // any addition it loops again without waiting.
            if (r != 0) {
                reader.isLoading = false;

                while (true) {
                    // Drop only when more than 20 frameHeight are loaded and at least the loading
                    // threshold of 10 would remain, so a page isn't dropped and reloaded
                    // repeatedly. The last page is never dropped.
                    if (downPageVacant > 20 * reader.frameHeight && downPageVacant - first.height >= 10 * reader.frameHeight) {
                        synchronized (reader.pageHistory) {
                            if (reader.pageHistory.size() == 1)
                                break;
                            reader.pageHistory.removeFirst();
                            first = reader.pageHistory.getFirst();
                            downPageVacant = reader.scrollPosition - first.top;
                        }
                    } else
                        break;
                }

                while (true) {
                    // Trims the bottom end by the same rule as the top.
                    if (upPageVacant > 20 * reader.frameHeight && upPageVacant - last.height >= 10 * reader.frameHeight) {
                        synchronized (reader.pageHistory) {
                            if (reader.pageHistory.size() == 1)
                                break;
                            reader.pageHistory.removeLast();
                            last = reader.pageHistory.getLast();
                            upPageVacant = (last.top + last.height) - reader.scrollPosition - reader.frameHeight;
                        }
                    } else
                        break;
                }

                try {
                    wait(1000);
                } catch (InterruptedException ignored) {
                }
                if (stopped)
                    break;
            }
        }
    }
}
