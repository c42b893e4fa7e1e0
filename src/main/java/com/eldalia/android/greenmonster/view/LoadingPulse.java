/*
 * Animates a three-dot loading indicator beside a text label. start posts a delayed tick on the
 * view's Handler. Each tick advances a four-step counter, lights the next dot or resets all three,
 * and reposts itself while not paused. stop sets the pause flag and clears the queue, so the chain
 * ends and a later start begins a fresh one.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;

public class LoadingPulse extends LinearLayout {
    
    private View _first;
    private View _second;
    private View _third;
    private TextView _text;
    private static Typeface __font;
    
    public LoadingPulse(Context context) {
        super(context);
        init(context);
    }
    
    public LoadingPulse(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Creates the asset font once and keeps it in a static field shared by every instance.
     */
    public static Typeface getFont(Context context) {
        if (__font == null) {
            __font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.gotham_medium));
        }
        return __font;
    }
    
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_loading_pulse, this, true);
        
        _first = findViewById(R.id.first);
        _second = findViewById(R.id.second);
        _third = findViewById(R.id.third);
        _text = (TextView) findViewById(R.id.text);

        // The asset font is only applied outside the layout editor preview.
        if (!isInEditMode()) {
            _text.setTypeface(getFont(context));
        }
    }
    
    private final Handler _handler = new Handler();
    private final long INTERVAL_MS = 800;
    /**
     * Starts paused so the first start call is the one that posts a tick. A second start while
     * running does nothing, which keeps a single chain.
     */
    private boolean _isPaused = true;
    private int _currentUpdate = 0;
    public void start() {
        if (_isPaused) {
            _isPaused = false;
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doUpdate();
                }
            }, INTERVAL_MS);
        }
    }
    
    /**
     * Sets the flag and drops the tick already queued, so a later start runs the only chain.
     */
    public void stop() {
        _isPaused = true;
        _handler.removeCallbacksAndMessages(null);
    }
    
    private void doUpdate() {
        // The counter runs 1, 2, 3, 0 and repeats. From 0 the first tick gives 1 and lights the
        // first dot, the second and third ticks light the others, and the fourth wraps to 0 and
        // turns all off. One full cycle therefore takes 4 × 800 ms = 3200 ms.
        _currentUpdate ++;
        if (_currentUpdate >= 4) {
            _currentUpdate = 0;
        }
        
        if (_currentUpdate == 0) {
            turnOff(_first);
            turnOff(_second);
            turnOff(_third);
        } else if (_currentUpdate == 1) {
            turnOn(_first);
        } else if (_currentUpdate == 2) {
            turnOn(_second);
        } else if (_currentUpdate == 3) {
            turnOn(_third);
        }
        
        // Reposts only while running, so after stop the flag ends the chain even if a tick was
        // already executing.
        if (!_isPaused) {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doUpdate();
                }
            }, INTERVAL_MS);
        }
    }
    
    private void turnOn(View v) {
        v.setBackgroundResource(R.drawable.dot_themed);
    }
    
    private void turnOff(View v) {
        v.setBackgroundResource(R.drawable.dot_unthemed);
    }
}
