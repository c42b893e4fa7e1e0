/*
 * Holds a user comment and moves it between components as a Parcelable. writeToParcel writes user,
 * avatar URL, posted date, content and id as five strings, and the Parcel constructor reads them
 * back in that same order, so the two must change together. The date travels as text in the shared
 * DATE_FORMATTER pattern.
 */
package com.eldalia.android.greenmonster.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

/**
 * Represents a user comment
 */
public class Comment extends DefaultEntity<Comment> {
	public static final Parcelable.Creator<Comment> CREATOR =
        new Parcelable.Creator<Comment>()
    {
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
        
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }
    };
    
	private String			 _user;
	private String			 _avatarUrl;
	private Date			 _posted;
	private String			 _content;
	private String           _id;
	
	public String getUser() {
		return _user;
	}
	public void setUser(String user) {
		_user = user;
	}
	public String getAvatarUrl() {
		return _avatarUrl;
	}
	public void setAvatarUrl(String avatarUrl) {
		_avatarUrl = avatarUrl;
	}
	public Date getPosted() {
		return _posted;
	}
	public void setPosted(Date posted) {
		_posted = posted;
	}
	public String getContent() {
		return _content;
	}
	public void setContent(String content) {
		_content = content;
	}
	public String getId() {
	    return _id;
	}
	public void setId(String id) {
	    _id = id;
	}

	public Comment() {
		
	}
	public Comment(Parcel in) {
		_user = in.readString();
		_avatarUrl = in.readString();
		String dateString = in.readString();
		// If the date string fails to parse, the comment keeps the current time as its posted date
		// instead of failing.
		Date date = new Date();
		try {
			date = DATE_FORMATTER.parse(dateString);
		} catch (ParseException e) {
			Log.e(getClass().getSimpleName(), "unexpected parse exception trying to convert " + dateString + " to date", e);
		}
		_posted = date;
		_content = in.readString();
		_id = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_user);
		dest.writeString(_avatarUrl);
		// The yyyy-MM-dd-HH.mm.ss pattern keeps seconds through the round trip but drops
		// milliseconds.
		dest.writeString(DATE_FORMATTER.format(_posted));
		dest.writeString(_content);
		dest.writeString(_id);
	}
	
	@Override
	public String toString() {
		return _user + " " + _avatarUrl + " " + _posted + " " + _content;
	}
}
