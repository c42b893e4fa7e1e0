/*
 * Lays out an episode header whose first child is a RemoteImageView thumbnail created in code
 * during construction.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EpisodeDetailsHeader extends LinearLayout {
    private RemoteImageView _thumbnail;
    
    public EpisodeDetailsHeader(Context context) {
        super(context);
        init(context);
    }

    public EpisodeDetailsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }
    
    private void init(Context context) {
        addThumbnail(context);
    }
    
    private void addThumbnail(Context context) {
        this._thumbnail = new RemoteImageView(context);
        // addView does not accept null params, so this layout's defaults are passed.
        LayoutParams layoutParams = generateDefaultLayoutParams();
        // Index 0 puts the thumbnail ahead of any children added later, such as those inflated
        // from XML into this layout.
        addView(this._thumbnail, 0, layoutParams);
    }
    
}
