/*
 * Builds and opens one HttpURLConnection from settings gathered through setters: method, URL,
 * parameters, headers, content type, chunked mode and an optional byte-array or file body.
 * connect() applies them in a fixed order, writes at most one kind of body, and returns the
 * connection for the caller to read the response from. File bodies are streamed in 100 KiB pieces,
 * reporting progress and polling for cancellation through an UploadCallback.
 */
package com.melrolia.cloudagent2.node.util;

import android.net.Uri;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class HttpConnectionBuilder {

    /**
     * Public and sent as the User-agent header on each request; a header added under the same key
     * replaces it, because custom headers are applied later.
     */
    public String userAgent = "Android/ fih-cloudagent";

    private String mServerUrl;

    private String mMethod;

    /**
     * A byte body wins over a file body, and either one wins over POST form parameters.
     */
    private byte[] mBodyData = null;

    private File mBodyFileData = null;

    private HashMap<String, String> mHeaders = new HashMap<String, String>();

    /**
     * For GET these go into the query string; for POST they form the body only if no other body is
     * set; otherwise they are not sent.
     */
    private HashMap<String, String> mParameter = new HashMap<String, String>();

    private String mContentType;

    public static final String METHOD_GET = "GET";

    public static final String METHOD_POST = "POST";

    public static final String METHOD_PUT = "PUT";

    public static final String METHOD_DELETE = "DELETE";

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private boolean mChunked = false;

    public HttpConnectionBuilder(String method, String serverUrl) {
        mMethod = method;
        mServerUrl = serverUrl;
    }

    /**
     * Defaults the method to GET.
     */
    public HttpConnectionBuilder(String serverUrl) {
        this("GET", serverUrl);
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public void addParam(String key, String value) {
        mParameter.put(key, value);
    }

    public void setBody(byte[] body) {
        mBodyData = body;
    }

    public void setBody(File file) {
        mBodyFileData = file;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    public void setChunked(boolean chunked) {
        mChunked = chunked;
    }

    private void addHeaders(HttpURLConnection cnn, HashMap<String, String> headers) {
        // An empty map adds no request properties.
        if (headers.size() == 0) {
            return;
        }
        Set<String> keyset = headers.keySet();
        Iterator<String> it = keyset.iterator();
        while (it.hasNext()) {
            String key = it.next();
            cnn.setRequestProperty(key, headers.get(key));
        }
    }

    /**
     * Values are encoded with Uri.encode, keys are not, and the order follows HashMap iteration.
     * For example a="x y" and b="1" give "a=x%20y&b=1" or "b=1&a=x%20y".
     */
    private String getParamString() {
        // The capacity of 30 characters per entry is only a starting size; the builder grows past
        // it.
        StringBuilder sb = new StringBuilder(mParameter.size() * 30);
        Set<String> keySet = mParameter.keySet();
        Iterator<String> keyIterator = keySet.iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            String value = Uri.encode(mParameter.get(key));
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key).append("=").append(value);
        }
        return sb.toString();
    }

    public HttpURLConnection connect(UploadCallback callback) throws IOException {
        DataOutputStream dos = null;
        try {
            String serverUrl = mServerUrl;
            if (mMethod.equals(METHOD_GET) && mParameter.size() > 0) {
                String data = getParamString();
                serverUrl = new StringBuilder(mServerUrl).append("?").append(data).toString();
            }
            URL url = new URL(serverUrl);
            HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
            cnn.setConnectTimeout(DEFAULT_TIMEOUT);
            cnn.setReadTimeout(DEFAULT_TIMEOUT);
            cnn.setUseCaches(false);
            cnn.setRequestMethod(mMethod);
            cnn.setRequestProperty("User-agent", userAgent);
            if (mContentType != null) {
                cnn.setRequestProperty("Content-Type", mContentType);
            }
            addHeaders(cnn, mHeaders);
            // Chunked mode uses CHUNKED_SIZE as the chunk length.
            if (mChunked) {
                cnn.setRequestProperty("Transfer-Encoding", "chunked");
                cnn.setChunkedStreamingMode(CHUNKED_SIZE);
            }

            if (mBodyData != null) {
                cnn.setRequestProperty("Content-Length", String.valueOf(mBodyData.length));
                cnn.setDoOutput(true);
                dos = new DataOutputStream(cnn.getOutputStream());
                dos.write(mBodyData);
                dos.flush();
            } else if (mBodyFileData != null) {
                cnn.setRequestProperty("Content-Length", String.valueOf(mBodyFileData.length()));
                cnn.setDoOutput(true);
                cnn.setUseCaches(false);
                // The long overload of setFixedLengthStreamingMode exists from KitKat on; without
                // it, and outside chunked mode, the connection may hold the whole file in memory
                // before sending.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !mChunked) {
                    cnn.setFixedLengthStreamingMode(mBodyFileData.length());
                }
                FileInputStream fis = null;
                int len = 0;
                byte[] buffer = new byte[CHUNKED_SIZE];
                int count = 0;
                try {
                    fis = new FileInputStream(mBodyFileData);
                    dos = new DataOutputStream(cnn.getOutputStream());
                    // Reads until read returns -1; the cancel check comes before each write, so at
                    // most one buffer is sent after the callback starts reporting canceled.
                    while ((count = fis.read(buffer)) > 0) {
                        if (callback != null && callback.isCanceled()) {
                            // Raised as an IOException so the caller handles a cancel through the
                            // same path as a network failure.
                            throw new IOException("User cancel this request");
                        }
                        dos.write(buffer, 0, count);
                        len += count;
                        if (callback != null) {
                            // Progress is the running total of bytes written, not the size of this
                            // piece: a 250 KiB file reports 102400, 204800, then 256000.
                            callback.onProgress(len);
                        }
                    }
                    dos.flush();
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            } else if (mMethod.equals(METHOD_POST) && mParameter.size() > 0) {
                cnn.setDoOutput(true);
                String data = getParamString();
                // The length is counted from the encoded string's bytes.
                cnn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
                dos = new DataOutputStream(cnn.getOutputStream());
                dos.writeBytes(data);
                dos.flush();
            } else {
                // Requests with no body only open the connection here.
                cnn.connect();
            }
            return cnn;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * onProgress gets cumulative bytes, and isCanceled is polled once per buffer during file
     * uploads.
     */
    public abstract static class UploadCallback {
        public abstract void onProgress(long bytesUploaded);

        public abstract boolean isCanceled();
    }

    /**
     * 100 * 1024 = 102400 bytes, used for both the chunk length and the file read buffer.
     */
    private static final int CHUNKED_SIZE = 100 * 1024;

}
