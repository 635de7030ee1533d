/*
 * Reply holding only a status string, null until set.
 */
package io.teldano.hq_core.models;

public class SiloResponse {
    public String status;
}
