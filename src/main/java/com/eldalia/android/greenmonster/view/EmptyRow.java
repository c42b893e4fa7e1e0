/*
 * Shows one line of message text in a row inflated from row_empty, set in the font that the
 * myriad_pro_regular string resource points to, for lists with nothing else to show.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;

public class EmptyRow extends FrameLayout {
    private TextView _text;
    
    public EmptyRow(Context context) {
        super(context);
        init(context);
    }
    
    public EmptyRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_empty, this, true);
        _text = (TextView) findViewById(R.id.text);

        // The string resource names the font's asset path, and each EmptyRow loads its own
        // Typeface from it.
        Typeface regular = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.myriad_pro_regular));
        _text.setTypeface(regular);
    }
    
    public void setText(String text) {
        _text.setText(text);
    }
}
