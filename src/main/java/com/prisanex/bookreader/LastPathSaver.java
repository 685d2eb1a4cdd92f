/*
 * Runs off the UI thread and records the folder of the opened book as lastPath, then persists it
 * under "last_path" in the private "profile" preferences.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.content.SharedPreferences;

class LastPathSaver implements Runnable
{
	final ReadClickListener owner;

	LastPathSaver(ReadClickListener inner)
	{
		owner = inner;
	}

	@Override
	public void run()
	{
		String path = owner.fragment.filePath;
		// Text from the first "///" on is dropped. The folder is everything before the last slash
		// and is kept only if it exists. Write failures are ignored.
		if (path.contains("///")) path = path.split("///")[0];
		// Save last path
		int pos = path.lastIndexOf('/');
		if (pos != -1) path = path.substring(0, pos);
		if (ReaderUtils.isExistingDirectory(path))
		{
			ReaderActivity reader = owner.fragment.activity;
			reader.settings.lastPath = path;
			try
			{
				SharedPreferences preferences = reader.getSharedPreferences("profile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("last_path", owner.fragment.activity.settings.lastPath);
				editor.apply();
			}
			catch (Exception e)
			{ //ignore
			}
		}
	}
}
