/*
 * Holds the views of a row with a title, a subtitle, a shadow image and a loading panel. The
 * constructor looks up the title, subtitle and loading text at once because it sets their fonts.
 * The main group, the shadow image and the loading group are found only when their getter is first
 * called, and are cached after that. getBaseView returns the row's root view itself.
 */
package com.eldalia.android.greenmonster.view.wrappers;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.view.ShadowImageView;

public class ThreePartCellWrapper {
	public static final int[] IMAGE_IDS = { R.id.image };

	private View _baseView;
	private ViewGroup _main;
	private TextView _title;
	private TextView _subtitle;
	private ShadowImageView _shadow;
	private ViewGroup _loading;
	private TextView _loadingText;

	public ThreePartCellWrapper(View baseView) {
		_baseView = baseView;
		_title = (TextView)_baseView.findViewById(R.id.title);
		_subtitle = (TextView)_baseView.findViewById(R.id.subtitle);
		_loadingText = (TextView)_baseView.findViewById(R.id.loading_text);

		Typeface semibold = ShowApplication.getInstance().getFont(R.string.myriad_pro_semibold);
		Typeface bold = ShowApplication.getInstance().getFont(R.string.myriad_pro_bold);
		_loadingText.setTypeface(semibold);
		_title.setTypeface(bold);
		_subtitle.setTypeface(semibold);
	}

	public View getBaseView() {
		return _baseView;
	}

	public ViewGroup getMain() {
		// As with the other lazy getters, the search is repeated while the result is null, and the
		// cast requires that the main id names a ViewGroup.
		if (_main == null) {
			_main = (ViewGroup)_baseView.findViewById(R.id.main);
		}

		return _main;
	}

	public TextView getTitle() {
		return _title;
	}

	public TextView getSubtitle() {
		return _subtitle;
	}

	public ShadowImageView getShadow() {
		if (_shadow == null) {
			// The shadow is looked up under the shadow_image id.
			_shadow = (ShadowImageView)_baseView.findViewById(R.id.shadow_image);
		}

		return _shadow;
	}

	public ViewGroup getLoading() {
		if (_loading == null) {
			_loading = (ViewGroup)_baseView.findViewById(R.id.loading);
		}

		return _loading;
	}

	public TextView getLoadingText() {
		return _loadingText;
	}
}
