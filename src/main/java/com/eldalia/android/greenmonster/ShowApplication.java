/*
 * Holds process-wide state for the app: a static instance set in onCreate, a thumbnail bus with
 * the web image cache built on it, and fonts cached by string resource id. The constructor
 * installs a crash handler before onCreate runs. getInstance throws until onCreate has stored the
 * instance. Helpers build a package/version fingerprint and start the episode list for a show.
 */
package com.eldalia.android.greenmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.Log;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;
import com.eldalia.android.greenmonster.activity.ListEpisodesActivity;
import com.eldalia.android.greenmonster.model.Show;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ShowApplication extends Application {
	
	private static final String LOG_TAG = ShowApplication.class.getSimpleName();
	
	/**
	 * Only onCreate assigns this, so getInstance fails with IllegalStateException if it is called
	 * before the application is created.
	 */
	private static ShowApplication INSTANCE = null;

	/**
	 * Soft references let the collector reclaim typefaces under memory pressure; getFont reloads
	 * any entry that was cleared.
	 */
	private Map<Integer, SoftReference<Typeface>> _fonts = new HashMap<Integer, SoftReference<Typeface>>();

	public ShowApplication() {
        // This replaces the default handler for every thread in the process, so each uncaught
        // exception is logged, passed to goBlooey and then to the handler it replaced, which ends
        // the process.
        final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(LOG_TAG, "Uncaught exception", ex);
                try {
                    goBlooey(ex);
                } finally {
                    // With no previous handler the exception is only logged and shown, and the
                    // finally block still hands it on whenever goBlooey throws.
                    if (original != null) {
                        original.uncaughtException(thread, ex);
                    }
                }
            }
        });
    }

    void goBlooey(Throwable t) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.exception)
            .setMessage(t.toString())
            .setPositiveButton(R.string.ok, null)
            .show();
    }
    
    public String getFingerprint() {
    	// Returned unchanged when the package lookup throws.
    	String fingerprint = "unknownAndroid";
    	try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// For example, package name "a.b" and versionName "1.0" give "a.b/1.0".
			fingerprint = pInfo.packageName + "/" + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "name not found exception while determining fingerprint: " + e);
		}
		return fingerprint;
    }
	
	private ThumbnailBus _bus = new ThumbnailBus();
	private SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> _cache;
	
	{
		// Instance initializers and field initializers run in textual order, so _bus is already
		// built when the cache receives it here.
		_cache = new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null, null, 101, _bus);
	}

	@Override
	public void onCreate() {
		INSTANCE = this;
		// getCacheDir needs a live context, so the image cache directory is set here rather than
		// in the constructor.
		ImageFetcher.getInstance().setCacheDir(getCacheDir().getAbsolutePath());
	}
	
	public static ShowApplication getInstance() {
		checkInstance();
		return INSTANCE;
	}
	
	public ThumbnailBus getBus() {
		return _bus;
	}
	
	public SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> getCache() {
		return _cache;
	}

	public Typeface getFont(int stringId) {
		// A missing or cleared reference falls through to load the font from assets and replace
		// the map entry.
		SoftReference<Typeface> softReference = _fonts.get(stringId);
		if(softReference != null) {
			Typeface t = softReference.get();
			if(t != null)
				return t;
		}
		Typeface t = Typeface.createFromAsset(getAssets(), getResources().getString(stringId));
		_fonts.put(stringId, new SoftReference<Typeface>(t));
		return t;
	}

	private static void checkInstance() {
		if (INSTANCE == null)
			throw new IllegalStateException("Application not created yet!");
	}

	public void openListEpisodesForShow(Activity activity, Show show) {
		Intent i = new Intent();
		i.setClass(activity, ListEpisodesActivity.class);
		// The cast selects the putExtra overload that takes a Parcelable.
		i.putExtra(ListEpisodesActivity.PARAM_MODE, (Parcelable) ListEpisodesActivity.Mode.BY_SHOW);
		i.putExtra(ListEpisodesActivity.PARAM_SHOW, show);
		i.putExtra(ListEpisodesActivity.PARAM_MINI_LOGO_URL, show.getImageUrls().get(Show.Image.MINI_LOGO));
		activity.startActivity(i);
	}
}
