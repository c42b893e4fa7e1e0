/*
 * Shows an episode's watched progress as one text label that fills the layout and is set through
 * setProgress.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EpisodeProgressView extends LinearLayout {
    private TextView _text;
    
    public EpisodeProgressView(Context context) {
        super(context);
        init(context);
    }

    public EpisodeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        addStatusText(context);
    }
    
    private void addStatusText(Context context) {
        this._text = new TextView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        
        addView(this._text, 0, layoutParams);
        
    }
    
    public void setProgress(int percentage) {
        // Zero reads "Unwatched", and any other value is shown as given with no clamping, so 45
        // gives "45% Watched" and 120 gives "120% Watched".
        _text.setText(percentage == 0 ? "Unwatched" : percentage+"% Watched");
    }
}
