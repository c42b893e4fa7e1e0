/*
 * Progress listener that also receives a cursor and an empty-result notice.
 */
package com.eldalia.android.greenmonster.util;

public interface ICursoredProgressListener<T> extends IProgressListener<T> {
	void setCursor(String cursor);
	void notifyEmpty();
}
