/*
 * Shows a promo card for one episode: a 16:9 remote image, the episode name, and a line with its
 * publish date and duration, all in one asset font. The layout is inflated once at construction.
 * setEpisode then stores the episode and fills the views. getTarget exposes the clickable frame
 * that callers use for input.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Episode;

public class LatestEpisodePromo extends LinearLayout {
	
	private RemoteImageView _image;
	private TextView _title;
	private TextView _stats;
	private FrameLayout _target;
	private Episode _episode;
	private static Typeface __font;
	
	/**
	 * Loads the asset font on the first call and caches it in the static field, so every later
	 * call returns that same Typeface.
	 */
	public static Typeface getFont(Context context) {
		if (__font == null) {
			__font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.gotham_medium));
		}
		return __font;
	}
	
    public LatestEpisodePromo(Context context) {
        super(context);
        init(context);
    }
    
    public LatestEpisodePromo(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init(context);
    }
    
    public View getTarget() {
    	return _target;
    }

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view places the inflated children under it, which the findViewById
		// lookups below rely on.
		inflater.inflate(R.layout.widget_latest_episode_promo, this, true);
		
		_image = (RemoteImageView) findViewById(R.id.image);
		_image.setImageRatioComponents(16, 9);
		TextView theLatest = (TextView) findViewById(R.id.the_latest);
		_stats = (TextView) findViewById(R.id.episode_stats);
		_title = (TextView) findViewById(R.id.episode_title);
		
		// The asset font is only applied outside the layout editor preview.
		if (!isInEditMode()) {
			Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.gotham_medium));
			theLatest.setTypeface(font);
			_stats.setTypeface(font);
			_title.setTypeface(font);
		}
		
		_target = (FrameLayout) findViewById(R.id.target);
		// Made clickable and focusable here so the frame can take touches and key focus as the
		// promo's tap target.
		_target.setClickable(true);
		_target.setFocusable(true);
	}
	
	private void update() {
		// A null episode leaves whatever the views last showed.
		if (_episode == null) {
			return;
		}
		
		String imageUrl = _episode.getImageUrls().get(Episode.Image.LARGE);
		_image.setUrl(imageUrl);
		_title.setText(_episode.getName());
		_stats.setText(String.format(getResources().getString(R.string.latest_episode_promo_title), Util.SHORT_DATE_ONLY.format(_episode.getPublished()), Util.secondsToShortDurationString(_episode.getDuration(), true, false)));
	}
	
	public void setEpisode(Episode ep) {
        _episode = ep;
        update();
	}

	public Episode getEpisode() {
		return _episode;
	}
}
