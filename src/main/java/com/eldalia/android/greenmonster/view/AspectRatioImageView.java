/*
 * Sizes an SVGImageView so its measured box keeps a fixed width-to-height ratio while fitting the
 * space its parent offers. The ratio comes from two components set by XML attributes or by
 * setRatioComponents. When either component is unset, onMeasure uses the drawable's intrinsic size
 * instead. onMeasure pins one side to the parent's bound, derives the other, logs the specs and
 * result, and sets the measured size. Every constructor reads the attributes and then turns on
 * adjust-view-bounds.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.eldalia.android.greenmonster.R;

public class AspectRatioImageView extends SVGImageView {
    private static final String LOG_TAG = AspectRatioImageView.class.getSimpleName();
    /**
     * Marks a ratio component as unset; a component of -1 from XML or from setRatioComponents
     * counts the same as none.
     */
    private static final int DEFAULT_RATIO_COMPONENT = -1;
    
    private int _heightRatioComponent = DEFAULT_RATIO_COMPONENT;
    private int _widthRatioComponent = DEFAULT_RATIO_COMPONENT;
    
    public AspectRatioImageView(Context context) {
        super(context);
        init(context, null);
        setAdjustViewBounds(true);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        setAdjustViewBounds(true);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        setAdjustViewBounds(true);
    }
    
    /**
     * Copies the two ratio components from the AspectRatioImageView styleable and keeps the -1
     * default for any attribute left out; with null attrs, as from the one-argument constructor,
     * nothing is read.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
            
            int widthStyleVal = a.getInt(R.styleable.AspectRatioImageView_widthRatioComponent, DEFAULT_RATIO_COMPONENT);
            if (widthStyleVal != DEFAULT_RATIO_COMPONENT) {
                _widthRatioComponent = widthStyleVal;
            }
            
            int heightStyleVal = a.getInt(R.styleable.AspectRatioImageView_heightRatioComponent, DEFAULT_RATIO_COMPONENT);
            if (heightStyleVal != DEFAULT_RATIO_COMPONENT) {
                _heightRatioComponent = heightStyleVal;
            }
    
            a.recycle();
        }
    }

    /**
     * Stores both components but requests no new layout, so the ratio applies from the next
     * measure pass; passing -1 for either one turns the ratio off.
     */
    public void setRatioComponents(int width, int height) {
        _widthRatioComponent = width;
        _heightRatioComponent = height;
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean haveRatio = _widthRatioComponent != DEFAULT_RATIO_COMPONENT
                && _heightRatioComponent != DEFAULT_RATIO_COMPONENT;
        // With no ratio and no drawable there is nothing to size by, so the parent's measuring is
        // used; a ratio alone is enough to continue, even without a drawable.
        if (!haveRatio && getDrawable() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        String widthMeasureSpecString = getMeasureSpecString(widthMeasureSpec);
        String heightMeasureSpecString = getMeasureSpecString(heightMeasureSpec);

        int boundingWidth = MeasureSpec.getSize(widthMeasureSpec);
        int boundingHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A zero bounding height makes this float division give infinity or NaN, which no
        // targetRatio exceeds, so only an unspecified height mode can then reach the width-pinned
        // branch.
        float boundingRatio = (float)boundingWidth / (float)boundingHeight;

        // explicit ratio components win over the drawable's intrinsic size
        int intrinsicWidth;
        int intrinsicHeight;
        if (haveRatio) {
            intrinsicWidth = _widthRatioComponent;
            intrinsicHeight = _heightRatioComponent;
        } else {
            intrinsicWidth = getDrawable().getIntrinsicWidth();
            intrinsicHeight = getDrawable().getIntrinsicHeight();
        }

        float targetRatio = (float)intrinsicWidth / (float)intrinsicHeight;
        
        int target_width = 0;
        int target_height = 0;
        
        // Fits the box: if the content is wider than the bounds, or the height is unbounded as in a
        // vertically scrolling parent, width is pinned and height derived, otherwise height is
        // pinned. For example, 16:9 content in 320x480 bounds gives 320 x ceil(180.0) = 320x180.
        if (targetRatio > boundingRatio || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            target_width = boundingWidth;
            target_height = (int) Math.ceil((double) target_width * (double) intrinsicHeight / (double) intrinsicWidth);
        } else {
            // Height is pinned to the bound and width follows: 9:16 content (0.5625) in 320x480
            // bounds (0.667) gives a height of 480 and a width of 480*9/16 = 270.
            target_height = boundingHeight;
            target_width = (int) Math.ceil((double) target_height * (double) intrinsicWidth / (double) intrinsicHeight);
            target_width = target_height * intrinsicWidth / intrinsicHeight;
        }

        Log.i(LOG_TAG, "["+hashCode()+"]   W:"+widthMeasureSpecString+", H:"+heightMeasureSpecString+"["+boundingRatio+"],   intrinsic: "+intrinsicWidth+"x"+intrinsicHeight+"["+targetRatio+"],    target: "+target_width+"x"+target_height);
        setMeasuredDimension(target_width, target_height);
    }
    
    
    
    /**
     * Formats a measure spec as its mode name and size, such as "AT_MOST (480)", for the log line
     * in onMeasure; a mode outside the three known ones prints as "___".
     */
    private String getMeasureSpecString(int measureSpec) {
        String out = "";
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        
        if (mode == MeasureSpec.AT_MOST) {
            out += "AT_MOST";
        } else if (mode == MeasureSpec.EXACTLY) {
            out += "EXACTLY";
        } else if (mode == MeasureSpec.UNSPECIFIED) {
            out += "UNSPECIFIED";
        } else {
            out += "___";
        }
        
        out += " ("+size+")";
        
        return out;
    }
}
