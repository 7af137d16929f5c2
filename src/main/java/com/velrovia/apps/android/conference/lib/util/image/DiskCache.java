/*
 * Stores downloaded bitmaps as PNG files in the app's cache directory and reads them back by URL.
 * A URL maps to its last path segment joined to its query with "_", so versions of one image
 * differ only in the query part. Before saving, files for the same name with another query are
 * deleted. Lookups scan the cache directory for that file name and decode the file either through
 * BitmapDecoder or plainly.
 */
package com.velrovia.apps.android.conference.lib.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public final class DiskCache
{
	private static final String TAG = "DiskCache";

	public static void saveBitmap(Context context, String url, Bitmap bmp)
	{
		if (bmp != null)
		{
			File cacheDir = cacheDirectory(context);
			deleteStaleFiles(cacheDir, url);
			File file = fileFor(cacheDir, url);
			// An existing file for the same name and query is kept, so saving the same URL twice
			// writes only once.
			if (!file.exists())
			{
				writeBitmap(bmp, file);
			}
		}
	}

	private static void writeBitmap(Bitmap bmp, File file)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (FileNotFoundException e)
		{
			AppLogger.logCaughtException(TAG, e);
		}
		catch (IOException e)
		{
			AppLogger.logCaughtException(TAG, e);
		}
	}

	/**
	 * Decodes with default options; an OutOfMemoryError is logged and null is returned, which
	 * callers treat like a cache miss.
	 */
	private static Bitmap decodeCachedFile(String path)
	{
		try
		{
			return BitmapFactory.decodeFile(path);
		}
		catch (OutOfMemoryError e)
		{
			AppLogger.logOutOfMemory(TAG, e, Thread.currentThread().getStackTrace()[2]);
		}
		return null;
	}

	public static Bitmap loadBitmap(Context context, String url, boolean resize)
	{
		File cacheDir = context.getCacheDir();
		File file = FileFinder.findFile(new File(cacheDir.getPath()), fileNameFor(url));
		if (file != null)
		{
			return resize ? BitmapDecoder.decodeFile(file.getPath()) : decodeCachedFile(file.getPath());
		}
		return null;
	}

	@SuppressWarnings("ConstantConditions")
	private static String fileNameFor(String url)
	{
		URI uri = URI.create(url);
		return new File(uri.getPath() + "_" + uri.getQuery()).getName();
	}

	private static File fileFor(File directory, String url)
	{
		return new File(directory, fileNameFor(url));
	}

	// Deletes stale cache content. Those files will be re-downloaded.
	private static void deleteStaleFiles(File directory, String url)
	{
		// Delete cached files of the same name but with another query to save cache space
		URI uri = URI.create(url);
		if (uri != null)
		{
			String path = uri.getPath();
			if (path != null)
			{
				if (path.contains("/"))
				{
					path = path.substring(path.lastIndexOf("/") + 1);
				}
				String query = uri.getQuery();
				File[] files = directory.listFiles();
				if (files != null && query != null)
				{
					for (File file : files)
					{
						// Files saved for this name ("<name>_<query>"). Saving "a.png" with query "v=3"
						// deletes "a.png_v=2". When the new url has no query, nothing is deleted.
						if (file != null && !file.isDirectory() && file.getName().startsWith(path + "_") && !file.getName().contains(query))
						{
							file.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * mkdir's result is ignored; if the directory cannot be created, writeBitmap's
	 * FileNotFoundException is only logged.
	 */
	private static File cacheDirectory(Context context)
	{
		File directory = new File(context.getCacheDir().getPath());
		if (!directory.exists())
		{
			//noinspection ResultOfMethodCallIgnored
			directory.mkdir();
		}
		return directory;
	}

	/**
	 * Returns the first direct entry of dir that is a file named name, or null.
	 */
	private static class FileFinder
	{
		static File findFile(File dir, String name)
		{
			File[] files = dir.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					if (file.isDirectory())
					{
						findFile(file, name);
					}
					else if (file.getName().equals(name))
					{
						return file;
					}
				}
			}
			return null;
		}
	}
}
