/*
 * Models a promo that references a Show and an Episode, along with a name, a description and a
 * large image URL. Its parcel form writes id, name, description, image entries as "NAME||url"
 * strings, and then the Show and the Episode as nested parcelables. The Parcel constructor reads
 * them back in that same order.
 */
package com.eldalia.android.greenmonster.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Promo extends DefaultEntity<Promo> {
	public static final Parcelable.Creator<Promo> CREATOR =
        new Parcelable.Creator<Promo>()
    {
        public Promo createFromParcel(Parcel in) {
            return new Promo(in);
        }

        public Promo[] newArray(int size) {
            return new Promo[size];
        }
    };
    
	public enum Image { 
		LARGE 
	};

	private int 	  				_id;
	private String 					_name;
	private String 					_description;
	private Map<Image, String>		_imageUrls;
	private Show					_show;
	private Episode					_episode;
	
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
	public String getDescription() {
		return _description;
	}
	public void setDescription(String description) {
		_description = description;
	}
	public Map<Image, String> getImageUrls() {
		return _imageUrls;
	}
	public void setImageUrls(Map<Image, String> imageUrls) {
		_imageUrls = imageUrls;
	}
	public Show getShow() {
		return _show;
	}
	public void setShow(Show show) {
		_show = show;
	}
	public Episode getEpisode() {
		return _episode;
	}
	public void setEpisode(Episode episode) {
		_episode = episode;
	}

	public Promo() {
	}

	public Promo(Parcel in) {
		_id = in.readInt();
		_name = in.readString();
		_description = in.readString();
		_imageUrls = new HashMap<Image, String>();
		List<String> imageUrls = new ArrayList<String>();
		in.readStringList(imageUrls);
		for (String s : imageUrls) {
			// Same encoding as Episode images: "LARGE||u" maps LARGE to u, and an entry with
			// nothing after the delimiter is skipped.
			String[] pieces = s.split(DELIMITER_ESCAPED);
			if (pieces.length > 1 && pieces[1].length() > 0) {
				_imageUrls.put(Image.valueOf(pieces[0]), pieces[1]);
			}
		}
		// Each nested object is read with its own class's loader; writeParcelable records the
		// class name, and a null written for either comes back as null.
		_show = (Show)in.readParcelable(Show.class.getClassLoader());
		_episode = (Episode)in.readParcelable(Episode.class.getClassLoader());	
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_name);
		dest.writeString(_description);

		List<String> imageUrls = new ArrayList<String>();
		// Image has only LARGE, so at most one entry is written.
		for (Image im : Image.values()) {
			if (_imageUrls.containsKey(im)) {
				imageUrls.add(im.toString() + DELIMITER + _imageUrls.get(im));
			}
		}
		dest.writeStringList(imageUrls);
		dest.writeParcelable(_show, flags);
		dest.writeParcelable(_episode, flags);
	}

}
