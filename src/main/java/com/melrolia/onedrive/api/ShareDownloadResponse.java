package com.melrolia.onedrive.api;

import com.melrolia.foxcloud.api.SimplefiedResponse;

/**
 * The Class ShareDownloadResponse.
 */
public class ShareDownloadResponse {
    
    private String downloadURL;
    private SimplefiedResponse simplefiedResponse;
    
    /**
     * Instantiates a new share download response.
     * 
     * @param response
     *            the response
     * @param downloadURL
     *            the download URL
     */
    public ShareDownloadResponse(SimplefiedResponse response,String downloadURL) {
        // Both fields are stored as given; downloadURL may be null when the request failed.
        this.simplefiedResponse = response;
        this.downloadURL = downloadURL;
    }

    
    /**
     * Gets the downloadURL.
     * 
     * @return the downloadURL
     */
    public String getDownloadURL() {
        // May be null; getThumbnail passes this value straight to URLEncoder.
        return downloadURL;
    }

    
    /**
     * Gets the simplefied response.
     * 
     * @return the simplefied response
     */
    public SimplefiedResponse getSimplefiedResponse() {
        return simplefiedResponse;
    }
}
