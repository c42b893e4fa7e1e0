/*
 * Base for the parcelable models: it shares a "||" field delimiter in literal and regex-escaped
 * forms, a date pattern for parcel text, and a describeContents of 0.
 */
package com.eldalia.android.greenmonster.model;

import android.os.Parcelable;

import java.text.SimpleDateFormat;

public abstract class DefaultEntity<T> implements IEntity<T>, Parcelable {

	protected static final String DELIMITER = "||";	
	protected static final String DELIMITER_ESCAPED = "\\|\\|";

	protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");

	public int describeContents() {
		return 0;
	}

}
