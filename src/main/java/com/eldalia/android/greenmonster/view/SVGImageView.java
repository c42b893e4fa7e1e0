/*
 * Adds nothing to ImageView but its three standard constructors, so the view can be created from
 * code or inflated from XML, with or without a default style.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that AspectRatioImageView builds on.
 */
public class SVGImageView extends ImageView {
    public SVGImageView(Context context) {
        super(context);
    }

    public SVGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
