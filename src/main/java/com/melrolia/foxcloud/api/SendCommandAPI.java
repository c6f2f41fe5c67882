package com.melrolia.foxcloud.api;

import android.util.Log;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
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
 * Sends one call and returns its HTTP status with the JSON body (null when the body is empty or
 * not JSON). Paths of the "foxcloud" service are relative to the SAS server; "oauth" paths are
 * full URLs. A call that gets no answer returns status 0 and no body.
 */
public class SendCommandAPI {
    private static final String TAG = "SendCommandAPI";

    /**
     * method is "get", "post", "put" or "delete"; all but "get" send params as the body, as JSON
     * (one value as a string, several as an array) or as form data.
     */
    public SendCommandResponse send(String method, String path, Map<String, List<String>> params,
            String contentType, String service, String accessToken) {
        HttpRequestBase request = request(method, path, service);
        if (request instanceof HttpEntityEnclosingRequestBase) {
            HttpEntity entity;
            // For any method but "get", contentType and params must not be null.
            if (contentType.equals("application/json")) {
                JSONObject json = new JSONObject();
                try {
                    for (Map.Entry<String, List<String>> param : params.entrySet()) {
                        List<String> values = param.getValue();
                        // One value becomes a string; zero or several become an array. Example:
                        // {a:[x], b:[y,z]} gives {"a":"x","b":["y","z"]}.
                        json.put(param.getKey(), values.size() == 1 ? values.get(0) : new JSONArray(values));
                    }
                } catch (JSONException e) {
                    // On a failing entry, the entries already put stay and the rest are dropped;
                    // the body is sent anyway.
                    e.printStackTrace();
                }
                entity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
            } else {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, List<String>> param : params.entrySet()) {
                    // Each value becomes its own pair with the same name, e.g. b=y&b=z.
                    for (String value : param.getValue()) {
                        pairs.add(new BasicNameValuePair(param.getKey(), value));
                    }
                }
                entity = new UrlEncodedFormEntity(pairs, Consts.UTF_8);
            }
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        return execute(request, accessToken);
    }

    /**
     * Sends the file at params "localfilepath" as a multipart part "file", with the other params
     * as text parts; the listener sees the file's bytes go out and can stop them. Only false and
     * 0 come for largeFile and offset (FoxCloudClient.uploadLargeFile is not implemented), so
     * they are not used.
     */
    public SendCommandResponse uploadtoServer(String method, String path, Map<String, List<String>> params,
            String contentType, String service, String accessToken, boolean largeFile, long offset,
            FoxDriverUploadProgressListener listener) {
        // Throws ClassCastException for "get", which has no body.
        HttpEntityEnclosingRequestBase request = (HttpEntityEnclosingRequestBase) request(method, path, service);
        FoxDriverMultiPartEntity entity = new FoxDriverMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, listener);
        // params must hold "localfilepath"; otherwise this throws.
        File file = new File(params.get("localfilepath").get(0));
        entity.addPart("file", new FileBody(file));
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            if (!param.getKey().equals("localfilepath")) {
                // Only the first value of each other parameter is sent.
                entity.addPart(param.getKey(), new StringBody(param.getValue().get(0),
                        ContentType.TEXT_PLAIN.withCharset(Consts.UTF_8)));
            }
        }
        // Worked out after every part is added; a part added later would not be counted. Example:
        // a 1000-byte file in a 1250-byte entity gives 250.
        entity.setNonFilePartLength(entity.getContentLength() - file.length());
        request.setEntity(entity);
        return execute(request, accessToken);
    }

    private static HttpRequestBase request(String method, String path, String service) {
        final String verb = method.toUpperCase(Locale.US);
        HttpRequestBase request;
        if (verb.equals("GET")) {
            // A GET carries no body and params are not added to it, so any query must already be
            // in path.
            request = new HttpRequestBase() {
                @Override
                public String getMethod() {
                    return verb;
                }
            };
        } else {
            request = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return verb;
                }
            };
        }
        request.setURI(URI.create(service.equals("oauth") ? path
                : SendCommandUtility.getServerAddress() + "/" + path));
        return request;
    }

    private static SendCommandResponse execute(HttpRequestBase request, String accessToken) {
        // A new client per call, shut down in finally, so no connection is reused between calls.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            // The header is sent only with a non-empty token, as for the token request itself.
            if (accessToken != null && accessToken.length() > 0) {
                request.setHeader("Authorization", "Bearer " + accessToken);
            }
            HttpResponse response = client.execute(request);
            JSONObject json = null;
            if (response.getEntity() != null) {
                try {
                    // A body that is empty, a JSON array or not JSON leaves json null, while the
                    // status code is still returned.
                    json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                } catch (JSONException e) {
                    // not a JSON body
                }
            }
            return new SendCommandResponse(response.getStatusLine().getStatusCode(), json);
        } catch (IOException e) {
            Log.w(TAG, request.getMethod() + " " + request.getURI() + " failed", e);
            return new SendCommandResponse(0, null);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
