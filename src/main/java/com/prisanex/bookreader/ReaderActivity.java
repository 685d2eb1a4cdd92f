/*
 * Hosts the reader. On creation it loads settings on a background thread, and initWindow then
 * routes the launch intent either to the book list or, for a file or content URI, to loadBook,
 * which resolves the URI and opens it on a worker thread. Screens are swapped as fragments through
 * settings.replaceFragment and popped on Back. loadPages replaces the open BookFile and clears the
 * page history before a PageLoader restores it. Storage permission is requested when needed, and
 * onRequestPermissionsResult resumes the pending load once permission is granted.
 */
package com.prisanex.bookreader;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.universalchardet.UniversalDetector;

public class ReaderActivity extends Activity {
	final ReaderSettings settings = new ReaderSettings();
	boolean caseSensitiveSearch;
	ReaderDialog currentDialog = null; 
	BookFile book; 
	/**
	 * Path or content URI waiting to be opened; handleIntent sets it and loadBook clears it.
	 */
	private String pendingUri = null;
	/**
	 * Book kept by checkStoragePermission so loading can resume after the grant.
	 */
	private BookInfo pendingBook = null;
	String bookPath = null;
	String bookTitle = null;
	int frameWidth;
	int frameHeight;	
	int actionBarHeight = 0;	
	long scrollPosition = 0;	
	int lastPageIndex;
	int bookSize;
	int foundOffset;
	boolean isLoading;
	boolean searchBackward;
	boolean hideBarPending;
	/**
	 * Path and result of the last checkWritable call; checking the same path again returns the
	 * cached result.
	 */
	private String permissionCheckPath = "";
	private boolean isWritable = false;
	final List textColorViews = new ArrayList();
	final List grayColorViews = new ArrayList();
	int searchStartX = -1;
	int searchProgressX = -1;
	boolean openedFromIntent = false;
	String initialPath = null;
	SearchView searchView = null;
	String searchQuery = null;
	List storageRoots = null;
	/**
	 * Pages shown so far; loadPages clears it while holding its lock.
	 */
	final LinkedList<PageInfo> pageHistory = new LinkedList<PageInfo>();	
	int textWidth;
	int foundPage;
	int textHeight;
	/**
	 * Entry-name charset detected for lastZipPath, reused when the same archive is opened again;
	 * null selects the default constructor.
	 */
	private String lastZipCharset = null;
	private String lastZipPath = "";
    
    /**
     * Opens a zip archive with a charset chosen for its entry names. Above API level 23, the names
     * are first read as ISO-8859-1, which maps each byte to one char, so getBytes in that charset
     * restores the raw bytes for the detector.
     */
    ZipFile openZip(String zipPath) throws IOException {
    	String charset = null;
    	if (zipPath.compareTo(lastZipPath) == 0)
    		charset = lastZipCharset;
    	else {
	    	if (Build.VERSION.SDK_INT > 23) {
	    		// detect the charset of the entry names
	    		final StringBuilder sb = new StringBuilder();
	    		final ZipFile zip1 = new ZipFile(zipPath, Charset.forName("ISO-8859-1"));
	    		final Enumeration<? extends ZipEntry> entries = zip1.entries();
	    		while (entries.hasMoreElements()) {
	    			ZipEntry entry = null;
	    			// An entry that throws ends the scan, and the names gathered so far still go
	    			// to the detector.
	    			try { entry = entries.nextElement(); } catch (Throwable t) {}
	    			if (entry == null)
	    				break;
	    			final String fname = entry.getName();
	    			sb.append(fname);
	    		}
	    		zip1.close();
	    		final String s = sb.toString();
	    		final String[] cs = new String[] { null };
	    		final byte[] b = s.getBytes(Charset.forName("ISO-8859-1"));
	    		// The callback stores the detected charset name in cs[0], which stays null when
	    		// nothing is detected.
	    		final UniversalDetector detector = new UniversalDetector(new MetaCharsetCallback(cs));
	    		detector.handleData(b, 0, b.length);
	    		detector.dataEnd();
	    		charset = cs[0];
	    		lastZipPath = zipPath;
	    		lastZipCharset = charset;
	    	}
    	}
    	// Falls back to the default ZipFile constructor on API level 23 and below, or when no
    	// charset was found.
    	return (Build.VERSION.SDK_INT <= 23 || charset == null) ? new ZipFile(zipPath) : new ZipFile(zipPath, Charset.forName(charset));
    }
    
    /**
     * With a pending URI, opens it on a worker thread. Otherwise, a null bi.path loads the start
     * directory in the background; any other path shows a book search fragment while the last path
     * is saved in the background.
     */
    void loadBook(final BookInfo bi) {
    	openedFromIntent = false;
    	if (pendingUri != null) {
    		String path = pendingUri;
    		// A content URI is first mapped to a file path through the media DATA column, which is
    		// used only if that file exists.
    		if (path.startsWith("content://")) {
    			final ContentResolver resolver = getContentResolver();
    			final String[] projection = { MediaStore.MediaColumns.DATA };
    			Cursor cursor = null;
    			try { cursor = resolver.query(Uri.parse(path), projection, null, null, null); } catch (Throwable t) {}
    			if (cursor != null) {
    				try {
	    				if (cursor.moveToFirst()) {
	    					final String s = cursor.getString(0);
	    					if (new File(s).exists())
	    						path = s;
	    				}
    				} catch (Throwable t) {}
    				cursor.close();
    			}
    			// If the URI is still unresolved, its display name is appended after a slash; the
    			// name is "content" when it cannot be read.
    			if (path.startsWith("content://")) {
    				String fname = "content";
    				final String[] projection2 = { OpenableColumns.DISPLAY_NAME };
    	    		cursor = null;
    				try { cursor = resolver.query(Uri.parse(path), projection2, null, null, null); } catch (Throwable t) {}
    				if (cursor != null) {
    					try {
    	    				if (cursor.moveToFirst())
    	    					fname = cursor.getString(0);
    					} catch (Throwable t) {}
    					cursor.close();
    				}
    				path += '/';
    				path += fname;
    			}
    		}
    		// Cleared before the thread starts, so a later call takes the other branch instead of
    		// opening the same URI again.
    		pendingUri = null;
    		(new Thread(new FileOpenRunnable(this, path, false, this))).start();
    	} else {
    		if (bi.path == null)
    			(new Thread(new StartDirLoader(this))).start();    		
    		else {
    			final BookSearchFragment bookSearchFragment = new BookSearchFragment();
    			settings.replaceFragment(bookSearchFragment, bi.path, true);
    			(new Thread(new SaveLastPathTask(this, bi))).start();
    		}
    	}
    }		
    
	/**
	 * Sets the title, then makes the TextView showing it, found in the decor view by its text,
	 * truncate overflow at the start or at the end.
	 */
	void setTitleWithEllipsis(final String s, final boolean start) {
		final Window win = getWindow();
		final View decorView = win.getDecorView();
		setTitle(s);
		final TextView t = ReaderUtils.findTextView(decorView, s, true);
		if (t == null)
			return;
		t.setEllipsize(start ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent, true);		
	}		
	
	/**
	 * Applies the retain and menu flags to f and turns full screen on only in landscape outside
	 * multi-window mode. Every child of the content view is padded by the action bar height
	 * because the bar overlays the content.
	 */
	void configureWindow(final Fragment f, final boolean hasOptionsMenu) {
		if (f != null) {
			f.setRetainInstance(true);
			f.setHasOptionsMenu(hasOptionsMenu);
		}
		final Window win = getWindow();
		WindowManager.LayoutParams attrs = win.getAttributes();
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (Build.VERSION.SDK_INT > 23 && isInMultiWindowMode()) {
			// should not occupy full physical screen
			isLandscape = false;
		}
		if (isLandscape) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}				
		win.setAttributes(attrs);
		{
			final ActionBar actionBar = getActionBar();
			if (actionBar == null)
				return;
			final ViewGroup contentView = (ViewGroup)(findViewById(R.id.aa));
			final int n = contentView.getChildCount();
			if (n == 0)
				return;
			int h = 0;
			final TypedValue tv = new TypedValue();
		    // The theme's action bar size is preferred and the bar's current height is the
		    // fallback; if neither gives a height, the bar is hidden instead of padding the
		    // content.
		    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		        h = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		    if (h == 0)
		    	h = actionBar.getHeight();
		    if (h <= 0)
		    	actionBar.hide();
		    else {
		    	actionBarHeight = h;
		    	for (int i = 0; i < n; i++)
		    		contentView.getChildAt(i).setPadding(0, h, 0, 0);
		    }
		}
	}
	
	/**
	 * Sets the window background from the night-mode colours and listens for layout changes. The
	 * launch intent is handled only on a fresh start, not when the activity is recreated from
	 * saved state.
	 */
	static void initWindow(final ReaderActivity activity, final Bundle savedInstanceState) {
		final Window win = activity.getWindow();
		win.setBackgroundDrawable(new ColorDrawable(activity.settings.colors[activity.settings.nightMode][3]));
		win.getDecorView().addOnLayoutChangeListener(new LayoutChangeListener(activity));
		if (Build.VERSION.SDK_INT < 21) {
			// paint the area behind the old action bar black
			try {
				final View actionBarView = activity.findActionBarView((ViewGroup)activity.getWindow().getDecorView());
				if (actionBarView != null) {
					final View parent = (View)actionBarView.getParent();
					if (parent != null)
						parent.setBackgroundColor(0xFF000000);
				}
			} catch (Throwable t) {}
		}
		if (savedInstanceState == null)
			activity.handleIntent(activity.getIntent(), false);
	}
	
	// returns the unpacked book directory made from the given source, or null
	static String findCachedBook(final ReaderActivity activity, final String sourcePath) {
		File booksDir = null;
		try {
			booksDir = new File(activity.getApplicationInfo().dataDir + "/books");
		} catch (Throwable t) {}
		try {
			if (booksDir != null && !booksDir.exists())
				booksDir = null;
		} catch (Throwable t) {}
		final File[] dirs = booksDir != null ? booksDir.listFiles() : new File[0];
		if (dirs != null) {
			for (File dir : dirs) {
				if (!dir.isDirectory())
					continue;
				final String path = dir.getAbsolutePath();
				// Directories ending in /tmp are skipped; each other directory matches when the
				// source path stored in its info file equals sourcePath, ignoring case.
				if (path.endsWith("/tmp"))
					continue;
				final BookInfoFile info = new BookInfoFile(path, "r");
				final String source = info.readSourcePath();
				info.close();
				if (source.compareToIgnoreCase(sourcePath) == 0)
					return path;
			}
		}
		return null;
	}
	
	/**
	 * Depth-first search of the view tree for a view whose class simple name is ActionBarView.
	 */
	private View findActionBarView(final ViewGroup v) {
		final String cl = v.getClass().getSimpleName();
		if (cl.contentEquals("ActionBarView"))
			return v;
		final int n = v.getChildCount();
		for (int i = 0; i < n; i++) {
			final View v2 = v.getChildAt(i);
			if (!(v2 instanceof ViewGroup))
				continue;
			final View v3 = findActionBarView((ViewGroup)v2);
			if (v3 != null)
				return v3;
		}
		return null;
	}
	
	private void handleIntent(final Intent intent, final boolean removeFragments) {
		// Pops every fragment, shows the action bar and dismisses any dialog before the intent is
		// read.
		if (removeFragments) {
			while (settings.popFragment())
				;
			final ActionBar actionBar = getActionBar();
			if (actionBar != null)
				actionBar.show();
			if (currentDialog != null)
				currentDialog.dismiss();
		}
		try {
			final Uri data = intent.getData();
			// Intents relaunched from the recent-tasks list are ignored. Content URIs keep their
			// full text, while other schemes keep only the path.
			if (data != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				pendingUri = "content".equals(data.getScheme()) ? data.toString() : data.getPath();
			}
		} catch (Exception e) {}
		boolean proceed = true;
		// Above API level 22 the permission may need a runtime request; in that case loading
		// continues in onRequestPermissionsResult.
		if (pendingUri != null && (Build.VERSION.SDK_INT > 22))
			proceed = checkStoragePermission(null);
		if (proceed) {
			if (pendingUri == null)
				settings.replaceFragment(new BookListFragment(), null, false);
			else
				loadBook(null);
		}		
	}
	
	/**
	 * Pushes one file browser fragment per directory prefix of path found from fromIndex on, so
	 * Back walks up the tree; "/a/b" from 0 yields "/", "/a" and "/a/b".
	 */
	void navigateDirs(final String path, final int fromIndex) {
		final int pos = path.indexOf('/', fromIndex);
		if (pos != -1) {
			String dir = path.substring(0, pos);
			if (dir.length() == 0)
				dir = "/";
			settings.replaceFragment(new FileBrowserFragment(), dir, true);
			navigateDirs(path, pos + 1);
		} else {
			settings.replaceFragment(new FileBrowserFragment(), path, true);
		}
	}	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		// The overlay feature has to be requested before setContentView adds content;
		// configureWindow then pads the children by the bar height.
		win.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.aa);
		// Settings are read off the UI thread, and the runnable receives the saved state.
		new Thread(new LoadSettingsRunnable(this, this, savedInstanceState)).start();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.aa, menu);	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.ac) { 
			final SettingsFragment settingsFragment = new SettingsFragment();
			settings.replaceFragment(settingsFragment, null, true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		// Request code 0 is the one checkStoragePermission uses; a denial or an empty result loads
		// nothing.
		switch (requestCode) {
		case 0 :
			if (grantResults.length < 1)
				break;
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
				break;
			if (pendingBook == null && pendingUri == null)
				return;
			loadBook(pendingBook);
			break;
		}
	}
	
	/**
	 * Resets the title and page history, closes any open book and opens bookPath. Returns null
	 * when the book has no pages, otherwise the result of restore on a new PageLoader.
	 */
	PageLoader loadPages(final Handler handler) {
		bookTitle = null;
		synchronized (pageHistory) {
			pageHistory.clear();
		}
		if (book != null)
			book.close();
		book = new BookFile(this, bookPath);
		lastPageIndex = book.getPageCount() - 1;
		if (lastPageIndex == -1)
			return null;
		bookSize = book.getFileLength();
		return (new PageLoader(this, handler)).restore();
	}
	
	/**
	 * Returns true if write permission is already held. Otherwise it starts an asynchronous
	 * request and returns false, keeping bi for onRequestPermissionsResult.
	 */
	boolean checkStoragePermission(BookInfo bi) {
		pendingBook = bi;
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
			return false;
		}
		return true;
	}
	
	/**
	 * Tests write access in turn: open a non-directory for append, reset its modified time to its
	 * own value, then rename it to path + "_" and back. The first success ends the tests.
	 */
	boolean checkWritable(String path) {
		if (path.compareTo(permissionCheckPath) == 0)
			return isWritable;
		permissionCheckPath = path;
		if (Build.VERSION.SDK_INT > 22 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			isWritable = false;
			return false;
		}
		isWritable = false;
		final File file = new File(permissionCheckPath);
		if (!file.isDirectory()) {
			try {
				final FileWriter w = new FileWriter(permissionCheckPath, true);
				isWritable = true;
				w.close();
			} catch (Throwable t) {}
		}
		if (!isWritable)
			isWritable = file.setLastModified(file.lastModified());
		if (!isWritable) {
			final File temp = new File(permissionCheckPath + "_");
			isWritable = file.renameTo(temp);
			temp.renameTo(file);
		}
		return isWritable;
	}	

	@Override
	public void onBackPressed() {
		// A screen that consumes Back keeps the activity open.
		if (settings.currentFragment instanceof ReaderScreen && (((ReaderScreen)settings.currentFragment).onBackPressed()))
			return;
		// Back first pops a fragment; only when none is left is the book closed and the activity
		// finished.
		if (settings.popFragment())
			return;
		if (book != null)
			book.close();
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Orientation or multi-window changes re-run the full-screen and padding logic without
		// touching the fragments.
		configureWindow(null, false);
	}	
}
