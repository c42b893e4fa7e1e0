/*
 * Wraps a loading row. The text view is looked up at construction so its semibold font is applied
 * once, while the progress bar is found only on first request and then cached.
 */
package com.eldalia.android.greenmonster.view.wrappers;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;

public class LoadingCellWrapper {

	private View _baseView;
	private ProgressBar _progress;
	private TextView _text;

	public LoadingCellWrapper(View baseView) {
		_baseView = baseView;
		_text = (TextView)_baseView.findViewById(R.id.text);

		// The layout must contain the text id, or setTypeface throws on the null field.
		Typeface semibold = ShowApplication.getInstance().getFont(R.string.myriad_pro_semibold);
		_text.setTypeface(semibold);
	}

	public ProgressBar getProgress() {
		if (_progress == null) {
			_progress = (ProgressBar)_baseView.findViewById(R.id.progress);
		}

		return _progress;
	}

	public TextView getText() {
		return _text;
	}

}
