/*
 * List of segments with a transparent selector, a light gray divider and a transparent cache color
 * hint, which picks its selected row by the direction focus comes from.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ListView;

import com.eldalia.android.greenmonster.R;

public class SegmentsListView extends ListView {
	public static final String LOG_TAG = SegmentsListView.class.getSimpleName();
	
	public SegmentsListView(Context context) {
		super(context);
		init(context);
	}

	public SegmentsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		setClickable(false);
		setSelector(context.getResources().getDrawable(R.color.transparent));
		setDivider(context.getResources().getDrawable(R.color.ultraltgray));
		setCacheColorHint(Color.TRANSPARENT);
	}
	
	/**
	 * Selects the last row when focus arrives from below, otherwise the first row.
	 */
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		boolean focused = super.requestFocus(direction, previouslyFocusedRect);
		// The count check keeps an empty list from selecting row -1. With five rows, focus moving
		// up selects row 4, and every other case selects row 0.
		if (direction == FOCUS_UP && getAdapter() != null && getAdapter().getCount() > 0) {
			setSelection(getAdapter().getCount()-1);
		} else {
			setSelection(0);
		}
		return focused;
	}
}
