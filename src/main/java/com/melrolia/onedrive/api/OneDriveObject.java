package com.melrolia.onedrive.api;

import org.json.JSONObject;

/**
 * A OneDrive item backed by its JSON object, visited by type.
 */
public abstract class OneDriveObject {

    public interface Visitor {
        void visit(OneDriveAlbum album);

        void visit(OneDriveFolder folder);
    }

    /**
     * Held as given; subclasses read their fields from it.
     */
    protected final JSONObject mObject;

    public OneDriveObject(JSONObject object) {
        mObject = object;
    }

    /**
     * Each subclass calls the visit overload for its own type.
     */
    public abstract void accept(Visitor visitor);
}
