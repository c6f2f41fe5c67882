package com.melrolia.cloudagent2.node.kanbox;

import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.node.util.HttpConnectionBuilder;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Static helpers for the Kanbox node's HTTP traffic: authorized requests, uploads, and streaming
 * downloads and thumbnails to disk.
 */
public class KanboxHttpUtils {

    private static final String TAG = "KanboxHttpUtils";
    /**
     * 1024 * 100 = 102400 bytes per read.
     */
    private static final int BUFFER_SIZE = 1024 * 100;
    /**
     * 30000 ms, or 30 s, for both the connect and each read.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Encodes as URLEncoder does but keeps "/" and writes spaces as "%20", e.g. "a b/c" becomes
     * "a%20b/c".
     */
    public static String URLTransformer(String args) throws UnsupportedEncodingException {
        // URLEncoder writes a space as "+" and a literal "+" as "%2B", so replacing "+" afterwards
        // touches only spaces. For example, "a+b c" becomes "a%2Bb%20c".
        return URLEncoder.encode(args, "UTF-8").replace("%2F", "/").replace("+", "%20");
    }

    /**
     * Sends a request with the OAuth token and returns the connection, or null when it fails.
     * Redirects are not followed: thumbnail, download and streaming read the 302's Location.
     */
    public static HttpURLConnection infoRequest(String urlStr, String method,
            String accessToken, JSONObject jso) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Each request goes to the server; no cached response is used.
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            if (accessToken != null) {
                // With a null token the request goes out without an Authorization header.
                conn.setRequestProperty("Authorization", "bearer " + accessToken);
            }
            if (jso != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                // setDoOutput has to come before getOutputStream. Writing the body already opens
                // the connection, so the later connect() adds nothing.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(jso.toString().getBytes("UTF-8"));
                out.close();
            }
            // The caller reads the response code, headers and body from the returned connection.
            conn.connect();
            return conn;
        } catch (IOException e) {
            // Malformed URLs and unknown methods also raise IOExceptions, so they end here as
            // null.
            Log.w(TAG, "infoRequest(): request failed.", e);
            return null;
        }
    }

    /**
     * Sends the file as the raw request body. A cancel through the callback is thrown back to
     * the caller; any other failure returns null.
     */
    public static HttpURLConnection uploadRequest(String urlStr, String method,
            String accessToken, File file, HttpConnectionBuilder.UploadCallback callback)
            throws IOException {
        HttpConnectionBuilder con = new HttpConnectionBuilder(method, urlStr);
        con.addHeader("Authorization", "bearer " + accessToken);
        con.setBody(file);
        try {
            return con.connect(callback);
        } catch (IOException e) {
            // A cancel is rethrown so the caller can tell it apart from a failed request, which
            // returns null.
            if (callback.isCanceled()) {
                throw e;
            }
            Log.w(TAG, "uploadRequest(): request failed.", e);
            return null;
        }
    }

    /**
     * Streams the response into targetPath, reporting the running byte count after each read.
     */
    public static void doDownloadFile(HttpURLConnection conn, String itemId, long fileId,
            String targetPath, IDownloadCallback callback) throws IOException {
        InputStream in = conn.getInputStream();
        // Overwrites any file already at targetPath.
        FileOutputStream out = new FileOutputStream(targetPath);
        byte[] buffer = new byte[BUFFER_SIZE];
        long current = 0;
        int read;
        try {
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // current is the running total; for example, two full reads report 102400 and then
                // 204800.
                current += read;
                try {
                    callback.resDownloadFileProgress(current, fileId, targetPath, itemId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Both streams are closed even when a read or write throws.
            out.close();
            in.close();
        }
    }

    /**
     * Writes the thumbnail response to destFileName.
     */
    public static void downloadThumbnail(HttpURLConnection conn, String destFileName)
            throws IOException {
        InputStream is = conn.getInputStream();
        FileOutputStream fos = new FileOutputStream(destFileName);
        byte[] buffer = new byte[BUFFER_SIZE];
        int size;
        try {
            // Copies until read returns -1.
            while ((size = is.read(buffer)) > 0) {
                fos.write(buffer, 0, size);
            }
        } finally {
            // Both streams are closed even when a read or write throws.
            fos.close();
            is.close();
        }
    }
}
