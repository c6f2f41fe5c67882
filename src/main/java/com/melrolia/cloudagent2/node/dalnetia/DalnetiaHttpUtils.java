package com.melrolia.cloudagent2.node.dalnetia;

import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.node.util.HttpConnectionBuilder;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Static helpers for the Dalnetia node's HTTP traffic: reading responses, streaming downloads to
 * disk and building authorized requests.
 */
public class DalnetiaHttpUtils {

	private static final String TAG = "HttpUtils";
	private static final int BUFFER_SIZE = 1024 * 100;

	/**
	 * Returns the body with line breaks dropped, since readLine strips them, or null on any
	 * failure.
	 */
	public static String readResponseToString(HttpURLConnection conn) {
		Log.d(TAG, "readResponseToString()");
		StringBuffer result = new StringBuffer();
		InputStream in = null;
		try {
			in = new BufferedInputStream(conn.getInputStream());
			// Convert the InputStream into a string
			BufferedReader bufReader = new BufferedReader(
					new InputStreamReader(in));
			String line;
			line = null;
			while ((line = bufReader.readLine()) != null) {
				result.append(line);
			}
			return result.toString();
		} catch (Exception e) {
			Log.e(TAG, "readResponseToString", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "readResponseToString()", e);
				}
			}
		}
		return null;
	}

	/**
	 * Read the http response to the destination file, reporting the progress
	 * to the callback.
	 * 
	 * @param conn
	 *            the http connection, holds the data as entity and server
	 *            response information.
	 * @param transId
	 *            id passed back with each progress report.
	 * @param fileId
	 *            id of the source file passed back with each progress report.
	 * @param destFileName
	 *            the destination saving file name.
	 * @param downloadCallback
	 *            the progress listener.
	 */
	public static void readResponseToFile(HttpURLConnection conn,
			String transId, long fileId, String destFileName,
			IDownloadCallback downloadCallback) throws Exception {
		Log.d(TAG, "> readResponseToFile() " + destFileName);
		File destFile = new File(destFileName);
		FileOutputStream out = new FileOutputStream(destFile);

		long current = 0;
		InputStream in = conn.getInputStream();
		int bytesRead = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			// A read of 0 bytes also ends the loop, just like end of stream.
			while ((bytesRead = in.read(buffer)) > 0) {

				out.write(buffer, 0, bytesRead);
				current = current + bytesRead;
				// A failed progress report is only logged, so a dead listener never aborts the
				// download.
				try {
					downloadCallback.resDownloadFileProgress(current, fileId,
							destFileName, transId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} finally {
			out.close();
			in.close();
		}

		Log.d(TAG, "< readResponseToFile() " + destFileName);
	}

	/**
	 * Read the http response into the destination file starting at the given
	 * offset, reporting the progress to the callback.
	 * 
	 * @param conn
	 *            the http connection, holds the data as entity and server
	 *            response information.
	 * @param transId
	 *            id passed back with each progress report.
	 * @param fileId
	 *            id of the source file passed back with each progress report.
	 * @param destFileName
	 *            the destination saving file name.
	 * @param offset
	 *            the byte position in the file to resume writing from.
	 * @param downloadCallback
	 *            the progress listener.
	 */
	public static void readResponseToFile(HttpURLConnection conn,
			String transId, long fileId, String destFileName, long offset,
			IDownloadCallback downloadCallback) throws Exception {
		Log.d(TAG, "> readResponseToFile(Resume) " + destFileName + ", from "
				+ offset);
		File destFile = new File(destFileName);
		// Mode "rws" flushes content and metadata on every write, so each chunk reaches the disk
		// before progress is reported.
		RandomAccessFile out = new RandomAccessFile(destFile, "rws");
		out.seek(offset);
		// Progress counts from the resume offset, so the listener sees the total bytes in the file
		// rather than the bytes of this response.
		long current = offset;
		InputStream in = conn.getInputStream();
		int bytesRead = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
				current = current + bytesRead;
				try {
					downloadCallback.resDownloadFileProgress(current, fileId,
							destFileName, transId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} finally {
			out.close();
			in.close();
		}

		Log.d(TAG, "< readResponseToFile() " + destFileName);
	}

	/**
	 * Download thumbnail to file
	 */
	public static void downloadThumbnail(HttpURLConnection conn,
			String destFileName) throws IOException {
		Log.d(TAG, "> downloadThumbnail() " + destFileName);
		File f = new File(destFileName);
		FileOutputStream fos = new FileOutputStream(f);
		InputStream is = conn.getInputStream();

		byte[] buffer = new byte[BUFFER_SIZE];
		int size = 0;
		try {
			while ((size = is.read(buffer)) > 0) {
				fos.write(buffer, 0, size);
			}
		} finally {
			fos.close();
			is.close();
		}
		Log.d(TAG, "< downloadThumbnail() " + destFileName);
	}

	public static HttpURLConnection infoRequest(String urlStr, String method,
			String accessToken, JSONObject jso) {
		HttpConnectionBuilder con = new HttpConnectionBuilder(urlStr);
		con.setMethod(method);
		if (accessToken != null) {
			con.addHeader("Authorization", "bearer " + accessToken);
		}
		if (jso != null) {
			con.setContentType("application/json");
			con.setBody(jso.toString().getBytes());
		}
		try {
			return con.connect(null);
		} catch (IOException e) {
			Log.w(TAG, "infoRequest(): request failed.", e);
			return null;
		}

	}

	public static HttpURLConnection fileRequest(String urlStr, String method,
			DalnetiaAccount account, JSONObject jsonObject) {
		return fileRequestWithData(urlStr, method, account, jsonObject, null);
	}

	public static HttpURLConnection fileRequest(String urlStr, String method,
			DalnetiaAccount account, File file,
			HttpConnectionBuilder.UploadCallback callback) {
		return fileRequestWithData(urlStr, method, account, file, callback);
	}

	public static HttpURLConnection fileRequest(String urlStr, String method,
			DalnetiaAccount account) {
		return fileRequestWithData(urlStr, method, account, null, null);
	}

	public static HttpURLConnection fileRequest(String urlStr, String method,
			long offset, DalnetiaAccount account) {
		return fileRequestWithData(urlStr, method, account, null, offset, null);
	}

	/**
	 * With no offset given, the Range header is left out and the whole resource is requested.
	 */
	public static HttpURLConnection fileRequestWithData(String urlStr,
			String method, DalnetiaAccount account, Object data,
			HttpConnectionBuilder.UploadCallback callback) {
		return fileRequestWithData(urlStr, method, account, data, 0, callback);
	}

	public static HttpURLConnection fileRequestWithData(String urlStr,
			String method, DalnetiaAccount account, Object data, long offset,
			HttpConnectionBuilder.UploadCallback callback) {
		// The type of data selects the body: a JSONObject when callback is null, otherwise a File
		// streamed in chunks. Any other type throws ClassCastException.
		HttpConnectionBuilder con = new HttpConnectionBuilder(urlStr);
		con.setMethod(method);

		// The credentials are clientId and accessToken joined by a colon, then Base64 encoded for
		// the Token authorization scheme.
		String tokensplit = account.clientId + ":" + account.accessToken;
		String token = Base64(tokensplit);
		// An empty Accept-Encoding header asks the server for an uncompressed body, which keeps
		// byte counts and Range offsets in step with the file on disk.
		con.addHeader("Accept-Encoding", "");
		// Example: offset 2048 sends "Range: bytes=2048-", which requests from that byte to the
		// end.
		if (offset > 0) {
			// 只有当前文件回复的时候才有该属性
			String start = "bytes=" + offset + "-";
			con.addHeader("Range", start);
		}

		con.addHeader("Authorization", "Token " + token);
		if (data != null) {
			if (callback == null) {
				JSONObject jso = (JSONObject) data;
				con.setContentType("application/json");
				con.setBody(jso.toString().getBytes());
			} else {
				File file = (File) data;
				con.setChunked(true);
				// The MIME type is derived from the URL string, not from the local file name.
				con.setContentType(FileInfo.getMimeType(urlStr));
				con.setBody(file);
			}

		}
		try {
			// On IOException this returns null, so every caller must check for null before reading
			// the connection.
			return con.connect(callback);
		} catch (IOException e) {
			Log.e(TAG, "request failed:" + e.getLocalizedMessage());
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * NO_WRAP: no line breaks, so the result can go into a header value.
	 */
	public static String Base64(String str) {
		byte[] bytes = null;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return android.util.Base64.encodeToString(bytes,
				android.util.Base64.NO_WRAP);
	}

	public static class MD5 {

		public static String matchCaseMD5(String source) {
			MessageDigest digester = null;
			try {
				digester = MessageDigest.getInstance("MD5");
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}

			// Each char is cut to its low 8 bits, so only Latin-1 input hashes the same way as its
			// UTF-8 bytes would.
			char[] charArray = source.toCharArray();
			byte[] byteArray = new byte[charArray.length];

			for (int i = 0; i < charArray.length; i++)
				byteArray[i] = (byte) charArray[i];

			byte[] md5Bytes = digester.digest(byteArray);

			StringBuffer hexValue = new StringBuffer();

			for (int i = 0; i < md5Bytes.length; i++) {

				// Masking with 0xff turns the signed byte into 0..255. Values below 16 get a
				// leading zero, so the result is always 32 hex digits.
				int val = md5Bytes[i] & 0xff;

				if (val < 16)
					hexValue.append("0");

				hexValue.append(Integer.toHexString(val));
			}

			return hexValue.toString();
		}

		/**
		 * Strings are immutable and the result of toLowerCase is discarded here, so this gives the
		 * same result as matchCaseMD5.
		 */
		public static String MD5(String source) {
			source.toLowerCase();
			return matchCaseMD5(source);
		}

		// XORs every character with a fixed key
		public static String encryptmd5(String paramsstr) {

			char[] paramsarr = paramsstr.toCharArray();
			for (int i = 0; i < paramsarr.length; i++) {
				// Applying the same XOR twice restores the input, so this one method both encodes
				// and decodes.
				paramsarr[i] ^= 108;
			}
			paramsstr = new String(paramsarr);
			return paramsstr;
		}
	}

	/**
	 * This encodes as URLEncoder does but keeps "/" as a path separator and writes spaces as "%20"
	 * instead of "+". For example, "a b/c" becomes "a%20b/c".
	 */
	public static String URLTransformer(String args)
			throws UnsupportedEncodingException {
		String newurl = URLEncoder.encode(args, "UTF-8");
		newurl = newurl.replace("%2F", "/");
		newurl = newurl.replace("+", "%20");
		return newurl;
	}
}
