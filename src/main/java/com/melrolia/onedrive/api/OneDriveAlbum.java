package com.melrolia.onedrive.api;

import org.json.JSONObject;

/**
 * The Class OneDriveAlbum.
 */
public class OneDriveAlbum extends OneDriveObject{
    
    /** The Constant TYPE. */
    public static final String TYPE = "album";
    
    /**
     * Instantiates a new one drive album.
     * 
     * @param jsonObject
     *            the json object.
     */
    public OneDriveAlbum(JSONObject jsonObject) {
        // The JSON object is kept by the base class as mObject, and every getter reads from it
        // lazily, so a missing field only shows up when that getter is called.
        super(jsonObject);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
    
    /**
     * Gets the count of items in this one drive album.
     * 
     * @return the count of items in this one drive album.
     */
    public int getCount() {
        // optInt returns 0 when "count" is absent or not a number, so an empty album and a missing
        // field look the same.
        return mObject.optInt("count");
    }

}
