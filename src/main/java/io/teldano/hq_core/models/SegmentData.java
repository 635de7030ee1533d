/*
 * Holds a segment's id and code, filled by Gson from the JSON keys segment_id and segment_code;
 * either stays null when its key is absent.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

public class SegmentData {

    @SerializedName("segment_id")
    private String segment_id = null;

    public String getSegmentId() {
        return segment_id;
    }

    @SerializedName("segment_code")
    private String segment_code = null;

    public String getSegmentCode() {
        return segment_code;
    }
}
