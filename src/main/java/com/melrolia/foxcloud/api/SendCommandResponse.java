/*
 * Holds the outcome of one HTTP command, its status code and JSON body, both set once. OAuthAPI
 * passes it to SendCommandParser to be interpreted.
 */
package com.melrolia.foxcloud.api;

import org.json.JSONObject;

public class SendCommandResponse {
	private int httpStatusCode;
	private JSONObject resultJson;
	
	public SendCommandResponse(int httpStatusCode, JSONObject resultJson) {
        this.httpStatusCode = httpStatusCode;
        this.resultJson = resultJson;
    }

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public JSONObject getResultJson() {
		return resultJson;
	}

}
