/*
 * Shows images in ImageViews from a memory LRU cache, the disk cache or the network, and decodes
 * drawable resources for placeholders and session icons. setImage stores the URL as the view's
 * tag. A DownloadThread then runs loadBitmap off the calling thread, and ResultHandler saves the
 * result to disk and applies it only if the view's tag still equals that URL, so a reused view
 * does not show an image meant for an earlier URL. The memory cache holds URL keys and resource
 * ids as strings, and disk and network results enter it once decoded.
 */
package com.velrovia.apps.android.conference.lib.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.LruCache;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.model.ScheduleItem;
import com.velrovia.apps.android.conference.lib.network.InternetHelper;
import com.velrovia.apps.android.conference.lib.util.DeviceInfo;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;

public final class DrawableManager {

	private static DrawableManager instance;
	private final LruCache<String, Bitmap> memoryCache;
	/**
	 * Tag for views that show only a default, so a pending download for an earlier URL no longer
	 * matches them.
	 */
	private String defaultTag = "no_tag";

	private DrawableManager() {
		memoryCache = createMemoryCache();
	}

	private static void log(String message) {
		AppLogger.logDebug("DrawableManager", message);
	}

	public static DrawableManager getInstance() {
		if (instance == null) {
			instance = new DrawableManager();
		}
		return instance;
	}
	
	private static LruCache<String, Bitmap> createMemoryCache() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemoryKb / 8;
		
		log("Total RAM: " + maxMemoryKb + "K");
		log("Creating a cached map of size: " + cacheSize);

		// Sizes are counted in KB: a 256 MB heap gives 262144 KB and a 32768 KB cache, and a 48x48
		// ARGB_8888 bitmap (9216 bytes) counts as 9. Integer division counts a bitmap under 1024
		// bytes as 0.
		return new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	private Bitmap loadResourceBitmap(Resources res, int id, boolean resize) {
		return loadResource(res, id, resize);
	}

	private static boolean isValidUrl(String url) {
		if (URLUtil.isValidUrl(url)) {
			return true;
		}

		log("Invalid URL: " + url);
		return false;
	}

	/**
	 * Applies only while the view's tag still equals this URL and the bitmap is non-null; the tag
	 * must be a String for the cast.
	 */
	protected static void applyBitmap(String url, ImageView imageView, Bitmap bmp) {
		if (((String) imageView.getTag()).equals(url) && bmp != null) {
			imageView.setImageBitmap(bmp);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	public void displaySpeakerImage(String url, ImageView imageView) {
		setImage(url, R.drawable.speaker_dummy, imageView, true);
	}

	public void displayImage(String url, ImageView imageView) {
		setImage(url, 0, imageView, false);
	}

	public void displayUrlImage(String url, ImageView imageView) {
		setImage(url, 0, imageView, false);
	}

	/**
	 * With defaultId 0, no default is loaded, so an invalid or null URL leaves the view with a
	 * null bitmap, as displayImage does with a bad URL.
	 */
	private void setImage(String url, int defaultId, ImageView imageView, boolean resize) {
		Bitmap defaultBitmap = null;

		if (defaultId > 0) {
			defaultBitmap = loadResource(imageView.getResources(), defaultId, resize);
		}

		if (url != null && isValidUrl(url)) {
			imageView.setTag(url);
			loadImage(url, imageView, defaultId, resize);
		} else {
			imageView.setTag(defaultTag);
			imageView.setImageBitmap(defaultBitmap);
		}
	}

	private void loadImage(String url, ImageView imageView, int defaultId, boolean resize) {
		// A memory hit is applied at once, with no thread started; otherwise the placeholder shows
		// until the download finishes.
		if (isCached(url)) {
			applyBitmap(url, imageView, getFromMemory(url));
			imageView.setVisibility(View.VISIBLE);
		} else {
			if (defaultId > 0) {
				imageView.setImageBitmap(loadResource(imageView.getResources(), defaultId, resize));
			}

			ResultHandler resultHandler = new ResultHandler(url, imageView);
			// ResultHandler is built here with no looper argument, so its messages run on this
			// calling thread's looper.
			new DownloadThread(imageView.getContext(), url, resize, resultHandler).start();
		}
	}

	 /**
	  * msg.obj is the loaded bitmap or null; saveBitmap skips null and applyBitmap skips null or
	  * stale results.
	  */
	 private static class ResultHandler extends Handler {

		 private final String url;
		 private final ImageView imageView;

		 public ResultHandler(String url, ImageView imageView) {
			 this.url = url;
			 this.imageView = imageView;
		 }

		 @Override
		 public void handleMessage(Message msg) {
			 Bitmap bitmap = (Bitmap) msg.obj;

			 DiskCache.saveBitmap(imageView.getContext(), url, bitmap);
			 applyBitmap(url, imageView, bitmap);
		 }
	 }
	
	/**
	 * Inner class, so run can call the outer loadBitmap and share its memory cache.
	 */
	private class DownloadThread extends Thread {
		private final Context context;
		private final String url;
		private final boolean resize;
		private final Handler handler;

		public DownloadThread(Context context, String url, boolean resize, Handler handler) {
			this.context = context;
			this.url = url;
			this.resize = resize;
			this.handler = handler;
		}

		@Override
		public void run() {
			Bitmap bmp = loadBitmap(context, this.url, this.resize);
			Message msg = handler.obtainMessage(1, bmp);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Tries URL-safe Base64 first; PNG data and data that is not Base64 throw and are decoded as
	 * raw image bytes. Out of memory gives null.
	 */
	private static Bitmap decodeBytes(byte[] data, boolean resize) {
		try {
			byte[] decoded;
			try {
				decoded = Base64.decode(data, Base64.URL_SAFE);
				if (data[0] == (byte) 0x89) {
					throw new IllegalArgumentException("PNG data is not Base64");
				}
			} catch (IllegalArgumentException e) {
				AppLogger.logDebug("DrawableManager", "Decoding failed: " + e.getMessage() + ". Trying without decoding.");
				decoded = data;
			}
			return resize ? BitmapDecoder.decodeByteArray(decoded) : BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
		} catch (OutOfMemoryError e) {
			AppLogger.logOutOfMemory("DrawableManager", e, Thread.currentThread().getStackTrace()[2]);
			return null;
		}
	}
	
	private Bitmap getFromMemory(String key) {
		return memoryCache.get(key);
	}
	
	private boolean isCached(String key) {
		return getFromMemory(key) != null;
	}

	/**
	 * The check and the put happen under the cache's lock, which clearCache shares; the first
	 * bitmap stored for a key stays, and later ones for that key are dropped.
	 */
	protected void addToCache(String key, Bitmap bmp) {
		synchronized (memoryCache) {
			if (!isCached(key)) {
				if (bmp != null) {
					memoryCache.put(key, bmp);
					log("added to cache map: " + key);
					log("mMemoryCache size: " + memoryCache.size());
					log("   Cache max size: " + memoryCache.maxSize());
				}
			}
		}
	}

	protected Bitmap decodeData(byte[] data, boolean resize) {
		Bitmap bmp = null;
		if (data != null) {
			bmp = decodeBytes(data, resize);
		}
		return bmp;
	}

	/**
	 * Tries memory, then disk, then the network, and adds a disk or network result to memory; null
	 * from every source gives null. This does network I/O and runs on the download thread.
	 */
	protected Bitmap loadBitmap(Context context, String url, boolean resize) {
		Bitmap bmp;

		if (isCached(url)) {
			return getFromMemory(url);
		}

		bmp = DiskCache.loadBitmap(context, url, resize);
		if (bmp != null) {
			addToCache(url, bmp);
		} else {
			byte[] data = InternetHelper.getImage(context, url);
			bmp = decodeData(data, resize);
			if (bmp != null) {
				addToCache(url, bmp);
			}
		}

		return bmp;
	}

	protected Bitmap loadResource(Resources res, int id, boolean resize) {
		// Resource bitmaps share the memory cache under the id's decimal string, apart from URL
		// keys. The first decode of an id is reused whatever resize value later callers pass.
		String idString = String.valueOf(id);
		Bitmap bmp;
		if (isCached(idString)) {
			return getFromMemory(idString);
		}

		try {
			if (resize) {
				bmp = BitmapDecoder.decodeResource(res, id, DeviceInfo.getMaxImageSize(MyApp.getInstance().getApplicationContext()));
			} else {
				bmp = BitmapFactory.decodeResource(res, id);
			}

			if (bmp != null) {
				addToCache(idString, bmp);
				return bmp;
			}
		} catch (OutOfMemoryError e) {
			AppLogger.logOutOfMemory("DrawableManager", e, Thread.currentThread().getStackTrace()[2]);
		}

		return null;
	}

	/**
	 * Synchronous variant: loads through loadBitmap, then writes the bitmap to disk when no disk
	 * copy is found; the disk check decodes that file a second time.
	 */
	public Bitmap fetchBitmap(Context context, String url, boolean resize) {
		Bitmap bmp = null;

		if (url != null && isValidUrl(url)) {
			bmp = loadBitmap(context, url, resize);
			Bitmap onDisc = DiskCache.loadBitmap(context, url, resize);
			if (bmp != null && onDisc == null) {
				DiskCache.saveBitmap(context, url, bmp);
			}
		}

		return bmp;
	}

	/**
	 * Clears only the memory cache; files on disk stay.
	 */
	public void clearCache() {
		synchronized (memoryCache) {
			memoryCache.evictAll();
		}
	}

	/**
	 * Breaks get the break icon, and items with a valid image URL load that image with the session
	 * icon as placeholder. Other items, and calls with neither an item nor a type id, show the
	 * session icon; a type id without an item shows gray. Resource-id tags stop pending downloads
	 * for the view's previous URL from applying.
	 */
	public void displaySessionIcon(ImageView imageView, ScheduleItem scheduleItem, String sessionTypeId) {
		Resources resources = imageView.getContext().getResources();
		if (scheduleItem != null) {
			if (scheduleItem.isBreak()) {
				imageView.setTag(String.valueOf(R.drawable.break_icon));
				imageView.setImageBitmap(loadResourceBitmap(resources, R.drawable.break_icon, false));
			} else if (URLUtil.isValidUrl(scheduleItem.getImageUrl())) {
				setImage(scheduleItem.getImageUrl(), R.drawable.session_icon, imageView, false);
			} else {
				imageView.setTag(String.valueOf(R.drawable.session_icon));
				imageView.setImageBitmap(loadResourceBitmap(resources, R.drawable.session_icon, false));
			}
		} else if (sessionTypeId != null) {
			// Without a schedule item the session type isn't registered.
			// Make the error visible by painting it gray.
			imageView.setTag(String.valueOf(R.color.gray));
			imageView.setImageBitmap(BitmapDecoder.createColorBitmap(resources.getColor(R.color.gray)));
			AppLogger.logTrace("SessionType", "SessionTypeId: " + sessionTypeId + " not registered as valid Id!!");
		} else {
			imageView.setTag(String.valueOf(R.drawable.session_icon));
			imageView.setImageBitmap(loadResourceBitmap(resources, R.drawable.session_icon, false));
		}
	}
}
