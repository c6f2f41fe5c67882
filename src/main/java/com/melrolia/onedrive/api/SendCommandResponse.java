package com.melrolia.onedrive.api;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * The Class SendCommandResponse.
 */
public class SendCommandResponse {
	/**
	 * The no-argument constructor leaves this at 0 and the other fields null.
	 */
	private int httpStatusCode;
	private HttpResponse response;
	private JSONObject resultJson;

	
	/**
	 * Constructor.
	 */
	public SendCommandResponse(){
		
	}
	
	/**
	 * Constructor.
	 *
	 * @param _response the response
	 * @param _status the status
	 * @param _resultJson the result json
	 */
	public SendCommandResponse(HttpResponse _response, int _status, JSONObject _resultJson){
		// The raw HttpResponse is kept so callers such as downloadFile can stream the body, which
		// may not have been parsed into resultJson.
		response = _response;
		httpStatusCode = _status;
		resultJson = _resultJson;
	}
	
	
	/**
	 * Gets the response.
	 *
	 * @return the response
	 */
	public HttpResponse getResponse(){
		return response;
	}
	
	/**
	 * Gets the http status code.
	 *
	 * @return the http status code
	 */
	public int getHttpStatusCode(){
		return httpStatusCode;
	}
	
	/**
	 * Gets the result json.
	 *
	 * @return the result json
	 */
	public JSONObject getResultJson(){
		return resultJson;
	}
}
