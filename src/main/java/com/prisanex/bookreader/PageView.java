package com.prisanex.bookreader;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

/**
 * Scrolls the laid-out pages in reader.pageHistory. A page's top is in scroll coordinates. It is
 * shown when its bottom is below 0 and its top is not below textHeight.
 */
class PageView extends View
{
	ReaderActivity reader;
	private VelocityTracker velocityTracker = null;
	Scroller scroller;
	long scrollOffset = 0;
	private long pressY = -1;
	private long downTime;
	boolean flinging = false;

	private Rect progressRect;
	private Rect restRect;
	private Rect clipRect;
	private int progressX = -1;
	int cachedWidth = -1;
	int cachedHeight = -1;
	private Paint progressPaint;
	private Paint restPaint;
	PageLoader renderer = null;
	private long touchY;
	final Handler handler = new Handler(new ReaderViewCallback(this));

	public PageView(Context context)
	{
		super(context);
		// With any other context, reader stays null and the reader-guarded methods do nothing.
		if (!(context instanceof ReaderActivity))
		return;
		this.reader = (ReaderActivity) context;
		scroller = new Scroller(reader);
		progressPaint = new Paint();
		progressPaint.setColor(reader.settings.colors[reader.settings.nightMode][2]);
		restPaint = new Paint();
		restPaint.setColor(Color.BLACK);
		progressRect = new Rect();
		restRect = new Rect();
		clipRect = new Rect();
		updateLayout();
		new Thread(new ViewStarter(this)).start();
		handler.sendEmptyMessage(0);
	}

	void clearPages()
	{
		if (renderer != null)
		renderer.stopLoading();
		renderer = null;
		if (reader == null)
		return;
		// pageHistory is locked on every access. The renderer is stopped before the list is
		// emptied.
		synchronized (reader.pageHistory)
		{
			reader.pageHistory.clear();
		}
	}

	private void drawProgress(Canvas canvas)
	{
		// While searchProgressX is set, the bar stays at searchStartX. It is capped at
		// searchProgressX when searchBackward and kept at least at it otherwise.
		int offsetX = progressX;
		if (reader.searchProgressX != -1 && reader.searchBackward)
		{
			offsetX = reader.searchStartX;
			if (offsetX >= reader.searchProgressX) offsetX = reader.searchProgressX;
		}
		else if (reader.searchProgressX != -1 && !reader.searchBackward)
		{
			offsetX = reader.searchStartX;
			if (offsetX <= reader.searchProgressX) offsetX = reader.searchProgressX;
		}
		progressRect.right = offsetX;
		restRect.left = offsetX;
		canvas.drawRect(progressRect, progressPaint);
		canvas.drawRect(restRect, restPaint);
	}

	/**
	 * Takes the first page whose bottom is below the action bar and returns the position one
	 * character before the line at the bar's edge.
	 */
	private PageState computeTopPosition()
	{
		PageInfo topPage = null;
		int topOffset = reader.actionBarHeight;
		synchronized (reader.pageHistory)
		{
			for (int i = 0, count = reader.pageHistory.size(); i < count; i++)
			{
				topPage = reader.pageHistory.get(i);
				long timeShift = topPage.top - scrollOffset;
				if (topPage.height + timeShift > reader.actionBarHeight)
				{
					topOffset -= timeShift;
					break;
				}
			}
		}
		if (topPage == null)
		return null;
		Layout layout = topPage.view.getLayout();
		int lineNumber = layout.getLineForVertical(topOffset);
		PageState topState = new PageState();
		topState.pageIndex = topPage.pageIndex;
		topState.position = layout.getLineStart(lineNumber) - 1;
		// A line start of 0 gives -1, so the state moves to the previous pageIndex. On page 0 the
		// result is null.
		if (topState.position < 0)
		topState.pageIndex--;
		if (topState.pageIndex < 0)
		return null;
		// searchBackward true makes drawProgress cap the bar at searchProgressX.
		reader.searchStartX = progressX;
		reader.searchBackward = true;
		return topState;
	}

	/**
	 * true looks at the top edge, false at the bottom edge. The result is null when the first (or
	 * last) page already ends inside the view.
	 */
	PageState findScrollPosition(boolean scrolling)
	{
		if (scrolling)
		{
			PageInfo first;
			synchronized (reader.pageHistory)
			{
				first = reader.pageHistory.getFirst();
			}
			if (first.top - scrollOffset >= 0)
			return null;
			return computeTopPosition();
		}
		else
		{
			PageInfo last;
			synchronized (reader.pageHistory)
			{
				last = reader.pageHistory.getLast();
			}
			if (last.top + last.height - scrollOffset <= reader.textHeight)
			return null;
			// find page
			PageInfo bottomPage = null;
			PageState state = null;
			int bottomOffset = -1;
			synchronized (reader.pageHistory)
			{
				for (int i = 0, count = reader.pageHistory.size(); i < count; i++)
				{
					PageInfo info = reader.pageHistory.get(i);
					long timeShift = info.top - scrollOffset;
					if (info.height + timeShift > 0)
					{
						if (timeShift > reader.textHeight)
						break;
						bottomPage = info;
						bottomOffset = (int) (reader.textHeight - timeShift);
					}
				}
			}
			if (bottomPage == null)
			return null;
			Layout layout = bottomPage.view.getLayout();
			int lineNumber = layout.getLineForVertical(bottomOffset);
			int start = layout.getLineStart(lineNumber);
			state = new PageState();
			state.pageIndex = bottomPage.pageIndex;
			state.position = start;
			state.fraction = -1;
			// found page
			if (bottomPage.imageOnly)
			{
				state.pageIndex++;
				state.position = 0;
				if (state.pageIndex > reader.lastPageIndex)
				return null;
			}
			reader.searchStartX = progressX;
			reader.searchBackward = false;
			return state;
		}
	}

	void setSearchProgress(int offset)
	{
		// Repeating the same value posts nothing.
		if (reader.searchProgressX == offset)
		return;
		reader.searchProgressX = offset;
		handler.sendEmptyMessage(1);
	}

	/**
	 * fraction is the share of the first visible page still on screen: height 800 with 200 above
	 * the top gives 0.75. position is per mille of the book, taken at the bottom edge.
	 */
	PageState computeCurrentPosition()
	{
		// return null if no activity is attached
		if (reader == null)
		return null;
		long timeOffset = scrollOffset;
		if (flinging)
		timeOffset += scroller.getCurrY();
		// find visible pages
		PageInfo endPage = null;
		int startOffset = -1;
		float startScale = 0;
		int pageY = 0;
		synchronized (reader.pageHistory)
		{
			for (int i = 0, count = reader.pageHistory.size(); i < count; i++)
			{
				PageInfo info = reader.pageHistory.get(i);
				long pageTimeOffset = info.top - timeOffset;
				if (info.height + pageTimeOffset > 0)
				{
					if (pageTimeOffset > reader.textHeight)
					break;
					if (endPage == null)
					{
						startOffset = info.pageIndex;
						float fraction = info.height;
						if (pageTimeOffset < 0)
						fraction += pageTimeOffset;
						startScale = (float) fraction / info.height;
					}
					pageY = (int) (reader.textHeight - pageTimeOffset);
					endPage = info;
				}
			}
		}
		// return null if a scroll position cannot be computed
		if (startOffset == -1)
		return null;
		PageState state = new PageState();
		state.fraction = startScale;
		state.pageIndex = startOffset;
		state.position = 0;
		// compute position in document (per mille), taken at the bottom of the last visible page
		if (reader.bookSize > 0)
		{
			long startPointer;
			int pageStart = endPage.offset;
			int pageLength = endPage.length;
			// pageY 400 of height 800, length 1200, offset 5000 gives 5600. With bookSize 10000
			// that is 560.
			startPointer = (endPage.height > 0 ? pageY * pageLength / endPage.height : pageLength) + pageStart;
			state.position = (int) (startPointer * 1000 / reader.bookSize);
			if (state.position > 1000) state.position = 1000;
		}
		return state;
	}

	void scheduleActionBarHide()
	{
		if (reader == null)
		return;
		ActionBar actionBar = reader.getActionBar();
		if (actionBar == null)
		return;
		if (!actionBar.isShowing())
		return;
		// Don't hide ActionBar for open search field
		if (reader.searchView != null && !reader.searchView.isIconified()) return;
		Handler handler = new Handler();
		ActionBarHider runnable = new ActionBarHider(this, actionBar);
		// The bar is hidden only if ActionBarHider's conditions still hold 750 ms later.
		handler.postDelayed(runnable, 750);
	}

	void resetScroll()
	{
		// The fling is dropped first so its distance is not added. The first page then starts just
		// below the action bar.
		scroller.forceFinished(true);
		flinging = false;
		scrollOffset = -reader.actionBarHeight;
		renderer.scrollToOffset(reader.foundPage, reader.foundOffset);
		handler.sendEmptyMessage(0);
	}

	void updateLayout()
	{
		if (reader == null)
		return;
		// Rects are rebuilt only when frameWidth or frameHeight changed. A PageUpdater thread then
		// gets the current position.
		if (cachedWidth == reader.frameWidth && cachedHeight == reader.frameHeight)
		return;
		cachedWidth = reader.frameWidth;
		cachedHeight = reader.frameHeight;
		progressRect.left = 0;
		restRect.right = reader.frameWidth;
		progressRect.top = restRect.top = reader.textHeight;
		progressRect.bottom = restRect.bottom = reader.frameHeight;
		if (renderer == null)
		return;
		PageState state = computeCurrentPosition(); // new viewport
		new Thread(new PageUpdater(this, state)).start();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (reader == null)
		return;
		canvas.getClipBounds(clipRect);
		// A clip starting at textHeight covers only the progress strip, so only the strip
		// is redrawn.
		if (clipRect.top == reader.textHeight)
		{
			drawProgress(canvas);
			return;
		}
		long timeOffset = scrollOffset;
		if (flinging)
		timeOffset += scroller.getCurrY();
		int pageY = 0;
		canvas.translate(reader.settings.pageFields, 0);
		PageInfo endPage = null;
		synchronized (reader.pageHistory)
		{
			int pageCount = reader.pageHistory.size();
			if (pageCount == 0) return;
			PageInfo lastPage = reader.pageHistory.get(pageCount - 1);
			// Pins the book's end to the view bottom and stops a fling. The first-page check runs
			// after it, so a book shorter than the view stays pinned to the top.
			if (lastPage.pageIndex == reader.lastPageIndex)
			{
				long visibleBottom = lastPage.top + lastPage.height - timeOffset;
				if (visibleBottom < (reader.textHeight))
				{
					timeOffset = lastPage.top + lastPage.height - reader.textHeight;
					scrollOffset = timeOffset;
					scroller.forceFinished(true);
					flinging = false;
				}
			}
			PageInfo firstPage = reader.pageHistory.get(0);
			if (firstPage.pageIndex == 0)
			{
				long visibleTop = firstPage.top - timeOffset;
				if (visibleTop > 0)
				{
					timeOffset = firstPage.top;
					scrollOffset = timeOffset;
					scroller.forceFinished(true);
					flinging = false;
				}
			}
			for (int i = 0; i < pageCount; i++)
			{
				PageInfo info = reader.pageHistory.get(i);
				long pageTimeOffset = info.top - timeOffset;
				if (info.height + pageTimeOffset > 0)
				{
					if (pageTimeOffset > reader.textHeight)
					break;
					// Image-only pages are drawn pageFields lower.
					if (info.imageOnly) pageTimeOffset += reader.settings.pageFields;
					canvas.translate(0, pageTimeOffset);
					info.view.draw(canvas);
					canvas.translate(0, -pageTimeOffset);
					pageY = (int) (reader.textHeight - info.top + timeOffset);
					endPage = info;
				}
			}
		}
		if (reader.bookSize > 0 && endPage != null)
		{
			long pointer;
			// Progress is taken at the bottom edge, and a page with height 0 counts as fully
			// read. Pointer 500 of bookSize 1000 with frameWidth 720 gives progressX 360.
			pointer = (endPage.height > 0 ? endPage.length * pageY / endPage.height : endPage.length)
				+ endPage.offset;
			progressX = (int) (pointer * reader.frameWidth / reader.bookSize);
			// Undoes the pageFields shift before the strip is drawn.
			canvas.translate(-reader.settings.pageFields, 0);
			drawProgress(canvas);
		}
		// The renderer is woken only when the offset changed.
		if (reader.scrollPosition != timeOffset)
		{
			reader.scrollPosition = timeOffset;
			renderer.wake();
		}
		// Each fling frame posts the next redraw.
		if (flinging)
		handler.sendEmptyMessage(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				touchY = (int) event.getY();
				scroller.forceFinished(true);
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				if (flinging)
				{
					// Touching during a fling keeps the distance already flung and never counts as
					// a tap.
					scrollOffset += scroller.getCurrY();
					pressY = -1;
					flinging = false;
				}
				else
				{
					// A possible tap. It is cancelled once it lasts over 200 ms or moves more than
					// a third of fontSize.
					pressY = touchY;
					downTime = System.currentTimeMillis();
					reader.hideBarPending = true;
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				pressY = -1;
				velocityTracker.recycle();
				velocityTracker = null;
				return true;
			case MotionEvent.ACTION_MOVE:
				velocityTracker.addMovement(event);
				int y = (int) event.getY();
				// Moving the finger down lowers scrollOffset and shows earlier text.
				scrollOffset -= y - touchY;
				touchY = y;
				if (pressY != -1)
				{
					long deltaTime = System.currentTimeMillis() - downTime;
					long deltaY = (touchY - pressY);
					if (deltaY < 0)
					deltaY = -deltaY;
					if (deltaTime > 200 || deltaY * 3 > reader.settings.fontSize)
					pressY = -1;
				}
				handler.sendEmptyMessage(0);
				break;
			case MotionEvent.ACTION_UP:
				if (pressY != -1)
				{
					velocityTracker.recycle();
					velocityTracker = null;
					touchY = (int) event.getY();
					long deltaTime = System.currentTimeMillis() - downTime;
					long deltaY = touchY - pressY;
					pressY = -1;
					if (deltaY < 0) deltaY = -deltaY;
					if (deltaTime > 200 || deltaY * 3 > reader.settings.fontSize)
					return true;
					// A tap in the bottom third scrolls forward a screen less one fontSize, and
					// one in the top third scrolls back. The middle toggles the bar.
					// textHeight 900 gives thirds of 300.
					int page = reader.textHeight;
					page /= 3;
					if (touchY + page > reader.textHeight)
					scrollOffset += (reader.textHeight - reader.settings.fontSize);
					else if (touchY - page < 0)
					scrollOffset -= (reader.textHeight - reader.settings.fontSize);
					else
					{
						reader.hideBarPending = false;
						performClick();
						return true;
					}
					handler.sendEmptyMessage(0);
				}
				else
				{
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(1000);
					float velocity = velocityTracker.getYVelocity();
					velocityTracker.recycle();
					velocityTracker = null;
					// Releases slower than 1000 px/s just stop. The fling starts at 0, so getCurrY
					// is added to scrollOffset, within ten times frameHeight either way. Velocity
					// is negated to match the drag direction.
					if (velocity < -1000 || velocity > 1000)
					{
						flinging = true;
						int margin = reader.frameHeight * 10;
						scroller.fling(0, 0, 0, (int) -velocity, 0, 0, -margin, margin);
						scroller.computeScrollOffset();
						handler.sendEmptyMessage(0);
					}
				}
				break;
			default:
				return true;
		}
		// DOWN, CANCEL, other actions, a middle tap and a discarded tap return before this.
		scheduleActionBarHide();
		return true;
	}

	@Override
	public boolean performClick()
	{
		super.performClick();
		ActionBar bar = reader.getActionBar();
		if (bar != null)
		if (bar.isShowing())
		{
			// Don't hide ActionBar for open search field
			if (reader.searchView != null && !reader.searchView.isIconified()) return true;
			bar.hide();
		}
		else
		{
			bar.show();
		}
		return true;
	}
}
