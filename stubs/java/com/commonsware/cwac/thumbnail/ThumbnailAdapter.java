package com.commonsware.cwac.thumbnail;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.commonsware.cwac.adapter.AdapterWrapper;
import com.commonsware.cwac.cache.SimpleWebImageCache;

/**
 * Stand-in for the CWAC thumbnail library's ThumbnailAdapter: wraps an adapter and, for each row it
 * hands out, loads the image of every ImageView with one of the given ids whose tag is a URL.
 */
public class ThumbnailAdapter extends AdapterWrapper implements ThumbnailBus.Receiver {
	/**
	 * The tag key under which a view keeps its IThumbnailExtras.
	 */
	public static final int EXTRAS_TAG_KEY = 2130711351;

	private final Activity _activity;
	private final SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> _cache;
	private final int[] _imageIds;
	private volatile boolean _closed = false;

	public ThumbnailAdapter(Activity activity, ListAdapter wrapped, SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache, int[] imageIds) {
		super(wrapped);
		_activity = activity;
		_cache = cache;
		_imageIds = imageIds;
		_cache.getBus().register(this);
	}

	/**
	 * Stops further image deliveries to this adapter's rows.
	 */
	public void close() {
		_closed = true;
		_cache.getBus().unregister(this);
	}

	public void processView(View row) {
		for (int id : _imageIds) {
			View view = row.findViewById(id);
			if (view instanceof ImageView && view.getTag() instanceof String) {
				ImageView image = (ImageView) view;
				String url = (String) image.getTag();
				Drawable cached = _cache.get(url);
				if (cached != null) {
					setImage(image, url, cached);
				} else {
					_cache.notify(new ThumbnailMessage(image, url));
				}
			}
		}
	}

	public void onReceive(final ThumbnailMessage message) {
		if (_closed || message.getImage().getContext() != _activity) {
			return;
		}
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!_closed) {
					setImage(message.getImage(), message.getUrl(), message.getDrawable());
				}
			}
		});
	}

	private void setImage(ImageView image, String url, Drawable drawable) {
		// The row may have been recycled for another URL since the request was made.
		if (!url.equals(image.getTag())) {
			return;
		}
		Object extras = image.getTag(EXTRAS_TAG_KEY);
		if (extras instanceof IThumbnailExtras) {
			((IThumbnailExtras) extras).beforeSettingImage();
		}
		image.setImageDrawable(drawable);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		processView(row);
		return row;
	}
}
