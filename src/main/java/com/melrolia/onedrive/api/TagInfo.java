package com.melrolia.onedrive.api;

/**
 * The Class TagInfo.
 */
public class TagInfo {
    
    private String tagName;
    
    
    /**
     * Instantiates a new tag info.
     * 
     * @param name
     *            the name
     */
    public TagInfo(String name) {
        // The name is stored as given, with no check for null or empty.
        tagName = name;
    }
    
    /**
     * Gets the tag name.
     * 
     * @return the tag name
     */
    public String getTagName() {
        return tagName;
    }

}
