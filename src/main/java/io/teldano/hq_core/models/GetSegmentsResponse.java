/*
 * Status plus a private segment list read through getSegments, null until filled.
 */
package io.teldano.hq_core.models;

import java.util.List;

public class GetSegmentsResponse {
    public String status;
    private List<SegmentData> segments;

    public List<SegmentData> getSegments() {
        return segments;
    }
}
