/*
 * Carries a server reply of status, error text and display timestamp, built by Gson from JSON or
 * rebuilt from an Android Parcel. writeToParcel and the private Parcel constructor must stay in
 * step: both use the order error, status, displayTimestamp, and reordering one side alone would
 * misread the fields.
 */
package com.zenrilor.messaging.crushh.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MeiResponse implements Parcelable {

    @SerializedName("display_timestamp")
    private long displayTimestamp;

    private String error;
    private String status;

    public long getDisplayTimestamp() {
        return displayTimestamp;
    }

    public MeiResponse() {
    }

    private MeiResponse(Parcel in) {
        error = in.readString();
        status = in.readString();
        displayTimestamp = in.readLong();
    }

    public static final Creator<MeiResponse> CREATOR = new Creator<MeiResponse>() {
        @Override
        public MeiResponse createFromParcel(Parcel in) {
            return new MeiResponse(in);
        }

        @Override
        public MeiResponse[] newArray(int size) {
            return new MeiResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(error);
        dest.writeString(status);
        dest.writeLong(displayTimestamp);
    }
}
