/*
 * Request body holding only the uuid whose groups are wanted.
 */
package io.teldano.hq_core.models;

public class UserGroupsRequestBody {
    public String uuid;

    public UserGroupsRequestBody(String uuid) {
        this.uuid = uuid;
    }
}
