/*
 * Builds a title bar from an inflated layout, with an optional remote logo and an optional action
 * button, both in a font from ShowApplication. setImage shows or hides the logo and moves the
 * title: with no logo the title gets a 12dp left inset. setActionButton shows the button only
 * while a click listener is set.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;

public class Heading extends LinearLayout {

	private RemoteImageView _miniLogo;
	private TextView _title;
	/**
	 * The null here is replaced in init by the button found in the layout.
	 */
	private Button _actionButton = null;
	
	public Heading(Context context) {
		super(context);
		init(context);
	}

	public Heading(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_heading, this, true);
		
		_miniLogo = (RemoteImageView) findViewById(R.id.mini_logo);
		
		_title = (TextView) findViewById(R.id.title);
		Typeface gothamMedium = ShowApplication.getInstance().getFont(R.string.gotham_medium);
		_title.setTypeface(gothamMedium);
		
		_actionButton = (Button) findViewById(R.id.share);
		_actionButton.setTypeface(gothamMedium);

		// Starts with the logo hidden and the title inset, until a caller passes a URL.
		setImage(null);
	}

	public void setTitle(String title) {
		_title.setText(title);
	}
	
	public void setImage(String url) {
		if (url != null) {
			_miniLogo.setUrl(url);
			_miniLogo.setVisibility(View.VISIBLE);
			// The visible logo sits at the left, so the title needs no inset of its own.
			_title.setPadding(0, 0, 0, 0);
		} else {
			_miniLogo.setVisibility(View.GONE);
			_title.setPadding(paddingLeft(), 0, 0, 0);
		}
	}

	private int paddingLeft() {
		// Converts 12dp to pixels for the current density, so density 1.5 gives 18px. The int cast
		// drops any fraction: 15.96 becomes 15.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				12,
				getContext().getResources().getDisplayMetrics());
		return (int) px;
	}
	
	public void clearActionButton() {
		setActionButton(null);
	}

	public void setActionButton(OnClickListener onClickListener) {
		if (onClickListener != null) {
			_actionButton.setVisibility(View.VISIBLE);
			_actionButton.setOnClickListener(onClickListener);
		} else {
			_actionButton.setVisibility(View.GONE);
			// Removing the listener stops the old handler from staying attached while the button
			// is hidden.
			_actionButton.setOnClickListener(null);
		}
	}

}
