/*
 * Fetches images by URL through three tiers: an in-memory map of soft references keyed by the URL
 * string, a file in the cache directory named after the URL's hash, and the network with repeated
 * attempts. loadImage returns a surviving cached drawable at once; otherwise it queues a request
 * and returns null. A single background worker drains the queue in order, fills the disk and
 * memory caches, and posts imageLoaded or imageFailed to the listener through a Handler. The map
 * is guarded by _cacheLock and the queue by _queueLock. The worker thread is replaced each time
 * the queue runs dry, and setCacheDir is meant to run before any request reaches the worker.
 */
package com.eldalia.android.greenmonster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ImageFetcher {
	public static final String LOG_TAG = ImageFetcher.class.getSimpleName();
	
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile ImageFetcher INSTANCE = null;
	
	private final Object _cacheLock = new Object();
	private final Object _queueLock = new Object();
	
	/**
	 * Attempts per network read; a URL that fails every time is tried 10 times before the listener
	 * gets imageFailed.
	 */
	private static final int MAX_RETRIES = 10;
	
	/**
	 * A SoftReference lets the collector reclaim bitmaps under memory pressure, so a key that is
	 * present can still yield null.
	 */
	private final Map<String,SoftReference<BitmapDrawable>> _cache;
	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, which is the first
	 * caller of getInstance, so every listener callback runs on that thread.
	 */
	private final Handler _handler;
	private final List<QueueItem> _queue;
	
	private String _cacheDir;
	/**
	 * Volatile because loadImage and the worker both replace it and read its state.
	 */
	private volatile Thread _thread;
	private QueueRunner _runner;
	
	public static ImageFetcher getInstance() {
		if (INSTANCE==null) {
			synchronized(ImageFetcher.class) {
				if (INSTANCE==null) {
					INSTANCE = new ImageFetcher();
				}
			}
		}
		return INSTANCE;
	}
	
	private ImageFetcher() {
		_cache = new ConcurrentHashMap<String, SoftReference<BitmapDrawable>>();
		_handler = new Handler();
		_queue = new Vector<QueueItem>();
		_runner = new QueueRunner();
		// The worker is created here but started lazily by loadImage. A worker that finds the queue
		// empty leaves a new, unstarted one in its place for the next loadImage to start.
		_thread = new Thread(_runner);
	}
	
	/**
	 * The name is the URL hash in lowercase hex with no padding, so hash 255 gives
	 * "<cacheDir>/ff". _cacheDir is concatenated as it stands.
	 */
	private File getCacheFile(URL url) {
		return new File(_cacheDir + "/" + Integer.toHexString(url.hashCode()));
	}
	
	/**
	 * Set the directory to use as a file cache for the fetched images
	 * @param path - the local directory for the cache
	 */
	public void setCacheDir(final String path) {
		_cacheDir = path;
	}

	public interface ImageLoadedListener {
		public void imageLoaded(BitmapDrawable image);
		public void imageFailed();
	}
	
	/**
	 * returns the cached image if available; otherwise puts the request in a queue,
	 * which will then retrieve the thumbnail on a background thread, and returns null
	 */
	public BitmapDrawable loadImage(String imageURL, ImageLoadedListener listener) throws MalformedURLException {
		BitmapDrawable result = null;
			
		SoftReference<BitmapDrawable> reference = null;
	
		// Holding the lock keeps containsKey and get consistent with the worker's puts.
		synchronized (_cacheLock) {
			if (_cache.containsKey(imageURL)) {
				reference = _cache.get(imageURL);
			}
		}
		
		// Only a surviving drawable whose bitmap is non-null with non-zero size is returned. A
		// collected reference, a null bitmap or a zero dimension falls through to queueing, and
		// the worker then checks the caches again.
		if (reference!=null) {
			result = reference.get();
			if(result!=null) {
				Bitmap bmp = result.getBitmap();
				if (bmp==null) {
					Log.e(LOG_TAG, "        **** >> image " + imageURL + " was in the cache... but corresponding bitmap was NULL");
				} else {
					if ((bmp.getHeight()==0) || (bmp.getWidth()==0)) {
						Log.w(LOG_TAG, "        **** >> image " + imageURL + " was in the cache... but height or width of associated bitmap was ZERO");
					} else {
						Log.v(LOG_TAG, "             >> image " + imageURL + " was in the cache... returning " + result + " bitmap: " + bmp);
						logPixel(result);
						return result;
					}
				}
			} else {
				Log.v(LOG_TAG, "             >> image " + imageURL + " was in the cache... but had a NULL reference");
			}
		}
		
		String debug = "loadImage(" + imageURL + ")";
		
		// make a new listing request
		QueueItem item = new QueueItem();
		// A malformed string throws here before anything is queued, so the caller gets the
		// exception and the listener is never called.
		item.url = new URL(imageURL);
		item.listener = listener;
		
		synchronized(_queueLock) {
			// check for already queued
			if (!_queue.contains(item)) {
				_queue.add(item);
				
				debug += " --> adding request to the queue... ";
			} else {
				debug += " --> already in queue ... _thread.getState()=" + _thread.getState() + " ";
			}
		}
		
		// A NEW thread is either the one built in the constructor or the replacement left by a
		// worker that found the queue empty. A TERMINATED thread is rebuilt and started. Any other
		// state means a worker is still looping and will take the item.
		if( _thread.getState() == Thread.State.NEW ) {
			debug += "starting thread";
			_thread.start();
		} else if( _thread.getState() == Thread.State.TERMINATED ) {
			// reset the thread
			_thread = new Thread(_runner);
			debug += "starting thread";
			_thread.start();
		} else {
			debug += "NOT STARTING thread in state " + _thread.getState();
		}
		
		Log.d(LOG_TAG, debug);
		
		return null;
	}
	
	/**
	 * Logs only when Mode.IS_DEBUG is true; it is false, so the pixel sampling is skipped.
	 */
	private static void logPixel(BitmapDrawable drawable) {
		if (Mode.IS_DEBUG && drawable!=null) {
			if (Mode.IS_DEBUG) Log.v(LOG_TAG, pixelLog(drawable));
		}
	}
	
	/**
	 * Samples the centre pixel as a packed colour int; a 100x60 bitmap reads (50, 30).
	 */
	private static String pixelLog(BitmapDrawable drawable) {
		String result = "";
		
		Bitmap bmp = drawable.getBitmap();
		
		if (bmp!=null) {
			int x = bmp.getWidth()/2;
			int y = bmp.getHeight()/2;
			
			int pixel = bmp.getPixel(x, y);
			
			result += "                    -- pixel at " + x + ", " + y + " is " + pixel;
		} else {
			result += "                    -- bitmap was NULL!!";
		}
		
		return result;
	}
	
	/**
	 * Equal URLs with the same listener mean equal items, which is what the queue dedup relies on;
	 * another listener for a queued URL gets its own item.
	 */
	private static final class QueueItem {
		public URL url;
		public ImageLoadedListener listener;
		
		@Override
		public boolean equals(Object o) {
			if (o==null) {
				return false;
			}
			if ((o instanceof QueueItem)==false) {
				return false;
			}
			return this.url.equals(((QueueItem)o).url) && this.listener == ((QueueItem)o).listener;
		}
		
		@Override
		public int hashCode() {
			// Hashing only the URL stays consistent with equals, because equal items always have
			// equal URLs.
			return this.url.hashCode();
		}
	}
	
	private class QueueRunner implements Runnable {
		
		@Override
		public void run() {
			// Every thread shares this one runner, so a replacement started while the old thread
			// is still in its loop blocks here until the old thread exits. Only one thread drains
			// the queue at a time.
			synchronized(this) {
				QueueItem item;

				while (true) {
					// get the first from the queue
					item = null;

					synchronized (_queueLock) {
						if (!_queue.isEmpty()) {
							// remove(0) takes the oldest request first.
							item = _queue.remove(0);
						} else {
							_thread = new Thread(_runner);
						}
					}
					// An empty queue ends the thread. Its replacement, set under the queue lock, is
					// NEW, so a loadImage that queues after this check starts it; it waits on this
					// runner until this thread has left the loop.
					if (item==null) {
						break;
					}
					
					BitmapDrawable bmp = null;
					
					// The memory cache is checked again because an earlier item for the same URL
					// with another listener may already have filled it.
					synchronized (_cacheLock) {
						if (_cache.containsKey(item.url.toString())) {
							SoftReference<BitmapDrawable> reference = _cache.get(item.url.toString());
							
							if (reference != null) {
								bmp = reference.get();
								
								if (bmp==null) {
									Log.d(LOG_TAG, "-QueueRunner.run(): cached drawable reference [" + item.url + "] got collected");
								} else {
									Log.d(LOG_TAG, "-QueueRunner.run(): cached drawable reference [" + item.url + "] exists and is non-null");
								}
							}
						}
					}
					
					File cacheFile = getCacheFile(item.url);
					
					// A disk hit goes back into the memory cache and is not written to disk again.
					if (bmp==null) {
						bmp = readDrawableFromDisk(cacheFile, item.url.toString());
						if (bmp!=null) {
							SoftReference<BitmapDrawable> ref = new SoftReference<BitmapDrawable>(bmp);
							synchronized(_cacheLock) {
								_cache.put(item.url.toString(), ref);
							}
						}
					}
					
					if (bmp==null) {
						bmp = readDrawableFromNetwork(item.url);
						// Only a drawable with a bitmap is stored. Content that does not decode
						// leaves a null bitmap and leads to imageFailed below.
						if (bmp!=null && bmp.getBitmap()!=null) {
							writeDrawableToDisk(bmp, cacheFile);
							SoftReference<BitmapDrawable> ref = new SoftReference<BitmapDrawable>(bmp);
							synchronized(_cacheLock) {
								_cache.put(item.url.toString(), ref);
							}
						}
					}
					
					final QueueItem fItem = item;
					
					// in any case, queue a callback handler on the main thread
					if (bmp==null || bmp.getBitmap()==null) {
						
						// The failure path skips a null listener silently, whereas the success
						// path logs it as an error.
						_handler.post(new Runnable() {
							@Override
							public void run() {
								if (fItem.listener!=null) {
									fItem.listener.imageFailed();
								}
							}
						});
						
					} else {
					
						final BitmapDrawable result = bmp;
						
						Log.v(LOG_TAG, "-QueueRunner.run(): posting to handler for listener=" + item.listener + " ... item.url=" + item.url.toString());
					
						_handler.post(new Runnable() {
							@Override
							public void run() {
								if (fItem.listener!=null) {
									Log.i(LOG_TAG, "-QueueRunner.run(): imageLoaded: " + fItem.url + " listener=" + fItem.listener);
									fItem.listener.imageLoaded(result);
								} else {
									Log.e(LOG_TAG, "-QueueRunner.run(): null listener attached to queue item [url=" + fItem.url + "]");
								}
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Returns null for a missing file, an empty file or content BitmapFactory cannot decode.
	 * Decode failure yields null rather than an exception, and the stream is closed in finally on
	 * every path.
	 */
	public static BitmapDrawable readDrawableFromDisk(File inFile, String debugName) {
		BitmapDrawable result = null;
		String debugLabel = "  diskREAD(" + inFile.getAbsolutePath() + ") for url=" + debugName + " ";
		
		if (!inFile.exists()) {
			Log.v(LOG_TAG, debugLabel + " -- file does not exist, returning NULL");
			return null;
		}
		if (inFile.length()==0) {
			Log.v(LOG_TAG, debugLabel + " -- file length is ZERO, returning NULL");
			return null;
		}
		
		InputStream stream = null;
		
		try {
			Log.v(LOG_TAG, debugLabel);
			stream = new FileInputStream(inFile);
			Bitmap bmp = BitmapFactory.decodeStream(stream);
			if (bmp!=null) {
				result = new BitmapDrawable(bmp);
			}
		} catch (FileNotFoundException fex) {
			Log.e(LOG_TAG, "    Got unexpected FileNotFoundException while readingDrawableFromDisk", fex);
		} finally {
			if (stream!=null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, "    Error closing stream: ", e);
				}
			}
		}
		
		Log.v(LOG_TAG, "    -- " + (result!=null ? "success" : "fail"));
		return result;
	}
	
	/**
	 * createNewFile returns false for an existing file, and FileOutputStream then truncates and
	 * overwrites it. A null drawable or null bitmap writes nothing.
	 */
	public static void writeDrawableToDisk(BitmapDrawable d, File outFile) {
		String debugLabel = "  diskWRITE(" + outFile.getAbsolutePath() + ")";
		
		if (d==null) {
			Log.v(LOG_TAG, debugLabel + " --> passed null drawable, returning");
			return;
		}
		
		Bitmap bmp = d.getBitmap();
		if (bmp==null) {
			Log.v(LOG_TAG, "  drawable had a NULL bitmap when trying to write to disk...");
		} else {
			try {
				outFile.createNewFile();
				
				FileOutputStream out = new FileOutputStream(outFile);
				// PNG is lossless, so the quality argument of 0 is ignored.
				bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
				out.close();
				
				Log.v(LOG_TAG, "  cachePut() --> putting drawable in cache as " + outFile.getAbsolutePath());
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "    got FileNotFoundException during cachePut", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "    got IOException during cachePut", e);
			}
		}
	}
	
	public static BitmapDrawable readDrawableFromNetwork(URL url) {
		BitmapDrawable result = null;
		
		String logLabel = "  networkREAD(" + url.toString() + ")";
		
		InputStream stream = null;
		
		int attempts = 0;

		// The loop stops at the first non-null result or after MAX_RETRIES, with no delay between
		// attempts. The BitmapDrawable constructor returns an object even when the stream does not
		// decode, so any attempt that opens a stream ends the loop.
		while (result==null && (attempts < MAX_RETRIES)) {
		
			try {
				Log.v(LOG_TAG, logLabel);
				
				URLConnection conn = url.openConnection();
				conn.connect();
				stream = conn.getInputStream();
				result = new BitmapDrawable(stream);
				logPixel(result);
			} catch (MalformedURLException esoteric) {
				Log.e(LOG_TAG, "     Bad drawable URL -- " + attempts, esoteric);
			} catch (IOException e) {
				Log.e(LOG_TAG, "     Could not get remote image -- " + attempts, e);
			} finally {
				if (stream!=null) {
					try {
						stream.close();
					} catch (IOException e) {
						Log.w(LOG_TAG, "     Error closing stream -- " + attempts, e);
					}
				}
			}
			
			if (result==null) {
				Log.e(LOG_TAG, "        networkRead(" + url.toString() + ") -- FAIL: result was NULL!! -- " + attempts);
			} else {
				Log.v(LOG_TAG, "        networkRead(" + url.toString() + ") -- " + pixelLog(result) + " -- " + attempts);
			}
			
			// Attempts count from 0, so the logged attempt numbers run from 0 to 9.
			++attempts;
		}
		
		return result;
	}
}
