/*
 * Segment query for one uuid and tracker; update_groups carries the constructor's
 * updateGroupsBeforeRequest flag unchanged.
 */
package io.teldano.hq_core.models;

public class SegmentRequest {
    public String uuid;
    public String tracker;
    public boolean update_groups;

    public SegmentRequest(String uuid, String tracker, boolean updateGroupsBeforeRequest) {
        this.uuid = uuid;
        this.tracker = tracker;
        this.update_groups = updateGroupsBeforeRequest;
    }
}
