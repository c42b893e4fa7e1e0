/*
 * Carries one video stream's bitrate and URL and passes them between processes as a Parcelable,
 * rebuilt through CREATOR.
 */
package com.eldalia.android.greenmonster.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoTarget extends DefaultEntity<VideoTarget> {

    private int _bitrate;
    private String _url;

    public static final Parcelable.Creator<VideoTarget> CREATOR = new Parcelable.Creator<VideoTarget>() {
        public VideoTarget createFromParcel(Parcel in) {
            return new VideoTarget(in);
        }

        public VideoTarget[] newArray(int size) {
            return new VideoTarget[size];
        }
    };

    public int getBitrate() {
        return _bitrate;
    }

    public void setBitrate(int bitrate) {
        _bitrate = bitrate;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public VideoTarget() {
    }

    /**
     * Reads bitrate then URL, the order writeToParcel writes them; swapping either side would
     * misread both fields.
     */
    public VideoTarget(Parcel in) {
        _bitrate = in.readInt();
        _url = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_bitrate);
        dest.writeString(_url);
    }

}
