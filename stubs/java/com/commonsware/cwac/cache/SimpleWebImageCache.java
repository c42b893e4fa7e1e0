package com.commonsware.cwac.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.commonsware.cwac.thumbnail.ThumbnailBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the CWAC cache library's SimpleWebImageCache: fetches images by URL over HTTP on a
 * worker thread, keeps the last maxSize of them in memory and reports each finished one on the bus.
 * The app passes no disk folder or policy, so this cache keeps nothing on disk.
 */
public class SimpleWebImageCache<B extends ThumbnailBus, M extends ThumbnailMessage> {
	private static final String LOG_TAG = SimpleWebImageCache.class.getSimpleName();

	private final B _bus;
	private final Map<String, Drawable> _memory;
	private final ExecutorService _worker = Executors.newSingleThreadExecutor();

	public SimpleWebImageCache(File cacheRoot, Object policy, final int maxSize, B bus) {
		_bus = bus;
		_memory = new LinkedHashMap<String, Drawable>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
				return size() > maxSize;
			}
		};
	}

	public B getBus() {
		return _bus;
	}

	/**
	 * The image for url if it is in memory, else null.
	 */
	public synchronized Drawable get(String url) {
		return _memory.get(url);
	}

	/**
	 * Fetches the message's image off the calling thread and sends the message on the bus with
	 * it; a fetch that fails sends nothing.
	 */
	public void notify(final M message) {
		_worker.execute(new Runnable() {
			public void run() {
				Drawable drawable = get(message.getUrl());
				if (drawable == null) {
					drawable = fetch(message.getUrl());
				}
				if (drawable != null) {
					message.setDrawable(drawable);
					_bus.send(message);
				}
			}
		});
	}

	private Drawable fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap == null) {
					return null;
				}
				Drawable drawable = new BitmapDrawable(bitmap);
				synchronized (this) {
					_memory.put(url, drawable);
				}
				return drawable;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "could not fetch " + url, e);
			return null;
		}
	}
}
