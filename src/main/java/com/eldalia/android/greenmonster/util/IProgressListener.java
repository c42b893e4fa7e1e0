package com.eldalia.android.greenmonster.util;

/**
 * For reporting the progress of a long-running task back to its caller.
 *
 * @param <T> The type of progress object to report.
 */
public interface IProgressListener<T> {
	
	/**
	 * Can be called multiple times to report progress.
	 *
	 * @param progress The progress object
	 */
	void publishProgress(T progress);
}
