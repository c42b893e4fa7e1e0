package com.eldalia.android.greenmonster.util;

/**
 * Defines a no-frills IOperationResult implementation for use when an operation doesn't require any
 * sort of data to be returned.
 */
public class OperationResult implements IOperationResult {

	private boolean _result;
	
	/**
	 * Factory shorthand returning a new OperationResult wrapping the given flag.
	 */
	public static IOperationResult from(boolean result) {
		return new OperationResult(result);
	}
	
	public OperationResult(boolean result) {
		_result = result;
	}

	public boolean isGood() {
		return _result;
	}

	@Override
	public String toString() {
		// Only the flag's value shows up in logs, as "good" or "bad".
		return _result ? "good" : "bad";
	}
}
