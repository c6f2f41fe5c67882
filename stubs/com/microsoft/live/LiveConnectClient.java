/*
 * Stand-in for the Live SDK (com.microsoft.live): the copy and move calls, sent as Live REST v5
 * COPY and MOVE requests ({"destination": folder id}) to the address the setting (system
 * property) onedrive.api names, by default Live's own.
 */
package com.microsoft.live;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;

/**
 * Sends COPY or MOVE as one blocking request, with a new HTTP client each time. It turns
 * transport, parse or Live error answers into LiveOperationException. The LiveOperation it returns
 * holds none of the answer, unlike the SDK's, whose getResult gives the response JSON.
 */
public class LiveConnectClient {
    private static final String API = System.getProperty("onedrive.api", "https://apis.live.net/v5.0/");
    private final LiveConnectSession mSession;

    public LiveConnectClient(LiveConnectSession session) {
        mSession = session;
    }

    public LiveOperation copy(String path, String destination) throws LiveOperationException {
        return send("COPY", path, destination);
    }

    public LiveOperation move(String path, String destination) throws LiveOperationException {
        return send("MOVE", path, destination);
    }

    private LiveOperation send(final String method, String path, String destination) throws LiveOperationException {
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            request.setURI(URI.create(API + path));
            request.setHeader("Authorization", "Bearer " + mSession.getAccessToken());
            request.setEntity(new StringEntity(new JSONObject().put("destination", destination).toString(),
                    ContentType.APPLICATION_JSON));
            HttpResponse response = client.execute(request);
            JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            if (result.has("error")) {
                throw new LiveOperationException(result.getJSONObject("error").optString("message"));
            }
            return new LiveOperation();
        } catch (IOException | JSONException e) {
            throw new LiveOperationException(e.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
