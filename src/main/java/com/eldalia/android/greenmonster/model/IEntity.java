package com.eldalia.android.greenmonster.model;

/**
 * Marker interface with no members.
 */
public interface IEntity<T> {

}
