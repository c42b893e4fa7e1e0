/*
 * Collects static helpers for an Android app: stream-to-text reading, package version lookup,
 * cache directory resetting, formatting second counts as durations, walking and logging a view
 * tree, and looking up fields and methods by reflection with logged failures. The view dump runs
 * dumpViewToLog, which builds each line from debugIndent, debugFlags, debugPrivateFlags and
 * debugLayoutParams, the last using sizeToString and gravityToString. The reflection getters share
 * reflectFieldGetValue, which turns any access failure into null so that each typed getter can
 * return its caller-supplied fail value. No state is shared apart from the three date format
 * constants.
 */
package com.eldalia.android.greenmonster;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

public class Util {
	
	public static final SimpleDateFormat LONG_FORMAT = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
	public static final SimpleDateFormat SHORT_FORMAT = new SimpleDateFormat("MM.dd.yyyy  h:mm a");
	public static final SimpleDateFormat SHORT_DATE_ONLY = new SimpleDateFormat("M/dd/yy");
	
	/***
	 * convert an InputStream to a String
	 * 
	 * @param is - source InputStream
	 * @return complete String representation of the input stream
	 * @throws IOException
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		// The reader is never closed here, so the caller keeps ownership of the stream; the
		// platform default charset is used for decoding.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
	 
		String line = null;
	 
		while ((line = reader.readLine()) != null) {
			// readLine strips any line terminator, so every line, including the last, ends with a
			// single newline in the result, e.g. "a\r\nb" becomes "a\nb\n".
			sb.append(line+"\n");
		}
	 
		return sb.toString();
	}
	
	public static String getVersionName(PackageManager packageManager, String packageName) {
		String versionName;
		
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package yields this message text instead of null or an exception, so
			// callers can display the result directly.
			versionName = "unable to find package info by name: " + packageName;
		}
		
		return versionName;
	}
	
	/**
	 * delete all the files and directories in a directory, then delete the 
	 * directory and create it again.  creates the directory regardless, 
	 * but with empty contents
	 * 
	 * @param dir The directory to clean out and re-create
	 */
	public static void prepCacheDir(File dir) {
		if (dir.exists()) {
			//if the directory already exists, clear all its current contents
			File[] children = dir.listFiles();
			if (children != null) {
				for (File f : children) {
					if (f.isDirectory()) {
						// Recursing empties the subdirectory but also re-creates it, so the
						// following delete is what actually removes it; delete results are ignored
						// throughout.
						prepCacheDir(f);
						f.delete();
					} else {
						f.delete();
					}
				}
			}
		}
		dir.delete();
		// mkdirs also creates missing parent directories, so a directory that never existed is
		// still created.
		dir.mkdirs();
	}
	
	public static String secondsToShortDurationString(int seconds) {
		return secondsToShortDurationString(seconds, true, true);
	}
	
	public static String secondsToShortDurationString(int seconds, boolean zeroPad, boolean include00) {
		//convert seconds to periods of hours, minutes, etc.
		int hrs = seconds / 3600;
		// Worked example: 3725 seconds gives hrs 1, min (3725-3600)/60 = 2, and s 3725-3600-120 =
		// 5.
		int min = (seconds - (hrs * 3600)) / 60;
		int s = seconds - (hrs * 3600) - (min * 60);
		StringBuilder sb = new StringBuilder();
		
		// With the defaults, 3725 becomes "01:02:05" and 65 becomes "00:01:05"; with both flags
		// false, 65 becomes "1:05".
		if (hrs > 0) {
			//we have hours to display
			if ((hrs < 10) && zeroPad) {
				//..and need to zero-pad it
				sb.append("0");
			}
			sb.append(hrs + ":");
		} else {
			//we don't have hours to display
			if (include00) {
				sb.append("00:");
			}
		}
		
		//zero-pad minutes, if necessary
		if ((min < 10) && (zeroPad || include00)) {
			 sb.append("0");
		}
		// Minutes are always written, even when zero, so the output has at least the form "m:ss".
		sb.append(min + ":");
		
		//zero-pad seconds, if necessary
		if ((s < 10) && (sb.length() > 0)) {
			 // The minutes have already been appended at this point, so the builder is non-empty
			 // and seconds below ten get their leading zero.
			 sb.append("0");
		}
		sb.append(s);		
				
		return sb.toString();
	}
	
	public static String secondsToMediumDurationString(int seconds) {
		// Get minutes
		int minutes = seconds / 60;
		
		// Get hours
		int hours = seconds / 3600;
		
		// Remove number of leftover seconds from the minutes count (for display).
		seconds = seconds % 60;
		
		// Remove number of hours from minutes.
		minutes = minutes % 60;
		
		// Leftover seconds are dropped here: 3725 seconds gives "1h 2m", and anything under a
		// minute gives "0m".
		String runTime = minutes + "m";
		
		// Add number of hours to the string, if it's greater than 0.
		if (hours >= 1) {
			runTime = hours + "h " + runTime;
		}
		
		return runTime;
	}
	
	public static String secondsToLongDurationString(int seconds) {
		// Get minutes
		int minutes = seconds / 60;
		
		// Get hours
		int hours = seconds / 3600;
		
		// Remove number of leftover seconds from the minutes count (for display).
		seconds = seconds % 60;
		
		// Remove number of hours from minutes.
		minutes = minutes % 60;
		
		// Worked example: 3725 seconds gives "1 Hour, 2 Minutes, 5 Seconds"; under an hour only
		// the minutes and seconds part is returned.
		String runTime = minutes + " Minutes, " + seconds + " Seconds";
		
		// Add number of hours to the string, if it's greater than 0.
		if (hours >= 1) {
			// Add either "Hour" or "Hours" to string.
			if (hours == 1) {
				runTime = hours + " Hour, " + runTime;
			} else {
				runTime = hours + " Hours, " + runTime;
			}
		}
		
		return runTime;
	}
	
	public void recurseClickable(ViewGroup vg, boolean clickable) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			
		}
	}
	
	
	
	public static void recurseView(ViewVisitor visitor, View view) {
		recurseView(visitor, view, 0);
	}
	
	/**
	 * Walks depth-first in pre-order: the visitor sees a parent before its children, and each
	 * level down adds one to the depth.
	 */
	public static void recurseView(ViewVisitor visitor, View view, int recurseDepth) {
		visitor.visit(view, recurseDepth);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				recurseView(visitor, child, recurseDepth + 1);
			}
		}
	}
	
	/**
	 * Callback for recurseView; recurseDepth is 0 for the starting view unless the caller passes
	 * another start.
	 */
	public interface ViewVisitor {
		abstract void visit(View view, int recurseDepth);
	}
	
	
	
	public static void dumpViewToLog(String logTag, View rootView) {
		dumpViewToLog(logTag, 0, rootView);
	}
	
	/**
	 * The header line is indented one level less than the detail lines below it, so each view's
	 * details sit under its "+" entry.
	 */
	public static void dumpViewToLog(String logTag, int recurseDepth, View view) {
		String debugStr;
		
		debugStr = debugIndent(recurseDepth-1) + "+ " + view;
		
		// Check if it has an id.
		int id = view.getId();
		if (id != View.NO_ID) {
			debugStr += " (id=" + id + ")";
		}
		
		// Check if it has a tag.
		Object tag = view.getTag();
		if (tag != null) {
			debugStr += " (tag=" + tag + ")";
		}
		// Each piece goes out as its own debug log line under the given tag.
		Log.d(logTag, debugStr);
		
		if (view.isFocused()) {
			debugStr = debugIndent(recurseDepth) + " FOCUSED";
			Log.d(logTag, debugStr);
		}
		
		// Log frame
		debugStr = debugIndent(recurseDepth);
		debugStr += "frame={" + view.getLeft() + ", "
				+ view.getTop() + ", "
				+ view.getRight() + ", "
				+ view.getBottom() + "} "
				
				+ "scroll={" + view.getScrollX() 
				+ ", " + view.getScrollY()
				+ "} ";
		Log.d(logTag, debugStr);
		
		// Log padding (if set)
		if (view.getPaddingLeft() != 0 || view.getPaddingTop() != 0 || view.getPaddingRight() != 0 || view.getPaddingBottom() != 0) {
			debugStr = debugIndent(recurseDepth);
			debugStr += "padding={" + view.getPaddingLeft() + ", " + view.getPaddingTop() + ", " + view.getPaddingRight() + ", " + view.getPaddingBottom() + "}";
			Log.d(logTag, debugStr);
		}
		
		// Log measured width and height
		debugStr = debugIndent(recurseDepth);
		debugStr += "mMeasureWidth=" + view.getMeasuredWidth() + " mMeasureHeight=" + view.getMeasuredHeight();
		Log.d(logTag, debugStr);
		
		// Log layout params
		debugStr = debugIndent(recurseDepth);
		// A view that has not been attached to a parent may have no layout params; that case is
		// logged as a line instead of being dereferenced.
		if (view.getLayoutParams() == null) {
			debugStr += "BAD! no layout params";
		} else {
			debugStr = debugLayoutParams(view.getLayoutParams(), debugStr);
		}
		Log.d(logTag, debugStr);
		
		debugStr = debugIndent(recurseDepth);
		debugStr += "flags={";
		debugStr += debugFlags(view);
		debugStr += "}";
		Log.d(logTag, debugStr);
		
		debugStr = debugIndent(recurseDepth);
		debugStr += "privateFlags={";
		debugStr += debugPrivateFlags(view);
		debugStr += "}";
		Log.d(logTag, debugStr);
	}
	
	/**
	 * Builds a space-separated list of focusability and visibility; a visibility outside the three
	 * known constants is printed as its raw number.
	 */
	private static String debugFlags(View view) {
		String flagsStr = "";
		int flags = 0;
		
		// Check if focusable.
		if (view.isFocusable()) {
			flagsStr += "TAEKS_FOCUS";
			flags++;
		}
		
		// Check if takes focus in touch mode.
		if (view.isFocusableInTouchMode()) {
			flagsStr += (flags > 0 ? " " : "") + "TAKES_FOCUS_IN_TOUCH";
		}
		
		// Check if visibility is VISIBLE.
		if (view.getVisibility() == View.VISIBLE) {
			flagsStr += (flags > 0 ? " " : "") + "VISIBLE";
		} 
		// Check if visibility is GONE.
		else if (view.getVisibility() == View.GONE) {
			flagsStr += (flags > 0 ? " " : "") + "GONE";
		} 
		// Check if visibility is INVISIBLE.
		else if (view.getVisibility() == View.INVISIBLE) {
			flagsStr += (flags > 0 ? " " : "") + "INVISIBLE";
		} else {
			flagsStr += (flags > 0 ? " " : "") + "visibility=" + view.getVisibility();
		}	
		
		return flagsStr;
	}
	
	/**
	 * Lists the focused, selected, enabled and pressed states that are currently true, separated
	 * by spaces; an empty string means none apply.
	 */
	private static String debugPrivateFlags(View view) {
		String privateFlagsStr = "";
		int flags = 0;
		
		// Check for focus.
		if (view.isFocused()) {
			privateFlagsStr += "FOCUSED";
			flags++;
		}
		
		// Check for selected.
		if (view.isSelected()) {
			privateFlagsStr += (flags > 0 ? " " : "") + "SELECTED";
			flags++;
		}
		
		// Check for enabled.
		if (view.isEnabled()) {
			privateFlagsStr += (flags > 0 ? " " : "") + "ENABLED";
			flags++;
		}
		
		// Check for pressed.
		if (view.isPressed()) {
			privateFlagsStr += (flags > 0 ? " " : "") + "PRESSED";
		}
		
		return privateFlagsStr;
	}
	
	/**
	 * Depth d produces (2d+3)*2 spaces: 0 gives 6 and -1 gives 2; below -1 the builder capacity
	 * goes negative and construction throws.
	 */
	public static String debugIndent(int depth) {
		StringBuilder spaces = new StringBuilder((depth * 2 + 3) * 2);
		for (int i = 0; i < (depth * 2) + 3; i++) {
			spaces.append(' ').append(' ');
		}
		return spaces.toString();
	}
	
	/**
	 * Appends to the given prefix the layout params' fully qualified class name, width and height,
	 * plus weight and gravity for linear layouts or gravity for frame layouts.
	 */
	public static String debugLayoutParams(ViewGroup.LayoutParams lp, String output) {
		String lpName = "";
		String otherValues = "";
		
		// Get layout name
		lpName = lp.getClass().getName();
		
		// Append layout params to string.
		otherValues += "width=" + sizeToString(lp.width) + ", height=" + sizeToString(lp.height);
		
		if (lp instanceof LinearLayout.LayoutParams) {
			otherValues += ", weight=" + ((LinearLayout.LayoutParams) lp).weight + 
						   ", gravity=" + gravityToString(((LinearLayout.LayoutParams) lp).gravity);
		} else if (lp instanceof FrameLayout.LayoutParams) {
			otherValues += ", gravity=" + gravityToString(((FrameLayout.LayoutParams) lp).gravity);
		}
		
		output += lpName + "={ " + otherValues + " }";
		
		return output;
	}
	
	public static String sizeToString(int size) {
		if (size == ViewGroup.LayoutParams.WRAP_CONTENT) {
			return "wrap-content";
		} else if (size == ViewGroup.LayoutParams.FILL_PARENT) {
			return "fill-parent";
		} else {
			return String.valueOf(size);
		}
	}
	
	public static String gravityToString(int gravity) {
		String debugStr;
		
		// Only exact matches are named; combined gravities such as TOP|LEFT fall through to the
		// default and print as an integer.
		switch (gravity) {
			case -1:
			case Gravity.NO_GRAVITY:
				debugStr = "NONE";
				break;
			case Gravity.TOP:
				debugStr = "TOP";
				break;
			case Gravity.BOTTOM:
				debugStr = "BOTTOM";
				break;
			case Gravity.LEFT:
				debugStr = "LEFT";
				break;
			case Gravity.RIGHT:
				debugStr = "RIGHT";
				break;
			case Gravity.CENTER_VERTICAL:
				debugStr = "CENTER_VERTICAL";
				break;
			case Gravity.FILL_VERTICAL:
				debugStr = "FILL_VERTICAL";
				break;
			case Gravity.CENTER_HORIZONTAL:
				debugStr = "CENTER_HORIZONTAL";
				break;
			case Gravity.FILL_HORIZONTAL:
				debugStr = "FILL_HORIZONTAL";
				break;
			case Gravity.CENTER:
				debugStr = "CENTER";
				break;
			case Gravity.FILL:
				debugStr = "FILL";
				break;
			default:
				debugStr = String.valueOf(gravity);
				break;
		}
		
		return debugStr;
	}
	
	public static Field reflectField(String logTag, Class<?> clazz, String fieldName) {
		Field f = null;
		try {
			// getDeclaredField sees only fields declared on this exact class, not inherited ones;
			// on failure the error is logged and null is returned.
			f = clazz.getDeclaredField(fieldName);
		} catch (SecurityException e) {
			Log.e(logTag, "got SecurityException calling " + clazz.getSimpleName() + ".getDeclaredField(\"" + fieldName + "\")", e);
		} catch (NoSuchFieldException e) {
			Log.e(logTag, "got NoSuchFieldException calling " + clazz.getSimpleName() + ".getDeclaredField(\"" + fieldName + "\")", e);
		}
		return f;
	}
	
	public static Object reflectFieldGetObject(String logTag, Field field, Object object, Object failValue) {
		Object value = reflectFieldGetValue(logTag, field, object);
		// A field that really holds null cannot be told apart from a failed read; both give
		// failValue.
		if (value == null) {
			value = failValue;
		}
		return value;
	}
	
	public static int reflectFieldGetInt(String logTag, Field field, Object object, int failValue) {
		Object value = reflectFieldGetValue(logTag, field, object);
		if (value == null) {
			return failValue;
		} else {
			// The boxed value must be an Integer: reading a long or short field here throws
			// ClassCastException, which is not caught.
			return ((Integer) value).intValue();
		}
	}
	
	public static long reflectFieldGetLong(String logTag, Field field, Object object, long failValue) {
		Object value = reflectFieldGetValue(logTag, field, object);
		if (value == null) {
			return failValue;
		} else {
			// Same rule as the int getter: the field's boxed type must be Long or the cast throws.
			return ((Long) value).longValue();
		}
	}
	
	public static boolean reflectFieldGetBoolean(String logTag, Field field, Object object, boolean failValue) {
		Object value = reflectFieldGetValue(logTag, field, object);
		if (value == null) {
			return failValue;
		} else {
			// Same rule again: the boxed type must be Boolean.
			return ((Boolean) value).booleanValue();
		}
	}
	
	private static Object reflectFieldGetValue(String logTag, Field field, Object object) {
		Object value = null;
		try {
			// For a static field the object argument is ignored; for an instance field a null
			// object throws NullPointerException, which is not caught. Access to a field that is
			// not accessible is logged and yields null.
			value = field.get(object);
		} catch (IllegalArgumentException e) {
			Log.e(logTag, "got IllegalArgumentException while " + field.getType().getSimpleName() + " value from " + object + " DF " + field.getName(), e);
		} catch (IllegalAccessException e) {
			Log.e(logTag, "got IllegalAccessException while " + field.getType().getSimpleName() + " value from " + object + " DF " + field.getName(), e);
		}
		return value;
	}
	
	public static Method reflectMethod(String logTag, Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		Method method = null;
		try {
			// Like reflectField, this finds only methods declared on clazz itself, matching the
			// exact parameter types, and returns null after logging on failure.
			method = clazz.getDeclaredMethod(methodName, parameterTypes);
		} catch (SecurityException e) {
			Log.e(logTag, "got SecurityException calling " + clazz.getSimpleName() + ".getDeclaredMethod(\"" + methodName + "\", " + paramsToString(parameterTypes) + ")", e);
		} catch (NoSuchMethodException e) {
			Log.e(logTag, "got NoSuchMethodException calling " + clazz.getSimpleName() + ".getDeclaredMethod(\"" + methodName + "\", " + paramsToString(parameterTypes) + ")", e);
		}
		return method;
	}
	
	/**
	 * Formats the parameter types for the log message, e.g. String and int give "{String, int}"
	 * and no types give "{}".
	 */
	private static String paramsToString(Class<?>... parameterTypes) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 0; i < parameterTypes.length; i++) {
			sb.append(parameterTypes[i].getSimpleName());
			if (i < parameterTypes.length - 1) {
				sb.append(", ");
			}
		}
		sb.append("}");
		return sb.toString();
	}

}
