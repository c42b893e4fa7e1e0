package com.commonsware.cwac.thumbnail;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Stand-in for the CWAC thumbnail library: one image request, carried from ThumbnailAdapter to the
 * cache and back on the bus with the fetched image.
 */
public class ThumbnailMessage {
	private final ImageView _image;
	private final String _url;
	private Drawable _drawable;

	public ThumbnailMessage(ImageView image, String url) {
		_image = image;
		_url = url;
	}

	public ImageView getImage() {
		return _image;
	}

	public String getUrl() {
		return _url;
	}

	public Drawable getDrawable() {
		return _drawable;
	}

	public void setDrawable(Drawable drawable) {
		_drawable = drawable;
	}
}
