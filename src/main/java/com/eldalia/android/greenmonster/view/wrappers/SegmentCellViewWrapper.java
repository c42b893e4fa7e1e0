/*
 * Binds a Segment to one list row. The constructor looks up the heading, title, timecode and
 * details views and sets their fonts once. populateFrom may then be called again and again on the
 * same row, and each call overwrites the three texts.
 */
package com.eldalia.android.greenmonster.view.wrappers;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Segment;

public class SegmentCellViewWrapper {

	private View _baseView;
	private LinearLayout _heading;
	private TextView _title;
	private TextView _timecode;
	private TextView _details;

	public SegmentCellViewWrapper(View baseView) {
		_baseView = baseView;

		_heading = (LinearLayout)_baseView.findViewById(R.id.heading);
		_title = (TextView)_baseView.findViewById(R.id.title);
		_timecode = (TextView)_baseView.findViewById(R.id.timecode);
		_details = (TextView)_baseView.findViewById(R.id.details);

		Typeface regular = ShowApplication.getInstance().getFont(R.string.myriad_pro_regular);
		Typeface bold = ShowApplication.getInstance().getFont(R.string.myriad_pro_bold);
		_title.setTypeface(bold);
		_timecode.setTypeface(bold);
		_details.setTypeface(regular);
	}

	public LinearLayout getHeading() {
		return _heading;
	}

	public TextView getTitle() {
		return _title;
	}

	public TextView getTimecode() {
		return _timecode;
	}

	public TextView getDetails() {
		return _details;
	}

	public void populateFrom(Segment segment) {
		// populateFrom writes through the fields directly and leaves the heading untouched;
		// callers reach the heading only through getHeading.
		_title.setText(segment.getName());
		// The timecode is passed as seconds to Util.secondsToShortDurationString, which builds the
		// shown text. Both flags are the same for every segment row.
		_timecode.setText(Util.secondsToShortDurationString(segment.getTimecode(), true, false));
		_details.setText(segment.getSummary());
	}

}
