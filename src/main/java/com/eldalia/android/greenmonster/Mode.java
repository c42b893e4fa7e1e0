package com.eldalia.android.greenmonster;

public class Mode {
	/**
	 * verbose log statements etc
	 */
	public static final boolean IS_DEBUG = false;
}
