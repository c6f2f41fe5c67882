package com.melrolia.onedrive.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One request parameter's value, as OneDriveClient puts it into its parameter map.
 */
public class OneDriveArrayList {
    private List<String> list = new ArrayList<String>();

    /**
     * Holds exactly one value; a null value is kept as a null element.
     */
    public OneDriveArrayList(String value) {
        list.add(value);
    }

    public List<String> getArrayList() {
        return list;
    }
}
