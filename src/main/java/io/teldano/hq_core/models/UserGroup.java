/*
 * One group, for example segment id "7" named "Tutorial".
 */
package io.teldano.hq_core.models;

public class UserGroup {
    public String segment_id;
    public String segment_name;
}
