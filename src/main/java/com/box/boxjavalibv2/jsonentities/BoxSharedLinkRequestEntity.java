/*
 * Builds the JSON body of a shared-link request as entries in the inherited map: the constructor
 * stores the access value, and optional setters add an ISO 8601 unshared_at string and a nested
 * permissions entity carrying the download flag.
 */
package com.box.boxjavalibv2.jsonentities;

import com.box.boxjavalibv2.utils.ISO8601DateParser;

import java.util.Date;

/**
 * boxJavaLib class to represent a shared link request.
 */
public class BoxSharedLinkRequestEntity extends MapJSONStringEntity {

    private static final long serialVersionUID = 1L;

    public BoxSharedLinkRequestEntity(String access) {
        super();
        setAccess(access);
    }

    public BoxSharedLinkRequestEntity setAccess(String access) {
        put("access", access);
        return this;
    }

    public void setUnshared_at(Date date) {
        // A null date is stored as a null value under the key rather than being formatted.
        put("unshared_at", date != null ? ISO8601DateParser
                .toString(date) : null);
    }

    private void setPermissions(
            BoxSharedLinkPermissionsRequestEntity permission) {
        put("permissions", permission);
    }

    public void setPermissions(boolean canDownload) {

        BoxSharedLinkPermissionsRequestEntity permissions = new BoxSharedLinkPermissionsRequestEntity();
        permissions.setCanDownload(canDownload);
        setPermissions(permissions);
    }

}
