/*
 * Progress listener that is also told the total item count.
 */
package com.eldalia.android.greenmonster.util;

public interface IPaginatedProgressListener<T> extends IProgressListener<T> {
	void setTotal(int total);
}
