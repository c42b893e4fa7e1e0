package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.eldalia.android.greenmonster.ImageFetcher;
import com.eldalia.android.greenmonster.R;

import java.net.MalformedURLException;

/**
 * A View Group for managing remote async image loading, and local image scaling w/o failure.
 * Optionally applies a drop shadow by embedding the {@link ImageView}s internally.
 */
public class RemoteImageView extends ViewAnimator {
	/**
	 * The displayed child index follows State; children must be added in the order loading, image,
	 * error so the IDX constants match.
	 */
	private static final String LOG_TAG = RemoteImageView.class.getSimpleName();

	// CONSTANTS
	private static final int PROGRESS_BAR_SIZE = 40; // pixels
	private static final int IDX_LOADING 		= 0;
    private static final int IDX_IMAGE 			= 1;
    private static final int IDX_ERROR 			= 2;
	
	// VIEW TREE
	private ProgressBar _progress;
	private FrameLayout _shadowHost = null;
	private ImageView _dropShadow = null;
	private ImageView _imageView;
	private ImageView _errorView = null;
	
	// PROPERTIES
	private boolean _useShadow 		= false;
	private boolean _preserveAspect = false;
	private String _url 		= null;
	private State _state 	= State.NEW;
	
	// SIMPLE ENUM
	private static enum State { 
		/**
		 * NEW and LOADING both show the progress child.
		 */
		NEW(IDX_LOADING), 
		LOADING(IDX_LOADING), 
		READY(IDX_IMAGE), 
		ERROR(IDX_ERROR); 
		
		private int index;
		
		State(int i) {
			index = i;
		}
		
		public int getIndex() {
			return index;
		}
	}
	
	public RemoteImageView(Context context) {
		super(context);
		init(context, null);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Individual construction.
	 * 
	 * NOTE: Remote image aspect ratio is preserved ONLY when used together with XML definition.
	 * 
	 * @param ctx	The current Context.
	 * @param useShadow	Whether to wrap the image in a drop shadow.
	 */
	public RemoteImageView (Context ctx, boolean useShadow) {
		super(ctx);
		_useShadow = useShadow;
		init(ctx, null);
	}

	/**
	 * Perform the View setup & initialization.
	 * 
	 * @param ctx	The current Context.
	 * @param attrs	The AttributeSet defined in an XML layout.
	 */
	private void init(Context ctx, AttributeSet attrs) {
		TypedArray typedAttributes;
		int horizontalRatio = -1;
		int verticalRatio = -1;
		
		if (attrs != null) {
			typedAttributes = ctx.obtainStyledAttributes(attrs, R.styleable.RemoteImageView);
			_useShadow 		= typedAttributes.getBoolean(R.styleable.RemoteImageView_useDropShadow, false);
			_preserveAspect	= typedAttributes.getBoolean(R.styleable.RemoteImageView_preserveAspect, false);
			if (_preserveAspect) {
				horizontalRatio	= typedAttributes.getInt(R.styleable.RemoteImageView_wrc, -1); // -1 == not specified
				verticalRatio 	= typedAttributes.getInt(R.styleable.RemoteImageView_hrc, -1);
			}
			typedAttributes.recycle();
		}
		
		// The simple class name is set as this view's tag.
		setTag(RemoteImageView.class.getSimpleName());
		
		addProgress(ctx);
		addImageView(ctx, attrs);
		// If using AspectRatioImageView, check for and apply the specified image aspect ratio.
		if (horizontalRatio != -1 && verticalRatio != -1) {
			setImageRatioComponents(horizontalRatio, verticalRatio);
		}
		addError(ctx);

		// Sets the initial state and shows the progress child.
		updateState(State.NEW);
	}

	private void updateState(State state) {
		_state = state;
		setDisplayedChild(_state.getIndex());
		// Lays out the newly shown child at once, using the current size, instead of waiting for
		// the next layout pass. The bottom is height minus twice the top padding, for example 100
		// - 2*5 = 90.
		if (getDisplayedChild() == IDX_ERROR || getDisplayedChild() == IDX_IMAGE) {
			int top = getPaddingTop();
			int left = getPaddingLeft();
			int right = getWidth() - getPaddingRight();
			int bottom = getHeight() - 2 * top;
			getChildAt(getDisplayedChild()).layout(left, top, right, bottom);
		}
	}
	
	private void addProgress(Context ctx) {
		_progress = new ProgressBar(ctx);
		_progress.setIndeterminate(true);
		LayoutParams l = new LayoutParams(PROGRESS_BAR_SIZE, PROGRESS_BAR_SIZE);
		l.gravity = Gravity.CENTER;
		addView(_progress, IDX_LOADING, l);
	}

	/**
	 * Add the {@link ImageView}(s) to the View tree. Use a {@link FrameLayout} to host the 
	 * ImageViews, depending on the requested definition ({@link ImageView}s for no shadow vs. 
	 * a shadow-wrapped ImageView.
	 * 
	 * NOTE: There's currently no way to expose the actual ImageView.
	 * 
	 * @param ctx	The current Context.
	 * @param attrs	The AttributeSet defined in an XML layout.
	 */
	private void addImageView(Context ctx, AttributeSet attrs) {
		LayoutParams lp;
		if (_useShadow) {
			_shadowHost = new FrameLayout(ctx);
			_shadowHost.setTag("Shadow+Image holder");
			
			// With a shadow, the host frame sits at the image index and holds the shadow at 0 and
			// the image at 1, each inset by 2 pixels on opposite corners so the shadow shows down
			// and to the right.
			addView(_shadowHost, IDX_IMAGE, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			int minShadowSize = 2;

			// Add a shadow graphic
			_dropShadow = new ImageView(ctx);
			_dropShadow.setImageDrawable(ctx.getResources().getDrawable(R.drawable.drop_shadow));
			_dropShadow.setPadding(minShadowSize, minShadowSize, 0, 0);
			_dropShadow.setScaleType(ScaleType.FIT_XY);
			_dropShadow.setTag("drop shadow");
			lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.CENTER;
			_shadowHost.addView(_dropShadow, 0, lp);

			// Add the actual image view
			if (!_preserveAspect) {
				_imageView = new ImageView(ctx);
				_imageView.setScaleType(ScaleType.FIT_XY);
			} else {
				// Only the shadowed path passes attrs to AspectRatioImageView.
				_imageView = new AspectRatioImageView(ctx, attrs);
			}
			_imageView.setTag("actual image");
			_imageView.setPadding(0, 0, minShadowSize, minShadowSize);
			lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.CENTER;
			_shadowHost.addView(_imageView, 1, lp);
		} else {
			if (!_preserveAspect) {
				_imageView = new ImageView(ctx);
				_imageView.setScaleType(ScaleType.FIT_XY);
				lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			} else {
				_imageView = new AspectRatioImageView(ctx);
				// Height wraps content so the aspect view can size itself from its ratio.
				lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			}
			addView(_imageView, IDX_IMAGE, lp);
		}
		getLoadedRoot().setVisibility(View.VISIBLE);
	}
	
	private void addError(Context context) {
        _errorView = new ImageView(getContext());
        _errorView.setScaleType(ScaleType.CENTER_INSIDE);
        _errorView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_image));
        addView(_errorView, IDX_ERROR, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * For use with Remote image Views only. Allows definition of the image aspect ratio; 
	 * has no effect unless the image view preserves its aspect ratio.
	 *  
	 * @param hoz	Horizontal ratio component.
	 * @param vert	Vertical ratio component.
	 */
	public void setImageRatioComponents(int hoz, int vert) {
		// Has no effect on a plain ImageView.
		if (_imageView instanceof AspectRatioImageView)
			((AspectRatioImageView)_imageView).setRatioComponents(hoz, vert);
	}
	
	private void setImageDrawable(Drawable drawable) {
		_imageView.setImageDrawable(drawable);
	}
	
	private View getLoadedRoot() {
		return _useShadow ? _shadowHost : _imageView;
	}
	
	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		Log.i(LOG_TAG, this.hashCode() + " setUrl(" + url + ")");
		// A new URL starts a load only when it differs from the current one. Null shows the error
		// view and clears _url, so setting the old URL again later loads it.
		if (url == null || _url == null || !url.equals(_url)) {
			if (url == null) {
				Log.i(LOG_TAG, "imageFetcher.setUrl(null)!" + " --> " + "old _url was=" + _url);
				_url = null;
				updateState(State.ERROR);
			} else {
				_url = url;
				updateState(State.LOADING);
				load();
			}
		}
	}
	
	private void load() {
		if (_url == null) {
			Log.e(LOG_TAG, "illegal call to load() with _url == null");
			updateState(State.ERROR);
		}
		
		Drawable image = null;
		// The URL is captured so late callbacks for an older URL are ignored instead of
		// overwriting a newer image.
		final String url = _url;
		try {
			// A non-null return is an immediately available image; otherwise the listener fires
			// later.
			image = ImageFetcher.getInstance().loadImage(url, new ImageFetcher.ImageLoadedListener() {
				public void imageLoaded(BitmapDrawable imageDrawable) {
					if (url.equals(_url)) {
						setImageDrawable(imageDrawable);
						updateState(State.READY);
					} else {
						Log.w(ImageFetcher.LOG_TAG, "imageFetcher.ImageLoadedListener.imageLoaded() --> " + "but starting url (" + url + ") didn't match current _url(" + _url + ")!");
					}
				}

				public void imageFailed() {
					if (url.equals(_url)) {
						Log.e(ImageFetcher.LOG_TAG, "image failed: " + url);
						setImageDrawable(null);
						updateState(State.ERROR);
					} else {
						Log.w(ImageFetcher.LOG_TAG, "imageFetcher.ImageLoadedListener.imageFailed() --> " + "but starting url (" + url + ") didn't match current _url(" + _url + ")!");
					}
				}
			});
		} catch (MalformedURLException exc) {
			// A URL that can't be parsed shows the error view.
			Log.e(LOG_TAG, "Got malformed URL exception when trying to load image from " + _url, exc);
			updateState(State.ERROR);
		}
		if (image != null) {
			setImageDrawable(image);
			updateState(State.READY);
		}
	}
}
