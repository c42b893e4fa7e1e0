/*
 * Single-line, centered white title label that shows a promo's name in the shared asset font.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.model.Promo;

public class PromoTitle extends TextView {
	private Promo _promo;
    private static Typeface __font;
	
	/**
	 * Loaded once on first use; the static field shares one Typeface across all instances.
	 */
	public static Typeface getFont(Context context) {
		if (__font == null) {
			__font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.gotham_medium));
		}
		return __font;
	}
	
	public PromoTitle(Context context) {
		super(context);
		init(context);
	}
	
	public PromoTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		setMaxLines(1);
		setGravity(Gravity.CENTER);
		// The style is applied before the size, color and typeface below, so those explicit
		// settings override whatever the style defines.
		setTextAppearance(context, R.style.Bold);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
		setFocusable(false);
		setTextColor(0xFFFFFFFF);
		setTypeface(getFont(context));
	}
	
	public void setPromo(Promo promo) {
		_promo = promo;
		update();
	}
	
	private void update() {
		// Refreshed on every setPromo call, even when the same promo is set again.
		setText(_promo.getName());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
