/*
 * API key and package id under the field names api_key and package_id.
 */
package io.teldano.hq_core.models;

public class ApiKey {
    public String api_key;
    public String package_id;

    public ApiKey(String apiKey, String packageId) {
        this.api_key = apiKey;
        this.package_id = packageId;
    }
}
