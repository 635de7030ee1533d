/*
 * Status and secret strings; with no constructor, both start null.
 */
package io.teldano.hq_core.models;

public class ApiResponse {
    public String status;
    public String secret;
}
