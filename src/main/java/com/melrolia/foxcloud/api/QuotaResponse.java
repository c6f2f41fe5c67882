/*
 * Carries the total quota and the amount used, both as long, next to the response status object.
 * All three are set once in the constructor and only read afterwards.
 */
package com.melrolia.foxcloud.api;

public class QuotaResponse {
	private SimplefiedResponse simplefiedResponse = null;
	private long quota = 0;
	private long used = 0;
	
	public QuotaResponse(SimplefiedResponse simplefiedResponse, long quota, long used) {
        this.quota = quota;
        this.used = used;
        this.simplefiedResponse = simplefiedResponse;
    }
	
	public long getQuota() {
		return quota;
	}
	public long getUsed() {
		return used;
	}
	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}
}
