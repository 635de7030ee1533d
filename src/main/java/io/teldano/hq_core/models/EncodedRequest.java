/*
 * An encoded data string with its scheme version and uuid, all set through the constructor.
 */
package io.teldano.hq_core.models;

public class EncodedRequest {
    public String data;
    public Integer scheme_version;
    public String uuid;

    public EncodedRequest(String data, Integer schemeVersion, String uuid) {
        this.data = data;
        this.scheme_version = schemeVersion;
        this.uuid = uuid;
    }
}
