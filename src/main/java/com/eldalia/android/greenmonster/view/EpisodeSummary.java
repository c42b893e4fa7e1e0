/*
 * Shows an episode's summary as HTML-rendered text inside a scroll view, in the font that the
 * myriad_pro_regular resource names, with links that respond to taps. setEpisode redraws the text
 * only when it is given a different Episode object.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.model.Episode;

public class EpisodeSummary extends ScrollView {
    private TextView _summary;
    private Episode _episode;
    
    public EpisodeSummary(Context context) {
        super(context);
        init(context);
    }

    public EpisodeSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.episode_summary, this, true);

        this._summary = (TextView) findViewById(R.id.summary);
        
        Typeface normal = ShowApplication.getInstance().getFont(R.string.myriad_pro_regular);
        this._summary.setTypeface(normal);
        
        // LinkMovementMethod makes the links in the rendered HTML clickable.
        this._summary.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Focus is turned off after the movement method is set, because setting a movement method
        // makes a TextView focusable again; neither the scroll view nor the text takes focus.
        setFocusable(false);
        this._summary.setFocusable(false);
    }

    public void setEpisode(Episode episode) {
        if (_episode != episode) {
            this._episode = episode;
            
            update();
        }
    }
    
    private void update() {
        // Html.fromHtml turns the summary markup into styled text, so tags show as formatting and
        // not as literal text.
        this._summary.setText(Html.fromHtml(this._episode.getSummary()));
    }
}
