/*
 * Gives lazy, cached access to the single text view of a message row; the lookup is retried while
 * it returns null.
 */
package com.eldalia.android.greenmonster.view.wrappers;

import android.view.View;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;

public class SimpleMessageCellWrapper {

	private View _baseView;
	private TextView _text;

	public SimpleMessageCellWrapper(View baseView) {
		_baseView = baseView;
	}

	public TextView getText() {
		if (_text == null) {
			_text = (TextView)_baseView.findViewById(R.id.text);
		}

		return _text;
	}

}
