/*
 * Builds the untitled, non-cancelable network-error dialog. create wires the quit listener and
 * either wires the try-again button or hides it. The setters change the quit label and the message
 * afterwards.
 */
package com.eldalia.android.greenmonster;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * The network error dialog: a message, a try-again button and a quit button.
 */
public class ErrorDialog extends Dialog {

	private ErrorDialog(Activity activity) {
		super(activity);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_network_error);
		// Back can't dismiss the dialog, so the user has to press one of its buttons.
		setCancelable(false);
	}

	/**
	 * A null tryAgainListener hides the try-again button.
	 */
	public static ErrorDialog create(Activity activity, View.OnClickListener quitListener, View.OnClickListener tryAgainListener) {
		ErrorDialog dialog = new ErrorDialog(activity);
		dialog.findViewById(R.id.button_quit).setOnClickListener(quitListener);
		Button tryAgain = (Button) dialog.findViewById(R.id.button_try_again);
		if (tryAgainListener == null) {
			// GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
			tryAgain.setVisibility(View.GONE);
		} else {
			tryAgain.setOnClickListener(tryAgainListener);
		}
		return dialog;
	}

	public void setQuitText(String text) {
		((Button) findViewById(R.id.button_quit)).setText(text);
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.message)).setText(message);
	}
}
