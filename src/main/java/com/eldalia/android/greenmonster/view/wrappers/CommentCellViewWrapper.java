/*
 * Holds the child views of one comment row, all looked up once when the wrapper is built, and
 * switches that row between two states. showMessage shows only the loading panel with a text and
 * hides the main content and the spinner. populateFrom hides the loading panel, shows the main
 * content and fills it from a Comment. Each of the two calls sets the visibility of both panels,
 * so either may follow the other on the same reused row.
 */
package com.eldalia.android.greenmonster.view.wrappers;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Comment;

public class CommentCellViewWrapper {
	public static final int[] IMAGE_IDS = { R.id.image };

	private View _baseView;
	private ViewGroup _main;
	private ImageView _image;
	private TextView _title;
	private TextView _timestamp;
	private TextView _details;
	private ViewGroup _loading;
	private TextView _loadingText;
	private ProgressBar _progress;

	public CommentCellViewWrapper(View baseView) {
		_baseView = baseView;

		_main = (ViewGroup)_baseView.findViewById(R.id.main);
		// The image view is found through IMAGE_IDS[0], so changing that array changes which view
		// getImage returns.
		_image = (ImageView)_baseView.findViewById(IMAGE_IDS[0]);
		_title = (TextView)_baseView.findViewById(R.id.title);
		_timestamp = (TextView)_baseView.findViewById(R.id.timestamp);
		_details = (TextView)_baseView.findViewById(R.id.details);
		_loading = (ViewGroup)_baseView.findViewById(R.id.loading);
		_loadingText = (TextView)_baseView.findViewById(R.id.loading_text);
		_progress = (ProgressBar)_baseView.findViewById(R.id.progress);

		// Fonts are set once here, not on each populate. The layout must contain loading_text,
		// title, timestamp and details: a missing id leaves the field null and these setTypeface
		// calls then throw a NullPointerException.
		Typeface regular = ShowApplication.getInstance().getFont(R.string.myriad_pro_regular);
		Typeface bold = ShowApplication.getInstance().getFont(R.string.myriad_pro_bold);
		_loadingText.setTypeface(regular);
		_title.setTypeface(bold);
		_timestamp.setTypeface(bold);
		_details.setTypeface(regular);
	}

	public ViewGroup getMain() {
		return _main;
	}

	public ImageView getImage() {
		return _image;
	}

	public TextView getTitle() {
		return _title;
	}

	public TextView getTimestamp() {
		return _timestamp;
	}

	public TextView getDetails() {
		return _details;
	}

	public ViewGroup getLoading() {
		return _loading;
	}

	public TextView getLoadingText() {
		return _loadingText;
	}

	public ProgressBar getProgress() {
		return _progress;
	}

	public void showMessage(String message) {
		getLoading().setVisibility(View.VISIBLE);
		getMain().setVisibility(View.GONE);
		// The spinner is hidden as well, so a row showing a message shows its text only.
		getProgress().setVisibility(View.GONE);
		getLoadingText().setText(message);
	}

	public void populateFrom(Comment comment) {
		getLoading().setVisibility(View.GONE);
		getMain().setVisibility(View.VISIBLE);

		// With no avatar URL the row keeps the placeholder and no tag, so a recycled row does not
		// show or load the previous comment's avatar.
		String imageUrl = comment.getAvatarUrl();
		if (imageUrl != null) {
			getImage().setImageResource(R.drawable.placeholder);
			getImage().setTag(imageUrl);
		} else {
			getImage().setImageResource(R.drawable.placeholder);
			getImage().setTag(null);
		}

		getTitle().setText(comment.getUser());
		// The posted time goes through the shared Util.SHORT_FORMAT, so every row filled by
		// populateFrom shows it in the same format.
		getTimestamp().setText(Util.SHORT_FORMAT.format(comment.getPosted()));
		getDetails().setText(comment.getContent());
	}

}
