package com.melrolia.onedrive.api;

import android.util.Log;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sends one Live REST or OAuth call. "onedrive" paths are relative to
 * SendCommandUtility.ONEDRIVE_SERVER, "oauth" ones are full URLs. The result holds the response,
 * its status and its JSON body (null when there is none). Live answers a download or preview
 * with a redirect; that comes back as status 200 with the target in the Content-Location header,
 * which is where the parser reads it. A call that gets no answer comes back with status
 * IO_EXCEPTION.
 */
public class SendCommandAPI {
    private static final String TAG = "SendCommandAPI";

    /**
     * cmd is a SendCommandUtility CMD_* verb; all but "get" send params as the body, as a JSON
     * object of single values or as form data.
     */
    public SendCommandResponse send(String cmd, String pathAndQuery, Map<String, List<String>> params,
            String contentType, String commandType, String accessToken) {
        // Any cmd other than CMD_GET yields an HttpEntityEnclosingRequestBase, so only "get" skips
        // the body.
        HttpRequestBase request = request(cmd, pathAndQuery, commandType);
        if (request instanceof HttpEntityEnclosingRequestBase) {
            // contentType is read only for calls with a body, and there it must be non-null.
            if (contentType.equals(SendCommandUtility.CONTENT_TYPE_JSON)) {
                JSONObject json = new JSONObject();
                try {
                    for (Map.Entry<String, List<String>> param : params.entrySet()) {
                        // Only the first value of each list goes into the JSON; an empty list
                        // throws IndexOutOfBoundsException. Because the catch is outside the loop,
                        // a JSONException stops the loop and the body keeps only the entries put
                        // before it.
                        json.put(param.getKey(), param.getValue().get(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((HttpEntityEnclosingRequestBase) request).setEntity(
                        new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
            } else {
                // Form data keeps every value, so {"a": ["1", "2"]} is sent as a=1&a=2.
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, List<String>> param : params.entrySet()) {
                    for (String value : param.getValue()) {
                        pairs.add(new BasicNameValuePair(param.getKey(), value));
                    }
                }
                ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
            }
        }
        return execute(request, accessToken);
    }

    /**
     * Sends the file at params "localfilepath" as the multipart part "file"; the listener sees its
     * bytes go out and can stop them.
     */
    public SendCommandResponse uploadtoServer(String cmd, String pathAndQuery, Map<String, List<String>> params,
            String contentType, String commandType, String accessToken, OneDriveUploadProgressListener listener) {
        // A CMD_GET here makes this cast throw ClassCastException, since "get" builds a request
        // without a body.
        HttpEntityEnclosingRequestBase request = (HttpEntityEnclosingRequestBase) request(cmd, pathAndQuery, commandType);
        OneDriveMultiPartEntity entity = new OneDriveMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, listener);
        // params must hold "localfilepath" with at least one value, or this throws.
        File file = new File(params.get("localfilepath").get(0));
        entity.addPart("file", new FileBody(file));
        // This must come after addPart so the total includes the file part. For example, a total
        // of 10,500 for a 10,240-byte file leaves 260 bytes of multipart framing.
        entity.setNonFilePartLength(entity.getContentLength() - file.length());
        request.setEntity(entity);
        return execute(request, accessToken);
    }

    /**
     * Locale.US keeps "i" from becoming a dotted capital under a Turkish default locale.
     */
    private static HttpRequestBase request(String cmd, String pathAndQuery, String commandType) {
        // "move" and "copy" become the HTTP methods MOVE and COPY.
        final String method = cmd.toUpperCase(Locale.US);
        HttpRequestBase request;
        if (cmd.equals(SendCommandUtility.CMD_GET)) {
            // Both request types are anonymous subclasses because the base classes leave getMethod
            // abstract.
            request = new HttpRequestBase() {
                @Override
                public String getMethod() {
                    return method;
                }
            };
        } else {
            request = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return method;
                }
            };
        }
        // An OAuth call passes a full URL. Any other call appends pathAndQuery to the server as
        // given. URI.create throws IllegalArgumentException on characters that are not encoded.
        request.setURI(URI.create(commandType.equals(SendCommandUtility.OAUTH_COMMAND_TYPE) ? pathAndQuery
                : SendCommandUtility.ONEDRIVE_SERVER + pathAndQuery));
        return request;
    }

    private static SendCommandResponse execute(HttpRequestBase request, String accessToken) {
        // Each call gets its own client, and the finally block shuts it down on every path.
        DefaultHttpClient client = new DefaultHttpClient();
        // Redirects are off so the 3xx and its Location reach the check below instead of being
        // followed.
        HttpClientParams.setRedirecting(client.getParams(), false);
        try {
            // POST and PUT carry no access_token query, so the token always goes as a header too.
            if (accessToken != null && accessToken.length() > 0) {
                request.setHeader("Authorization", "Bearer " + accessToken);
            }
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            Header location = response.getFirstHeader("Location");
            // Any 3xx with a Location becomes 200, so a 302 comes back as 200 with
            // Content-Location set. A 3xx without Location keeps its own status.
            if (status / 100 == 3 && location != null) {
                response.setHeader(SendCommandUtility.LOCATION, location.getValue());
                status = 200;
            }
            JSONObject json = null;
            if (response.getEntity() != null) {
                try {
                    // Reading consumes the entity, so callers cannot read the body again from the
                    // response. A body that is not a JSON object, such as an array or HTML, leaves
                    // json null.
                    json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                } catch (JSONException e) {
                    // not a JSON body
                }
            }
            return new SendCommandResponse(response, status, json);
        } catch (IOException e) {
            Log.w(TAG, request.getMethod() + " " + request.getURI() + " failed", e);
            return new SendCommandResponse(null, SendCommandUtility.IO_EXCEPTION, null);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
