/*
 * Radio button styled as a tab: text size that depends on screen size, a tab background, an asset
 * font, centered text, and foreground colors read from a color state list resource.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;

import com.eldalia.android.greenmonster.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class Tab extends RadioButton {
    private static final String LOG_TAG = Tab.class.getSimpleName();
    
    public Tab(Context context) {
        super(context);
        init(context);
    }

    public Tab(Context context, AttributeSet attrs) {
        // Passing 0 as the default style means the theme's radio button style is not applied on
        // top of the XML attributes.
        super(context, attrs, 0);
        init(context);
    }
    
    private void init(Context context) {
        float sizeDip;
        
        int screenLayout = getResources().getConfiguration().screenLayout;
        // The size bits of screenLayout are masked out; only extra-large screens get 26dip text,
        // and all others get 12dip.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            sizeDip = 26f;
        } else {
            sizeDip = 12f;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDip);
        
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tab_bg));
        Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.myriad_pro_semibold));
        setTypeface(font);
        setGravity(Gravity.CENTER);
        
        ColorStateList colors = null;

        XmlResourceParser xrp = getResources().getXml(R.color.tab_fg);
        // A parse or read failure is logged and leaves colors null.
        try {
            colors = ColorStateList.createFromXml(getResources(), xrp);  
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "XmlPullParserException loading tab_fg ColorStateList", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException loading tab_fg ColorStateList", e);
        }
        // Closed after the try so the parser is released whether parsing succeeded or failed.
        xrp.close();
        
        setTextColor(colors);
        setFocusable(true);
        setClickable(true);
    }
}
