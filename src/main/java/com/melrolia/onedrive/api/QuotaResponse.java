package com.melrolia.onedrive.api;

import com.melrolia.foxcloud.api.SimplefiedResponse;

/**
 * The Class QuotaResponse.
 */
public class QuotaResponse {
    
    private long quota;
    private long used;
    private SimplefiedResponse simplefiedResponse;
    
    /**
     * Constructor.Get quota and used info.
     *
     * @param response the response
     * @param quota the quota
     * @param used the used 
     */
    public QuotaResponse(SimplefiedResponse response, long quota, long used) {
        // Both values are stored as given; no check is made that used is at most quota.
        this.quota = quota;
        this.used = used;
        // Carries the status of the call, so callers should check it before trusting quota and
        // used.
        simplefiedResponse = response;
    }
    
   
    /**
     * Gets the quota.
     *
     * @return the quota
     */
    public long getQuota() {
        return quota;
    }

   
    /**
     * Gets the used.
     *
     * @return the used
     */
    public long getUsed() {
        return used;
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
