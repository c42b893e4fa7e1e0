/*
 * Empty marker interface; every parser here reaches it through DefaultParser.
 */
package com.eldalia.android.greenmonster.model.parsing;

public interface IParser {

}
