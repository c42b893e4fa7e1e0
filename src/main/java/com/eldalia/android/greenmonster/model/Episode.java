/*
 * Models one episode and its parcel form. Besides plain fields it holds image URLs keyed by Image,
 * video targets keyed by Qualities, and a list of Segments. writeToParcel and the Parcel
 * constructor must keep the same order: scalars, the date as formatted text, image entries as
 * "NAME||url" strings, targets in a Bundle keyed by quality name, segments as a parcelable array,
 * and the thread ident last.
 */
package com.eldalia.android.greenmonster.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Episode extends DefaultEntity<Episode> {
	public static final Parcelable.Creator<Episode> CREATOR =
        new Parcelable.Creator<Episode>()
    {
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
    
	public static enum Image { 
		MINI,
		SMALL, 
		MEDIUM, 
		LARGE 
	};
	
	/**
	 * Constant names double as parcel keys, so renaming one stops parcels holding the old name
	 * from decoding.
	 */
	public static enum Qualities { 
		HD720P30, 
		HD, 
		LARGE, 
		SMALL 
	};


	private int 	  				_id;
	private String 					_name;
	private String					_number;
	private String					_summary;
	private int						_duration;
	private Date					_published;
	private Map<Image, String>		_imageUrls;
	private Map<Qualities, VideoTarget> _targets;
	private List<Segment>			_segments;
	private String 					_threadIdent;
	
	public int getId() {
		return _id;
	}
	public void setId(int id) {
		_id = id;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public String getNumber() {
		return _number;
	}
	public void setNumber(String number) {
		_number = number;
	}
	public String getSummary() {
		return _summary;
	}
	public void setSummary(String summary) {
		_summary = summary;
	}
	public int getDuration() {
		return _duration;
	}
	public void setDuration(int duration) {
		_duration = duration;
	}
	public Date getPublished() {
		return _published;
	}
	public void setPublished(Date published) {
		_published = published;
	}
	public Map<Image, String> getImageUrls() {
		return _imageUrls;
	}
	public void setImageUrls(Map<Image, String> imageUrls) {
		_imageUrls = imageUrls;
	}
	public Map<Qualities, VideoTarget> getTargets() {
		return _targets;
	}
	public void setTargets(Map<Qualities, VideoTarget> targets) {
		this._targets = targets;
	}
	public List<Segment> getSegments() {
		return _segments;
	}
	public void setSegments(List<Segment> segments) {
		this._segments = segments;
	}
	public String getThreadIdent() {
		return _threadIdent;
	}
	public void setThreadIdent(String threadIdent) {
		_threadIdent = threadIdent;
	}

	public Episode() {
		
	}
	
	public Episode(Parcel in) {
		_id = in.readInt();
		_name = in.readString();
		_number = in.readString();
		_summary = in.readString();
		_duration = in.readInt();
		String dateString = in.readString();
		// On a parse failure the published date falls back to the current time.
		Date date = new Date();
		try {
			date = DATE_FORMATTER.parse(dateString);
		} catch (ParseException e) {
			Log.e(getClass().getSimpleName(), "unexpected parse exception trying to convert " + dateString + " to date", e);
		}
		_published = date;
		_imageUrls = new HashMap<Image, String>();
		List<String> imageUrls = new ArrayList<String>();
		in.readStringList(imageUrls);
		for (String s : imageUrls) {
			// The regex form splits on the literal "||": "SMALL||u" gives ["SMALL", "u"], while
			// "SMALL||" gives one piece because trailing empty strings are dropped, so that entry
			// is skipped.
			String[] pieces = s.split(DELIMITER_ESCAPED);
			if (pieces.length > 1 && pieces[1].length() > 0) {
				// A first piece that names no Image constant makes valueOf throw
				// IllegalArgumentException.
				_imageUrls.put(Image.valueOf(pieces[0]), pieces[1]);
			}
		}
		_targets = new HashMap<Qualities, VideoTarget>();
		Bundle bundle = in.readBundle();
		// The bundle needs this class loader to rebuild VideoTarget objects from their parcels.
		bundle.setClassLoader(getClass().getClassLoader());
		for (String key : bundle.keySet()) {
			VideoTarget target = (VideoTarget)bundle.getParcelable(key);
			// Keys are the Qualities names written by writeToParcel.
			_targets.put(Qualities.valueOf(key), target);
		}
		
		_segments = new ArrayList<Segment>();
		Parcelable[] parcelables = in.readParcelableArray(Segment.class.getClassLoader());
		// Entries that are not Segments are left out.
		for (Parcelable parc : parcelables) {
			if (parc instanceof Segment) {
				_segments.add((Segment)parc);
			}
		}
		
		_threadIdent = in.readString();	
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_name);
		dest.writeString(_number);
		dest.writeString(_summary);
		dest.writeInt(_duration);
		// Requires _published to be set, since the formatter needs a date.
		dest.writeString(DATE_FORMATTER.format(_published));
		List<String> imageUrls = new ArrayList<String>();
		// Walks the enum rather than the map, so entries go out in declaration order and constants
		// missing from the map are skipped.
		for (Image im : Image.values()) {
			if (_imageUrls.containsKey(im)) {
				imageUrls.add(im.toString() + DELIMITER + _imageUrls.get(im));
			}
		}
		dest.writeStringList(imageUrls);
		Bundle bundle = new Bundle();
		for (Qualities qual : Qualities.values()) {
			if (_targets.containsKey(qual)) {
				bundle.putParcelable(qual.toString(), _targets.get(qual));
			}
		}
		dest.writeBundle(bundle);
		// Segments are written as a typed array, so the reader gets Parcelable objects back and
		// can filter them by type.
		dest.writeParcelableArray(_segments.toArray(new Segment[_segments.size()]), flags);
		dest.writeString(_threadIdent);
	}

}
