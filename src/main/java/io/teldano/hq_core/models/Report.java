/*
 * One telemetry record tied to a uuid; the backend reads fields such as type, name and message by
 * these exact names.
 */
package io.teldano.hq_core.models;

public class Report {
    public String uuid;
    public String type;
    public String name;
    public String message;
    public String package_id;

    public Report(String uuid, String type, String name, String message, String packageId) {
        this.uuid = uuid;
        this.type = type;
        this.name = name;
        this.message = message;
        this.package_id = packageId;
    }
}
