/*
 * Image with a drop shadow behind it, inflated from a layout. setAsyncImageUrl shows a
 * placeholder, hides the shadow and stores the URL as the view's tag. The callback registered in
 * init shows the shadow again just before a loaded image is set.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.commonsware.cwac.thumbnail.IThumbnailExtras;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.eldalia.android.greenmonster.R;

public class ShadowImageView extends FrameLayout {
	private ImageView _shadow;
	private ImageView _image;
	
	public ShadowImageView(Context context) {
		super(context);
		init(context);
	}
	
	public ShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.image_shadow, this, true);
		
		_shadow = (ImageView) findViewById(R.id.shadow);
		_image  = (ImageView) findViewById(R.id.image);
		
		// Tag key under which the thumbnail loader looks up its extras callback
		_image.setTag(ThumbnailAdapter.EXTRAS_TAG_KEY, new IThumbnailExtras() {
			@Override
			public void beforeSettingImage() {
				_shadow.setVisibility(View.VISIBLE);
			}			
		});
	}
	
	public void setAsyncImageUrl(String imageUrl) {
		_image.setImageResource(R.drawable.no_image);
		// The plain tag is a separate slot from the keyed tag set in init, so storing the URL
		// leaves the callback in place.
		_image.setTag(imageUrl);
		_shadow.setVisibility(View.GONE);
	}
}
