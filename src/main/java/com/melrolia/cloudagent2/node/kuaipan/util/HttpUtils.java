package com.melrolia.cloudagent2.node.kuaipan.util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP helpers of the Kuaipan calls.
 */
public class HttpUtils {

    /** Saves the picture at the thumbnail url the server returned. */
    public static void downloadThumbnail(String url, String destPath) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != 200) {
                throw new IOException("thumbnail: HTTP " + conn.getResponseCode());
            }
            FileUtils.copyInputStreamToFile(conn.getInputStream(), new File(destPath));
        } finally {
            conn.disconnect();
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** Reads the status and body of a sent request; a failed connection gives status -1. */
    static HttpResponseData response(HttpURLConnection conn) {
        try {
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new HttpResponseData(status, in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new HttpResponseData(-1, String.valueOf(e.getMessage()));
        } finally {
            conn.disconnect();
        }
    }
}
