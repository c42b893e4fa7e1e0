package com.eldalia.android.greenmonster.util;

/**
 * Describes whether or not an operation was successful.
 */
public interface IOperationResult {
	/**
	 * True when the operation succeeded.
	 */
	boolean isGood();
}
