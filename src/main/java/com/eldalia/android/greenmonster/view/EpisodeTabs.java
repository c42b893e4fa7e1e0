/*
 * Shows an episode header (image, title, running time) above a radio-group tab strip that switches
 * a ViewAnimator among summary, segments and comments panes. Construction inflates the layout,
 * looks up the child views, then maps each tab button id to its pane's child index. Checking a tab
 * shows the mapped pane and sets the animator's focusability from that pane. setEpisode stores the
 * episode and pushes it into the header and all three panes, clearing the comments pane first on
 * every call.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.model.Episode.Image;

import java.util.HashMap;
import java.util.Map;

public class EpisodeTabs extends LinearLayout {

	private RemoteImageView _image;
	private TextView _title;
	private TextView _runningTime;
	private ViewAnimator _tabContent;
	private EpisodeSummary _episodeSummary;
	private EpisodeSegments _episodeSegments;
	private EpisodeComments _episodeComments;
	private Episode _episode;
	/**
	 * Keys are tab radio-button ids and values are child indexes in _tabContent. setupTabs fills
	 * it, so the panes must already be looked up.
	 */
	private final Map<Integer,Integer> _contentMap = new HashMap<Integer, Integer>();
	
	public EpisodeTabs(Context context) {
		super(context);
		init(context);
	}

	public EpisodeTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_episode_tabs, this, true);
		
		_image = (RemoteImageView) findViewById(R.id.image);
		
		_title = (TextView) findViewById(R.id.title);
		_runningTime =  (TextView) findViewById(R.id.running_time);

		Typeface semiBold = ShowApplication.getInstance().getFont(R.string.myriad_pro_semibold);
		Typeface normal = ShowApplication.getInstance().getFont(R.string.myriad_pro_regular);
		
		_title.setTypeface(semiBold);
		_runningTime.setTypeface(normal);
		
		_tabContent = (ViewAnimator) findViewById(R.id.tab_content);
		// Focusable at start; the tab listener later resets this for each pane it shows.
		_tabContent.setFocusable(true);
		
		_episodeSummary = (EpisodeSummary) findViewById(R.id.widget_summary);
		_episodeSegments = (EpisodeSegments) findViewById(R.id.widget_segments);
		_episodeComments = (EpisodeComments) findViewById(R.id.widget_comments);
		
		// Must come after the lookups above, because setupTabs reads _tabContent and the three
		// pane fields.
		setupTabs();
		
		// Both focus listeners only log, and change no state.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("EpisodeTabs","onFocusChange view="+v+" hasFocus="+hasFocus);
			}
		});
		
		final RadioGroup group = (RadioGroup) findViewById(R.id.tabs);
		
		group.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("RadioGroup","onFocusChange view="+v+" hasFocus="+hasFocus);
			}
		});
	}
	
	private void setupTabs() {
		// Cleared before refilling so a repeat call rebuilds the map rather than adding to it.
		_contentMap.clear();
		_contentMap.put(R.id.tab_summary, _tabContent.indexOfChild(_episodeSummary));
		_contentMap.put(R.id.tab_segments, _tabContent.indexOfChild(_episodeSegments));
		_contentMap.put(R.id.tab_comments, _tabContent.indexOfChild(_episodeComments));
		
		RadioGroup tabs = (RadioGroup) findViewById(R.id.tabs);
		
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The lookup expects checkedId to be one of the three tab ids put into the map
				// above.
				int targetContentIndex = _contentMap.get(checkedId);
				// Re-checking the tab already on screen changes neither the pane nor its
				// focusability.
				if (_tabContent.getDisplayedChild() != targetContentIndex) {
					_tabContent.setDisplayedChild(targetContentIndex);
					
					// The summary pane keeps false; only segments and comments ask their pane's
					// canFocus.
					boolean focusable = false;
					if (targetContentIndex == _tabContent.indexOfChild(_episodeSegments)) {
						focusable = _episodeSegments.canFocus();
					} else if (targetContentIndex == _tabContent.indexOfChild(_episodeComments)) {
						focusable = _episodeComments.canFocus();
					}
					_tabContent.setFocusable(focusable);
				}
				
			}
		});
	}

	public void setEpisode(Episode episode) {
		_episode = episode;
		update();
	}

	private void update() {
		if (_episodeComments != null) {
			// This runs before the null check, so setEpisode(null) empties the comments pane while
			// the header and the other panes keep the previous episode.
			_episodeComments.setEpisode(null);
		}
		if (_episode != null) {
			// Masks the size bits of screenLayout: xlarge screens load the MEDIUM image, every
			// other size loads MINI.
			if ((getResources().getConfiguration().screenLayout &
				    Configuration.SCREENLAYOUT_SIZE_MASK) ==
				    Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				_image.setUrl(_episode.getImageUrls().get(Image.MEDIUM));
			} else {
				_image.setUrl(_episode.getImageUrls().get(Image.MINI));
			}
			_title.setText(_episode.getName());
			// The running-time string resource is a format pattern that receives the short
			// duration text built from the episode's duration in seconds.
			_runningTime.setText(String.format(getResources().getString(R.string.running_time_format), 
					Util.secondsToShortDurationString(_episode.getDuration(), true, false)));
			_episodeSummary.setEpisode(_episode);
			_episodeSegments.setEpisode(_episode);
			_episodeComments.setEpisode(_episode);
		}
		
	}

}
