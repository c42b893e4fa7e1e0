/*
 * Lists an episode's segments and, when one is tapped, starts PlayerActivity to play the episode
 * from that segment's timecode to the next one's. setEpisode reads the segment list once and
 * installs a new SegmentsAdapter. When there are no segments, that adapter shows a single EmptyRow
 * placeholder. The click handler picks the media URL for the quality stored in the playback
 * preferences and appends the application's fingerprint as a query parameter. It then passes the
 * title and the start and end indexes to the player.
 */
package com.eldalia.android.greenmonster.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.activity.PlayerActivity;
import com.eldalia.android.greenmonster.activity.ViewEpisodeActivity;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.model.Segment;
import com.eldalia.android.greenmonster.view.wrappers.SegmentCellViewWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class EpisodeSegments extends LinearLayout {
    private ListView _list;
    private List<Segment> _segments = null;
    private Episode _episode;

    public EpisodeSegments(Context context) {
        super(context);
        init(context);
    }
    
    public EpisodeSegments(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.episode_segments, this, true);

        _list = (ListView) findViewById(android.R.id.list);
        // Children of rows cannot take focus, so focus and clicks go to the rows themselves and
        // the item click listener fires.
        _list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> v, View row, int position, long id) {
                Log.d("EpisodeSegments", "onItemClick(v="+row+", position="+position+", id="+id+")");
                // With no segments the only row is the EmptyRow placeholder, and tapping it does
                // nothing.
                if (_segments == null || _segments.size() == 0)
                    return;
                
                final Segment segment = _segments.get(position);
                final int startTime = segment.getTimecode();
                final int endTime;

                // The end is the next segment's start: with timecodes 0, 120 and 300, tapping
                // position 1 plays from 120 to 300, while position 2 has no successor.
                if (_segments.size() > position+1) {
                    endTime = _segments.get(position+1).getTimecode();
                } else {
                    // The last segment has no following timecode, so its end index is left
                    // unspecified.
                    endTime = PlayerActivity.END_INDEX_UNSPECIFIED;
                }
                
                Intent i = new Intent(context, PlayerActivity.class);
                
                SharedPreferences prefs = getContext().getSharedPreferences(ViewEpisodeActivity.PREFERENCES_PLAYBACK,  Context.MODE_PRIVATE);
                // The preference holds a quality's enum name and defaults to LARGE; a stored name
                // that valueOf rejects is caught below and leaves LARGE in place.
                String prefQuality = prefs.getString(ViewEpisodeActivity.PREFERENCE_PLAYBACK_QUALITY, Episode.Qualities.LARGE.toString());
                
                Episode.Qualities targetQuality = Episode.Qualities.LARGE;
                try {
                    targetQuality = Episode.Qualities.valueOf(prefQuality);
                } catch (Exception e) {
                }
                
                String mediaURL;
                // When the preferred quality is missing, the first target the map yields is used,
                // so the episode needs at least one target here.
                if (_episode.getTargets().containsKey(targetQuality)) {
                	mediaURL = _episode.getTargets().get(targetQuality).getUrl();
                } else {
                	mediaURL = _episode.getTargets().values().iterator().next().getUrl();
                }
                
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // The query becomes "fingerprint=" plus the form-encoded fingerprint, joined to
                // the media URL with "?".
                params.add(new BasicNameValuePair("fingerprint", ShowApplication.getInstance().getFingerprint()));
                String q = URLEncodedUtils.format(params, "utf8");
                mediaURL += "?" + q;
                
                i.putExtra(PlayerActivity.PARAM_MEDIA_URL, mediaURL);
                i.putExtra(PlayerActivity.PARAM_TITLE, _episode.getName());
                
                i.putExtra(PlayerActivity.PARAM_START_INDEX, startTime);
                i.putExtra(PlayerActivity.PARAM_END_INDEX, endTime);
                
                context.startActivity(i);
            }
        });
    }
    
    public void setEpisode(Episode episode) {
        // Only a different Episode object triggers a rebuild; its segment list is read once here
        // and handed to a new adapter.
        if (_episode != episode) {
            _episode = episode;
            
            this._segments = _episode.getSegments();
            
            update();
            
            setFocusable(this._segments != null && this._segments.size() > 0);
        }
    }
    
    private void update() {
        _list.setAdapter(new SegmentsAdapter(getContext()));
        // A transparent cache color hint lets the list's background show through while it scrolls.
        _list.setCacheColorHint(0);
    }
    
    public boolean canFocus() {
        return _segments == null || _segments.size() == 0;
    }
    
    
    /**
     * _listEmpty is fixed at construction, so the choice of placeholder or segment rows holds for
     * this adapter's life; resource 0 is passed because getView inflates its rows itself.
     */
    private class SegmentsAdapter extends ArrayAdapter<Segment> {
        private boolean _listEmpty;
        
        public SegmentsAdapter(Context context) {
            super(context, 0, EpisodeSegments.this._segments);
            
            this._listEmpty = EpisodeSegments.this._segments == null || EpisodeSegments.this._segments.size() == 0;
        }
        
        /**
         * Every row, the placeholder included, is enabled so taps reach the click listener, which
         * itself ignores the placeholder.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SegmentCellViewWrapper row_view_cache;
            View row_view;
            
            Activity activity = (Activity) getContext();
            LayoutInflater inflater = activity.getLayoutInflater();
            
            
            // The placeholder is built fresh on each call and never taken from convertView.
            if (this._listEmpty) {
                EmptyRow empty = new EmptyRow(getContext());
                empty.setText(getContext().getString(R.string.no_segments_available));
                row_view = empty;
            } else {
                row_view = convertView;
                if (row_view == null) {
                    int resource = R.layout.row_segment;
                    row_view = inflater.inflate(resource, null);
                    row_view_cache = new SegmentCellViewWrapper(row_view);
                    row_view.setTag(row_view_cache);
                } else {
                    row_view_cache = (SegmentCellViewWrapper) row_view.getTag();
                }
                
                Segment seg = getItem(position);
                row_view_cache.populateFrom(seg);
            }
            return row_view;
        }
        
        /**
         * One row for the placeholder when empty, otherwise one per segment.
         */
        public int getCount() {
            return  this._listEmpty ? 1 : super.getCount();
        }
    }
}
