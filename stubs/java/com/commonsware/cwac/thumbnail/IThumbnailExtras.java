package com.commonsware.cwac.thumbnail;

/**
 * Stand-in for the CWAC thumbnail library: a callback kept under a view tag, run just before
 * ThumbnailAdapter sets a fetched image into that view.
 */
public interface IThumbnailExtras {
	void beforeSettingImage();
}
