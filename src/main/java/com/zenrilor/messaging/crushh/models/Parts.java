/*
 * Describes one media part of a message, filled by Gson from the part_* keys and sortable by
 * ascending partId. The media can arrive inline as bytes or be referenced by a path string; the
 * getters return whatever was parsed, with no check that either is present.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Parts implements Serializable, Comparable<Parts> {

    @SerializedName("part_id")
    private long partId;

    @SerializedName("part_name")
    private String partName;

    @SerializedName("part_type")
    private String partType;

    @SerializedName("part_media")
    private byte[] mediaPart;

    @SerializedName("part_media_path")
    private String mediaPartPath;

    public Parts() {
    }

    public String getMediaPartPath() {
        return mediaPartPath;
    }

    /**
     * Returns the array itself rather than a copy, so changes a caller makes to it also change
     * this part.
     */
    public byte[] getMediaPart() {
        return mediaPart;
    }

    public void setMediaPart(byte[] mediaPart) {
        this.mediaPart = mediaPart;
    }

    public String getPartType() {
        return partType;
    }

    public void setPartType(String partType) {
        this.partType = partType;
    }

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public long getPartId() {
        return partId;
    }

    @Override
    public int compareTo(Parts part) {

        if (this.getPartId() < part.getPartId()) {
            return -1;
        } else if (this.getPartId() > part.getPartId()) {
            return 1;
        }
        return 0;
    }
}
