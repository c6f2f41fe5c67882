package com.melrolia.onedrive.api;

import org.json.JSONObject;

/**
 * The Class OneDriveFolder.
 */
public class OneDriveFolder extends OneDriveObject {

    /** The Constant TYPE. */
    public static final String TYPE = "folder";
    
    /**
     * Instantiates a new one drive folder.
     * 
     * @param jsonObject
     *            the json object of the one drive folder.
     */
    public OneDriveFolder(JSONObject jsonObject) {
        // Same JSON-backed design as OneDriveAlbum: getters read from mObject when they are
        // called.
        super(jsonObject);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    /**
     * Gets the count of items under the folder.
     * 
     * @return the count of items in the folder.
     */
    public int getCount() {
        // optInt returns 0 when "count" is absent, so a missing count looks the same as an empty
        // folder.
        return mObject.optInt("count");
    }

}
