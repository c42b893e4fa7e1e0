/*
 * Turns single taps on a SurfaceView into calls to registered TapListeners. Every touch event goes
 * to a GestureDetector, and its single-tap-up callback hands the event to each listener in turn.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SurfaceView that tells each of its TapListeners of a tap.
 */
public class TappableSurfaceView extends SurfaceView {
	/**
	 * A copy-on-write list lets a listener add or remove listeners from inside onTap; the loop
	 * keeps iterating over the snapshot it started with.
	 */
	private final List<TapListener> _listeners = new CopyOnWriteArrayList<TapListener>();
	private GestureDetector _gestures;

	public TappableSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public TappableSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		_gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (TapListener listener : _listeners) {
					listener.onTap(e);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_gestures.onTouchEvent(event);
		// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
		// coming, so the detector gets to see the up that makes a tap.
		return true;
	}

	public void addTapListener(TapListener listener) {
		// No duplicate check: a listener added twice is called twice per tap.
		_listeners.add(listener);
	}

	public void removeTapListener(TapListener listener) {
		_listeners.remove(listener);
	}

	public interface TapListener {
		void onTap(MotionEvent event);
	}
}
