package com.melrolia.cloudagent2.node.kuaipan.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status and body of one Kuaipan call; for a failed call the error message is the "msg" the
 * server put in the body.
 */
public class HttpResponseData {
    private final int statusCode;
    private final String jsonData;
    private final String errorMsg;

    public HttpResponseData(int statusCode, String jsonData) {
        this.statusCode = statusCode;
        this.jsonData = jsonData;
        String msg = "";
        if (statusCode != 200) {
            try {
                msg = new JSONObject(jsonData).optString("msg");
            } catch (JSONException e) {
                msg = jsonData;
            }
        }
        this.errorMsg = msg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getJSONData() {
        return jsonData;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
