/*
 * Gives access to an episode row's image, title, duration and published views, each looked up on
 * first request and then cached in its field.
 */
package com.eldalia.android.greenmonster.view.wrappers;

import android.view.View;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.view.RemoteImageView;

public class EpisodeCellViewWrapper {

	private View _baseView;
	private RemoteImageView _image;
	private TextView _title;
	private TextView _duration;
	private TextView _published;

	public EpisodeCellViewWrapper(View baseView) {
		_baseView = baseView;
	}

	public RemoteImageView getImage() {
		// The lookup repeats on every call while findViewById keeps returning null, for instance
		// when the layout lacks the id. Once the view is found, the cached one is reused.
		if (_image == null) {
			_image = (RemoteImageView)_baseView.findViewById(R.id.image);
		}

		return _image;
	}

	public TextView getTitle() {
		if (_title == null) {
			_title = (TextView)_baseView.findViewById(R.id.title);
		}

		return _title;
	}

	public TextView getDuration() {
		if (_duration == null) {
			_duration = (TextView)_baseView.findViewById(R.id.duration);
		}

		return _duration;
	}

	public TextView getPublished() {
		if (_published == null) {
			_published = (TextView)_baseView.findViewById(R.id.published);
		}

		return _published;
	}
}
