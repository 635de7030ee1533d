/*
 * Segment ids saved for one uuid under one tracker name, for example "manual" with ids ["9"].
 */
package io.teldano.hq_core.models;

import java.util.List;

public class SegmentSavedRequest {
    public String uuid;
    public String tracker;
    public List<String> segment_ids;

    public SegmentSavedRequest(String uuid, String tracker, List<String> segmentIds) {
        this.uuid = uuid;
        this.tracker = tracker;
        this.segment_ids = segmentIds;
    }
}
