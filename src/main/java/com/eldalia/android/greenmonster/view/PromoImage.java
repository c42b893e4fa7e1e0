/*
 * Remote image bound to a promo: setting a promo loads the promo's large image URL through the
 * inherited loader.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.eldalia.android.greenmonster.model.Promo;

public class PromoImage extends RemoteImageView {
	private Promo _promo;
	
    public PromoImage(Context context) {
        super(context);
        init(context);
    }
    
    public PromoImage(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init(context);
    }

	private void init(Context context) {
		
	}
	
	public void setPromo(Promo promo) {
		// Compares references, so setting the same Promo object again skips the reload.
		if (_promo != promo) {
			_promo = promo;
			update();
		}
	}
	
	public Promo getPromo() {
		return _promo;
	}
	
	private void update() {
		// A null promo keeps the image already shown.
		if (_promo == null) {
			return;
		}
		
		String imageUrl = _promo.getImageUrls().get(Promo.Image.LARGE);
		Log.d("PromoImage", "instance " + this.hashCode() + " update... setUrl(" + imageUrl + ")");
		setUrl(imageUrl);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only logs the inherited handling; the returned value is passed through unchanged.
		boolean val = super.onTouchEvent(event);
		Log.v("PromoImage", "onTouchEvent(" + event.toString() + ") = " + val);
		return val;
	}
}
