/*
 * Prepares a book for opening off the UI thread. It detects the format of the file named by the
 * fragment's tag, picks a book directory and creates the parser for that format. It starts an
 * IndexSaveThread unless errorMessage is set, then posts UpdateViewsTask to the UI thread.
 */
package com.prisanex.bookreader;

class BookOpenTask implements Runnable
{
	final LoadingFragment fragment;
	final LoadingFragment target;

	BookOpenTask(LoadingFragment splashFragment, LoadingFragment host)
	{
		this.fragment = splashFragment;
		this.target = host;
	}

	@Override
	public void run()
	{
		fragment.filePath = fragment.getTag();
		fragment.tempPath = fragment.getActivity().getApplicationInfo().dataDir + "/books/";
		FormatDetector.detectFormat(fragment.activity, fragment.fileInfo, fragment.filePath, false);
		// initialPath is used once and then cleared, so a later open gets a fresh directory.
		if (fragment.activity.initialPath != null)
		{
			fragment.bookPath = fragment.activity.initialPath;
			fragment.activity.initialPath = null;
		}
		else
		{
			// The directory is dataDir/books/ plus the path's hash read as unsigned, counted up
			// while that directory exists. Hash 42 with 42 taken gives 43.
			fragment.bookPath = fragment.tempPath;
			long base = fragment.filePath.hashCode() & 0xffffffffL;
			while (ReaderUtils.isExistingDirectory(fragment.bookPath + base)) base++;
			fragment.bookPath += base;
		}
		fragment.tempPath += "tmp";
		// choose the parser by the detected book format
		switch (fragment.fileInfo.format.ordinal())
		{
			case 0:
				fragment.indexer = new Fb2Parser(target);
				break;
			case 1:
				fragment.indexer = new HtmlTextParser(target);
				break;
			case 2:
				fragment.indexer = new MhtmlLoader(target);
				break;
			case 3:
				fragment.indexer = new EpubImporter(target);
				break;
			default:
				fragment.indexer = new PlainTextLoader(target);
		}
		// The title is the text after the last slash, or the whole path if it has none.
		fragment.title = fragment.filePath.substring(fragment.filePath.lastIndexOf('/') + 1);
		fragment.finished = false;
		if (fragment.errorMessage == null)
		{
			fragment.loader = new IndexSaveThread(target);
			fragment.loader.start();
		}
		fragment.activity.runOnUiThread(new UpdateViewsTask(this));
	}
}
