/*
 * One entry in an episode's segment list: a name, an integer timecode and a summary. writeToParcel
 * and the Parcel constructor handle them as string, int, string, in that order.
 */
package com.eldalia.android.greenmonster.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Segment extends DefaultEntity<Segment> {
	public static final Parcelable.Creator<Segment> CREATOR =
        new Parcelable.Creator<Segment>()
    {
        public Segment[] newArray(int size) {
            return new Segment[size];
        }

        public Segment createFromParcel(Parcel in) {
            return new Segment(in);
        }
    };

	private String 					_name;
	private int 					_timecode;
	private String					_summary;

	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public int getTimecode() {
		return _timecode;
	}
	public void setTimecode(int timecode) {
		_timecode = timecode;
	}
	public String getSummary() {
		return _summary;
	}
	public void setSummary(String summary) {
		_summary = summary;
	}


	public Segment() {

	}

	/**
	 * The read order must mirror writeToParcel, since a Parcel carries no field names.
	 */
	public Segment(Parcel in) {
		_name = in.readString();
		_timecode = in.readInt();
		_summary = in.readString();	
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_name);
		dest.writeInt(_timecode);
		dest.writeString(_summary);
	}

}
