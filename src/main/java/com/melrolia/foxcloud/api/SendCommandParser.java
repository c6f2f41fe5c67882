/*
 * Turns the HTTP status and decoded JSON body of a finished cloud command into typed result
 * objects, with a method for each kind of reply. Most methods treat a reply as a success only on
 * status 200 with a non-null body. On success they read the fields they need into locals preset to
 * empty strings and zeros, and wrap them with a result of code 0. Otherwise they pass the body to
 * httpResponseError, or to httpResponseOauthError for token replies, and wrap the same defaults.
 * List methods walk a JSON array and build one entry per element, and parseTags turns a "tags"
 * array into TagInfo objects. downloadFile goes further: it takes a URL from the body and streams
 * that file to local storage through writeFile, which reports progress and checks for cancel
 * through a listener.
 */
package com.melrolia.foxcloud.api;

import android.util.Log;

import com.melrolia.onedrive.api.ShareDownloadResponse;
import com.melrolia.onedrive.api.TagInfo;
import com.melrolia.onedrive.api.TokenInfoResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendCommandParser {
	/**
	 * Log tag for the download and error-parsing messages in this class.
	 */
	private static final String TAG = "SendCommandParser";
	
	/**
	 * The class keeps no instance fields, so each method's result depends only on its arguments.
	 */
	public SendCommandParser() {

	}
	
	/**
	 * Parses an OAuth token reply. Unlike most methods here, its error path uses
	 * httpResponseOauthError, which maps the "invalid_grant" and "invalid_token" errors to
	 * AUTHORIZATION_EXPIRED.
	 */
	public TokenInfoResponse getToken(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		long expires = 0;
		String tokenType = "";
		String scope = "";
		String refreshToken = "";
		String accessToken = "";
		TokenInfoResponse tokenInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			// A missing or mistyped key throws at that key and ends the reads. Fields read before
			// it keep their values, the rest keep their defaults, and the result below still
			// carries code 0. The same holds for every parse block in this class except shareLink.
			try {
				expires = jsonObjSendCmdResponse.getLong("expires_in");
				tokenType = jsonObjSendCmdResponse.getString("token_type");
				scope = jsonObjSendCmdResponse.getString("scope");
				refreshToken = jsonObjSendCmdResponse.getString("refresh_token");
				accessToken = jsonObjSendCmdResponse.getString("access_token");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Code 0 with "no error" is the success marker that every method here uses.
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			tokenInfoResponse = new TokenInfoResponse(result, expires, tokenType, scope, refreshToken, accessToken);
		} else {
			// The token fields are still passed, but on this path they are always the empty-string
			// and zero defaults.
			tokenInfoResponse = new TokenInfoResponse(httpResponseOauthError(jsonObjSendCmdResponse), expires, tokenType, scope, refreshToken, accessToken);
		}
		
		return tokenInfoResponse;
	}

	/**
	 * Parses an account and token check reply. Its failures go through the generic
	 * httpResponseError, so "error_code" and "error_msg" are read, not the OAuth "error" keys.
	 */
	public CheckAccessTokenResponse checkAccessToken(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		long tokenexpiration = 0, limitperday = 0;
		String refreshtoken = "", token = "", email = "", name = "", display_name = "";
		CheckAccessTokenResponse checkAccessTokenResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				tokenexpiration = jsonObjSendCmdResponse.getLong("tokenexpiration");
				refreshtoken = jsonObjSendCmdResponse.getString("refreshtoken");
				limitperday = jsonObjSendCmdResponse.getLong("limitperday");
				token = jsonObjSendCmdResponse.getString("token");
				email = jsonObjSendCmdResponse.getString("email");
				name = jsonObjSendCmdResponse.getString("name");
				display_name = jsonObjSendCmdResponse.getString("display_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			checkAccessTokenResponse = new CheckAccessTokenResponse(result, tokenexpiration, refreshtoken, limitperday, token, email, name, display_name);
		} else {
			checkAccessTokenResponse = new CheckAccessTokenResponse(httpResponseError(jsonObjSendCmdResponse), tokenexpiration, refreshtoken, limitperday, token, email, name, display_name);
		}

		return checkAccessTokenResponse;
	}

	/**
	 * Returns "quota" and "used" exactly as received. Nothing is derived from them here, so
	 * callers compute any free-space figure themselves.
	 */
	public QuotaResponse getQuota(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		long quota = 0, used = 0;
		QuotaResponse quotaResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				quota = jsonObjSendCmdResponse.getLong("quota");
				used = jsonObjSendCmdResponse.getLong("used");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			quotaResponse = new QuotaResponse(result, quota, used);
		} else {
			quotaResponse = new QuotaResponse(httpResponseError(jsonObjSendCmdResponse), quota, used);
		}

		return quotaResponse;
		
	}

	/**
	 * Reads six profile fields. On failure the response carries the empty and zero defaults
	 * together with the parsed error.
	 */
	public UserInfoResponse getUserInfo(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		String name = "", display_name = "", language = "", imagepath = "";
		long quota = 0, limitofupload = 0;
		UserInfoResponse userInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				name = jsonObjSendCmdResponse.getString("name");
				quota = jsonObjSendCmdResponse.getLong("quota");
				display_name = jsonObjSendCmdResponse.getString("display_name");
				language = jsonObjSendCmdResponse.getString("language");
				imagepath = jsonObjSendCmdResponse.getString("imagepath");
				limitofupload = jsonObjSendCmdResponse.getLong("limitofupload");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			userInfoResponse = new UserInfoResponse(result, name, quota, display_name, language, imagepath, limitofupload);
		} else {
			userInfoResponse = new UserInfoResponse(httpResponseError(jsonObjSendCmdResponse), name, quota, display_name, language, imagepath, limitofupload);
		}

		return userInfoResponse;
	}
	
	/**
	 * Reads one file's full metadata from the top level of the body, not from a "result" array.
	 */
	public FileInfoResponse getMetaData(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		String parentid = "", fileid = "", path = "", name = "", md5 = "", mimeType = "", tags = "";
		long size = 0, ctime = 0, mtime = 0;
		FileInfoResponse fileInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				parentid = jsonObjSendCmdResponse.getString("parentid");
				fileid = jsonObjSendCmdResponse.getString("fileid");
				path = jsonObjSendCmdResponse.getString("path");
				name = jsonObjSendCmdResponse.getString("name");
				size = jsonObjSendCmdResponse.getLong("size");
				ctime = jsonObjSendCmdResponse.getLong("ctime");
				mtime = jsonObjSendCmdResponse.getLong("mtime");
				md5 = jsonObjSendCmdResponse.getString("md5");
				mimeType = jsonObjSendCmdResponse.getString("mimetype");
				tags = jsonObjSendCmdResponse.getString("tags");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// parseTags takes the tag list from the body's "tags" array. The string read into tags
			// above does not affect the list.
			CommonFileInfo commonFileInfo = new CommonFileInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, parseTags(jsonObjSendCmdResponse, tags));
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			fileInfoResponse = new FileInfoResponse(result, commonFileInfo);
		} else {
			// On an error reply parseTags still runs on the error body. With no "tags" array
			// there, or with a null body, the list comes back empty.
			CommonFileInfo commonFileInfo = new CommonFileInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, parseTags(jsonObjSendCmdResponse, tags));
			fileInfoResponse = new FileInfoResponse(httpResponseError(jsonObjSendCmdResponse), commonFileInfo);
		}
		
		return fileInfoResponse;
	}
	
	/**
	 * Only the ids and the two times are read from a folder creation reply.
	 */
	public FileInfoResponse createFolder(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		String parentid = "", fileid = "";
		long ctime = 0, mtime = 0;
		List<TagInfo> listTags = new ArrayList<TagInfo>();
		FileInfoResponse fileInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				parentid = jsonObjSendCmdResponse.getString("parentid");
				fileid = jsonObjSendCmdResponse.getString("fileid");
				ctime = jsonObjSendCmdResponse.getLong("ctime");
				mtime = jsonObjSendCmdResponse.getLong("mtime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Path, name, md5 and mimetype are left empty and size is 0, because this reply is not
			// read for them.
			CommonFileInfo commonFileInfo = new CommonFileInfo(parentid, fileid, "", "", 0, ctime, mtime, "", "", listTags);
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			fileInfoResponse = new FileInfoResponse(result, commonFileInfo);
		} else {
			CommonFileInfo commonFileInfo = new CommonFileInfo(parentid, fileid, "", "", 0, ctime, mtime, "", "", listTags);
			fileInfoResponse = new FileInfoResponse(httpResponseError(jsonObjSendCmdResponse), commonFileInfo);
		}
		
		return fileInfoResponse;
	}

	/**
	 * Needs only status 200, so a 200 with a null body counts as a success. A failure with a null
	 * body becomes JSON_PARSE_FAILED through httpResponseError.
	 */
	public SimplefiedResponse deleteFile(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		if (httpStatusCode == 200) {
			return new SimplefiedResponse(0, "no error");
		} else {
			return httpResponseError(jsonObjSendCmdResponse);
		}
	
	}
	
	/**
	 * Reads file info from the first element of the "result" array and ignores any further
	 * elements.
	 */
	public FileInfoResponse getCommonFileInfo(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		JSONArray resultJsonArrayObj = new JSONArray();
		
		String parentid = "", name = "", mimeType = "";
		long size = 0, ctime = 0, mtime = 0;
		List<TagInfo> listTags = new ArrayList<TagInfo>();
		FileInfoResponse fileInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				resultJsonArrayObj = jsonObjSendCmdResponse.getJSONArray("result");
				// If the array is empty, get(0) throws JSONException and the defaults are returned
				// with code 0.
				JSONObject json = (JSONObject)resultJsonArrayObj.get(0);
				parentid = json.getString("parentid");			
				name = json.getString("name");	
				size = json.getLong("size");				
				ctime = json.getLong("ctime");				
				mtime = json.getLong("mtime");
				mimeType = json.getString("mimetype");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The file id, path and md5 are not read from this reply, so they are always empty,
			// and the tag list is always empty.
			CommonFileInfo commonFileInfo = new CommonFileInfo(parentid, "", "", name, size, ctime, mtime, "", mimeType, listTags);
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			fileInfoResponse = new FileInfoResponse(result, commonFileInfo);
		} else {
			CommonFileInfo commonFileInfo = new CommonFileInfo(parentid, "", "", name, size, ctime, mtime, "", mimeType, listTags);
			fileInfoResponse = new FileInfoResponse(httpResponseError(jsonObjSendCmdResponse), commonFileInfo);
		}
		
		return fileInfoResponse;
	}

	/**
	 * Builds one CommonFileInfo for each element of the "result" array, in array order.
	 */
	public ListInfoResponse listFile(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		JSONArray resultJsonArrayObj = new JSONArray();
		List<CommonFileInfo> fileInfoList = new ArrayList<CommonFileInfo>();
		ListInfoResponse listInfoResponse = null;
		
		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				resultJsonArrayObj = jsonObjSendCmdResponse.getJSONArray("result");
				// The loop sits inside the outer try, so a failure at the "result" lookup or at
				// get(i) stops it. Entries added before that point are kept.
				for (int i = 0 ; i < resultJsonArrayObj.length() ; i++) {
					JSONObject json = (JSONObject)resultJsonArrayObj.get(i);
					String parentid = "", fileid = "", path = "", name = "", md5 = "", mimeType = "", tags = "";
					long size = 0, ctime = 0, mtime = 0;
					// The inner try confines a bad key to its own element, so that entry still
					// goes into the list with defaults and the loop moves on to the next element.
					try {
						parentid = json.getString("parentid");
						fileid = json.getString("fileid");
						path = json.getString("path");
						name = json.getString("name");
						size = json.getLong("size");
						ctime = json.getLong("ctime");
						mtime = json.getLong("mtime");
						md5 = json.getString("md5");
						mimeType = json.getString("mimetype");
						tags = json.getString("tags");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Each element's tags come from that element's own "tags" array.
					CommonFileInfo fileInfoObj = new CommonFileInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, parseTags(json, tags));
					fileInfoList.add(fileInfoObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			listInfoResponse = new ListInfoResponse(result, fileInfoList);
		} else {
			// On failure the list is always empty, because nothing is added outside the success
			// branch.
			listInfoResponse = new ListInfoResponse(httpResponseError(jsonObjSendCmdResponse), fileInfoList);
		}
		
		return listInfoResponse;
	}

	/**
	 * Reads a thumbnail "src" string and keeps only the text after its first comma.
	 */
	public ThumbnailResponse getThumbnail(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		String src = "";
		ThumbnailResponse thumbnailResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				src = jsonObjSendCmdResponse.getString("src");
				// Example: "a,bcd" gives commaPos 1, so the substring from index 2 is "bcd". With
				// no comma, indexOf returns -1 and substring(0) keeps the whole string.
				int commaPos = src.indexOf(",");
				src = src.substring(commaPos+1);	// Eliminate leading words with comma.
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			thumbnailResponse = new ThumbnailResponse(result, src);
		} else {
			thumbnailResponse = new ThumbnailResponse(httpResponseError(jsonObjSendCmdResponse), src);
		}
		
		return thumbnailResponse;
	}

	/**
	 * Reads the stored file's details from an upload reply. Path and tags are not read.
	 */
	public FileInfoResponse uploadFile(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		String parentid = "", fileid = "", name = "", md5 = "", mimeType = "";
		long size = 0, ctime = 0, mtime = 0;
		List<TagInfo> listTags = new ArrayList<TagInfo>();
		FileInfoResponse fileInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				parentid = jsonObjSendCmdResponse.getString("parentid");
				fileid = jsonObjSendCmdResponse.getString("fileid");
				name = jsonObjSendCmdResponse.getString("name");
				size = jsonObjSendCmdResponse.getLong("size");
				ctime = jsonObjSendCmdResponse.getLong("ctime");
				mtime = jsonObjSendCmdResponse.getLong("mtime");
				md5 = jsonObjSendCmdResponse.getString("md5");
				mimeType = jsonObjSendCmdResponse.getString("mimetype");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Path is always empty and the tag list is always empty in upload results.
			CommonFileInfo commonFileInfo = new CommonFileInfo(parentid, fileid, "", name, size, ctime, mtime, md5, mimeType, listTags);
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			fileInfoResponse = new FileInfoResponse(result, commonFileInfo);
		} else {
			CommonFileInfo commonFileInfo = new CommonFileInfo(parentid, fileid, "", name, size, ctime, mtime, md5, mimeType, listTags);
			fileInfoResponse = new FileInfoResponse(httpResponseError(jsonObjSendCmdResponse), commonFileInfo);
		}
		
		return fileInfoResponse;
	}

	/**
	 * The reply carries only a "downloadURL". The file content itself is fetched afterwards by
	 * writeFile.
	 */
	public SimplefiedResponse downloadFile(SendCommandResponse sendCommandResponse, String path, FoxDriverDownloadProgressListener progressListener) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		SimplefiedResponse downloadFileResponse = null;
		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			Log.d(TAG, "HTTP status code of downloadFile: " + httpStatusCode);

			try {
				String downloadURL = jsonObjSendCmdResponse.getString("downloadURL");
				// writeFile performs the whole transfer on the calling thread before returning, so
				// this method blocks for the length of the download.
				int errorCode = writeFile(downloadURL, path, progressListener);
				// The code is whatever writeFile returned, 0 included. The message stays the same
				// whether the download worked or not.
				downloadFileResponse = new SimplefiedResponse(errorCode, "download status");
			} catch (JSONException e) {
				e.printStackTrace();
				// Only a missing or mistyped "downloadURL" reaches here, because writeFile catches
				// its own I/O exceptions.
				downloadFileResponse = new SimplefiedResponse(FoxCloudErrorCode.JSON_PARSE_FAILED, "error occur when parsing JSON string");
			}
		} else {
			downloadFileResponse = httpResponseError(jsonObjSendCmdResponse);
		}

		return downloadFileResponse;
	}

	/**
	 * Returns the "downloadURL" of a shared item. If that key fails to parse, it stays empty while
	 * the result still carries code 0.
	 */
	public ShareDownloadResponse getSharedUrl(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		String downloadURL = "";
		ShareDownloadResponse shareDownloadResponse = null;
		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				downloadURL = jsonObjSendCmdResponse.getString("downloadURL");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			shareDownloadResponse = new ShareDownloadResponse(result, downloadURL);
		} else {
			// The error path always gives an empty URL.
			shareDownloadResponse = new ShareDownloadResponse(httpResponseError(jsonObjSendCmdResponse), "");
		}
		
		return shareDownloadResponse;
	}
	
	/**
	 * Logs the full reply body at debug level, then builds one CommonShareInfo for each element of
	 * "result", each with its own per-element try.
	 */
	public ListShareInfoResponse getShareWithMe(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		Log.d("SamRivera", "JSONObject of getShareWithMe(): " + jsonObjSendCmdResponse);
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		JSONArray resultJsonArrayObj = new JSONArray();
		List<CommonShareInfo> shareInfoList = new ArrayList<CommonShareInfo>();
		ListShareInfoResponse listShareInfoResponse = null;
		
		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				resultJsonArrayObj = jsonObjSendCmdResponse.getJSONArray("result");
				for (int i = 0 ; i < resultJsonArrayObj.length() ; i++) {
					JSONObject json = (JSONObject)resultJsonArrayObj.get(i);
					// Per-element defaults, so an element that fails part way keeps the values
					// read before the failing key.
					String parentid = "", fileid = "", path = "", name = "", md5 = "", mimeType = "", sharer = "", sharewith = "";
					int sharetype = 0, permission = 0;
					long size = 0, ctime = 0, mtime = 0, expiration = 0;
					try {
						parentid = json.getString("parentid");
						fileid = json.getString("fileid");		
						path = json.getString("path");
						name = json.getString("name");		
						size = json.getLong("size");		
						ctime = json.getLong("ctime");	
						mtime = json.getLong("mtime");		
						md5 = json.getString("md5");	
						mimeType = json.getString("mimetype");
						sharer = json.getString("sharer");			
						sharewith = json.getString("sharewith");		
						// sharetype and permission are read as ints. The times, size and
						// expiration are read as longs.
						sharetype = json.getInt("sharetype");	
						permission = json.getInt("permission");		
						expiration = json.getLong("expiration");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CommonShareInfo shareInfoObj = new CommonShareInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, sharer, sharewith, sharetype, permission, expiration);
					shareInfoList.add(shareInfoObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			listShareInfoResponse = new ListShareInfoResponse(result, shareInfoList);
		} else {
			listShareInfoResponse = new ListShareInfoResponse(httpResponseError(jsonObjSendCmdResponse), shareInfoList);
		}
		
		return listShareInfoResponse;	
	}
	
	/**
	 * Parses its reply exactly like getShareWithMe: the same "result" array, the same keys and the
	 * same fallbacks.
	 */
	public ListShareInfoResponse shareTo(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		Log.d("SamRivera", "JSONObject of getShareWithMe(): " + jsonObjSendCmdResponse);
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		JSONArray resultJsonArrayObj = new JSONArray();
		List<CommonShareInfo> shareInfoList = new ArrayList<CommonShareInfo>();
		ListShareInfoResponse listShareInfoResponse = null;
		
		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				resultJsonArrayObj = jsonObjSendCmdResponse.getJSONArray("result");
				for (int i = 0 ; i < resultJsonArrayObj.length() ; i++) {
					JSONObject json = (JSONObject)resultJsonArrayObj.get(i);
					String parentid = "", fileid = "", path = "", name = "", md5 = "", mimeType = "", sharer = "", sharewith = "";
					int sharetype = 0, permission = 0;
					long size = 0, ctime = 0, mtime = 0, expiration = 0;
					try {
						parentid = json.getString("parentid");
						fileid = json.getString("fileid");		
						path = json.getString("path");
						name = json.getString("name");		
						size = json.getLong("size");		
						ctime = json.getLong("ctime");	
						mtime = json.getLong("mtime");		
						md5 = json.getString("md5");	
						mimeType = json.getString("mimetype");
						sharer = json.getString("sharer");			
						sharewith = json.getString("sharewith");		
						sharetype = json.getInt("sharetype");	
						permission = json.getInt("permission");		
						expiration = json.getLong("expiration");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CommonShareInfo shareInfoObj = new CommonShareInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, sharer, sharewith, sharetype, permission, expiration);
					shareInfoList.add(shareInfoObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			listShareInfoResponse = new ListShareInfoResponse(result, shareInfoList);
		} else {
			listShareInfoResponse = new ListShareInfoResponse(httpResponseError(jsonObjSendCmdResponse), shareInfoList);
		}
		
		return listShareInfoResponse;
	
	}

	/**
	 * fileNumber picks the reply shape. Above one, only the share-level fields are read. At one or
	 * below, zero and negatives included, the file fields are read as well.
	 */
	public ShareInfoResponse shareLink(SendCommandResponse sendCommandResponse, int fileNumber) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		String parentid = "", fileid = "", path = "", name = "", md5 = "", mimeType = "", sharer = "", token = "", password = "";
		int sharetype = 0, permission = 0;
		long size = 0, ctime = 0, mtime = 0, expiration = 0;
		ShareInfoResponse shareInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			// For a multi-file share the body has no single file's details, so only sharer, type,
			// permission, token, name, password and expiration are read.
			if (fileNumber > 1) {
				try {
					sharer = jsonObjSendCmdResponse.getString("sharer");
					sharetype = jsonObjSendCmdResponse.getInt("sharetype");
					permission = jsonObjSendCmdResponse.getInt("permission");
					token = jsonObjSendCmdResponse.getString("token");
					name = jsonObjSendCmdResponse.getString("name");
					password = jsonObjSendCmdResponse.getString("password");
					expiration = jsonObjSendCmdResponse.getLong("expiration");
				} catch (JSONException e) {
					// Unlike the other methods, a parse failure here returns at once with
					// JSON_PARSE_FAILED. The fields read before the bad key are still passed
					// along.
					e.printStackTrace();
					CommonShareInfo commonShareInfo = new CommonShareInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, sharer, sharetype, permission, expiration, token, password);
					return new ShareInfoResponse(commonShareInfo, new SimplefiedResponse(FoxCloudErrorCode.JSON_PARSE_FAILED, "Parsing json error."));
				}
				// This shorter constructor takes only the share-level fields read just above.
				CommonShareInfo commonShareInfo = new CommonShareInfo(sharer, sharetype, permission, token, name, password, expiration);
				shareInfoResponse = new ShareInfoResponse(commonShareInfo, result);
			} else {
				// Reads all fifteen fields of a single-file share. The order of these reads
				// decides which fields are already filled if a key fails.
				try {
					parentid = jsonObjSendCmdResponse.getString("parentid");
					fileid = jsonObjSendCmdResponse.getString("fileid");
					path = jsonObjSendCmdResponse.getString("path");
					size = jsonObjSendCmdResponse.getLong("size");
					ctime = jsonObjSendCmdResponse.getLong("ctime");
					mtime = jsonObjSendCmdResponse.getLong("mtime");
					md5 = jsonObjSendCmdResponse.getString("md5");
					mimeType = jsonObjSendCmdResponse.getString("mimetype");
					sharer = jsonObjSendCmdResponse.getString("sharer");
					sharetype = jsonObjSendCmdResponse.getInt("sharetype");
					permission = jsonObjSendCmdResponse.getInt("permission");
					token = jsonObjSendCmdResponse.getString("token");
					name = jsonObjSendCmdResponse.getString("name");
					password = jsonObjSendCmdResponse.getString("password");
					expiration = jsonObjSendCmdResponse.getLong("expiration");
				} catch (JSONException e) {
					e.printStackTrace();
					CommonShareInfo commonShareInfo = new CommonShareInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, sharer, sharetype, permission, expiration, token, password);
					return new ShareInfoResponse(commonShareInfo, new SimplefiedResponse(FoxCloudErrorCode.JSON_PARSE_FAILED, "Parsing json error."));
				}
				CommonShareInfo commonShareInfo = new CommonShareInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, sharer, sharetype, permission, expiration, token, password);
				shareInfoResponse = new ShareInfoResponse(commonShareInfo, result);
			}
		} else {
			// On an HTTP failure every share field is still at its default.
			CommonShareInfo commonShareInfo = new CommonShareInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, sharer, sharetype, permission, expiration, token, password);
			shareInfoResponse = new ShareInfoResponse(commonShareInfo, httpResponseError(jsonObjSendCmdResponse));
		}
		
		return shareInfoResponse;	
	}

	/**
	 * Builds file entries from "result" the way listFile does, but does not read a "tags" string.
	 * The tags passed along stays empty, and parseTags still reads each element's "tags" array.
	 */
	public ListInfoResponse getShareInfo(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		JSONArray resultJsonArrayObj = new JSONArray();
		List<CommonFileInfo> fileInfoList = new ArrayList<CommonFileInfo>();
		ListInfoResponse listInfoResponse = null;
		
		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				resultJsonArrayObj = jsonObjSendCmdResponse.getJSONArray("result");
				for (int i = 0 ; i < resultJsonArrayObj.length() ; i++) {
					JSONObject json = (JSONObject)resultJsonArrayObj.get(i);
					String parentid = "", fileid = "", path = "", name = "", md5 = "", mimeType = "", tags = "";
					long size = 0, ctime = 0, mtime = 0;
					try {
						parentid = json.getString("parentid");
						fileid = json.getString("fileid");
						path = json.getString("path");
						name = json.getString("name");
						size = json.getLong("size");
						ctime = json.getLong("ctime");
						mtime = json.getLong("mtime");
						md5 = json.getString("md5");
						mimeType = json.getString("mimetype");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CommonFileInfo fileInfoObj = new CommonFileInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, parseTags(json, tags));
					fileInfoList.add(fileInfoObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			listInfoResponse = new ListInfoResponse(result, fileInfoList);
		} else {
			listInfoResponse = new ListInfoResponse(httpResponseError(jsonObjSendCmdResponse), fileInfoList);
		}
		
		return listInfoResponse;
	}

	/**
	 * Success needs only status 200, so the body is consulted only when the status is something
	 * else.
	 */
	public SimplefiedResponse cancelShare(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		if (httpStatusCode == 200) {
			return new SimplefiedResponse(0, "no error");
		} else {
			return httpResponseError(jsonObjSendCmdResponse);
		}
	}

	/**
	 * Collects the "tagname" of each element of "result". An element without that key adds a
	 * TagInfo with an empty name.
	 */
	public ListTagInfoResponse getAllTags(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		JSONArray resultJsonArrayObj = new JSONArray();
		List<TagInfo> tagInfoList = new ArrayList<TagInfo>();
		ListTagInfoResponse listTagInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				resultJsonArrayObj = jsonObjSendCmdResponse.getJSONArray("result");
				for (int i = 0 ; i < resultJsonArrayObj.length() ; i++) {
					JSONObject json = (JSONObject)resultJsonArrayObj.get(i);
					String tagname = "";
					try {
						tagname = json.getString("tagname");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					TagInfo tagInfoObj = new TagInfo(tagname);
					tagInfoList.add(tagInfoObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			listTagInfoResponse = new ListTagInfoResponse(result, tagInfoList);
		} else {
			listTagInfoResponse = new ListTagInfoResponse(httpResponseError(jsonObjSendCmdResponse), tagInfoList);
		}
		
		return listTagInfoResponse;
	}

	/**
	 * Reads the file's tags from a "selectedlist" array instead of "result". The per-element
	 * fallback is the same as in getAllTags.
	 */
	public ListTagInfoResponse getFileTags(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();
		
		JSONArray resultJsonArrayObj = new JSONArray();
		List<TagInfo> tagInfoList = new ArrayList<TagInfo>();
		ListTagInfoResponse listTagInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				resultJsonArrayObj = jsonObjSendCmdResponse.getJSONArray("selectedlist");
				for (int i = 0 ; i < resultJsonArrayObj.length() ; i++) {
					JSONObject json = (JSONObject)resultJsonArrayObj.get(i);
					String tagname = "";
					try {
						tagname = json.getString("tagname");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					TagInfo tagInfoObj = new TagInfo(tagname);
					tagInfoList.add(tagInfoObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			listTagInfoResponse = new ListTagInfoResponse(result, tagInfoList);
		} else {
			listTagInfoResponse = new ListTagInfoResponse(httpResponseError(jsonObjSendCmdResponse), tagInfoList);
		}
		
		return listTagInfoResponse;
	}

	/**
	 * Lists the files under a tag from "result". Each entry gets a fresh empty tag list, because
	 * no "tags" key is read here.
	 */
	public ListInfoResponse getTagFiles(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();		
		
		JSONArray resultJsonArrayObj = new JSONArray();
		List<CommonFileInfo> fileInfoList = new ArrayList<CommonFileInfo>();
		ListInfoResponse listInfoResponse = null;

		if (httpStatusCode == 200 && jsonObjSendCmdResponse != null) {
			try {
				resultJsonArrayObj = jsonObjSendCmdResponse.getJSONArray("result");
				for (int i = 0 ; i < resultJsonArrayObj.length() ; i++) {
					JSONObject json = (JSONObject)resultJsonArrayObj.get(i);
					String parentid = "", fileid = "", path = "", name = "", md5 = "", mimeType = "";
					long size = 0, ctime = 0, mtime = 0;
					List<TagInfo> listTags = new ArrayList<TagInfo>();
					try {
						parentid = json.getString("parentid");
						fileid = json.getString("fileid");
						path = json.getString("path");
						name = json.getString("name");
						size = json.getLong("size");
						ctime = json.getLong("ctime");
						mtime = json.getLong("mtime");
						md5 = json.getString("md5");
						mimeType = json.getString("mimetype");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CommonFileInfo fileInfoObj = new CommonFileInfo(parentid, fileid, path, name, size, ctime, mtime, md5, mimeType, listTags);
					fileInfoList.add(fileInfoObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SimplefiedResponse result = new SimplefiedResponse(0, "no error");
			listInfoResponse = new ListInfoResponse(result, fileInfoList);
		} else {
			listInfoResponse = new ListInfoResponse(httpResponseError(jsonObjSendCmdResponse), fileInfoList);
		}
		
		return listInfoResponse;
	}

	/**
	 * Status-only check: 200 means success, and any other status goes through httpResponseError.
	 */
	public SimplefiedResponse addTag(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		if (httpStatusCode == 200) {
			return new SimplefiedResponse(0, "no error");
		} else {
			return httpResponseError(jsonObjSendCmdResponse);
		}
	}

	/**
	 * Status-only check with the same rules as addTag.
	 */
	public SimplefiedResponse setFilesTag(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		if (httpStatusCode == 200) {
			return new SimplefiedResponse(0, "no error");
		} else {
			return httpResponseError(jsonObjSendCmdResponse);
		}
	}

	/**
	 * Status-only check with the same rules as addTag.
	 */
	public SimplefiedResponse unsetFilesTag(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		if (httpStatusCode == 200) {
			return new SimplefiedResponse(0, "no error");
		} else {
			return httpResponseError(jsonObjSendCmdResponse);
		}		
	}

	/**
	 * Status-only check with the same rules as addTag.
	 */
	public SimplefiedResponse modifyTag(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		if (httpStatusCode == 200) {
			return new SimplefiedResponse(0, "no error");
		} else {
			return httpResponseError(jsonObjSendCmdResponse);
		}
	}

	/**
	 * Status-only check with the same rules as addTag.
	 */
	public SimplefiedResponse deleteTag(SendCommandResponse sendCommandResponse) {
		JSONObject jsonObjSendCmdResponse = sendCommandResponse.getResultJson();
		int httpStatusCode = sendCommandResponse.getHttpStatusCode();

		if (httpStatusCode == 200) {
			return new SimplefiedResponse(0, "no error");
		} else {
			return httpResponseError(jsonObjSendCmdResponse);
		}
	}

	/**
	 * Streams downloadUrl into a new file at path, reporting the running byte count to
	 * progressListener. It returns 0 on success and on cancel. It returns 30018 on a malformed URL
	 * and on any other IOException, including when the target file already exists.
	 */
	public int writeFile(String downloadUrl, String path,
			FoxDriverDownloadProgressListener progressListener) {

		// Stays 0 unless an exception is caught, which is why a cancelled download also returns 0.
		int errorCode = 0;

		// Filled from the Content-Length header and only logged. HttpURLConnection reports -1 when
		// the length is unknown.
		int lengthOfFile = 0;

		URL url = null;
		HttpURLConnection urlConnection = null;
		
		// The File object opens nothing on disk. The file is created only when the output stream
		// is opened.
		File file = new File(path);
		// Set once this call has created the file, so no file that was there before is deleted.
		boolean created = false;
		
		try {
			// Download file from cloud.
			url = new URL(downloadUrl);
			// The URL constructor is the only step that throws MalformedURLException, so that
			// catch runs before any connection or file exists.
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// The request is sent before the existence check below, so a file that is already
			// there still costs one connection, which the IOException handler closes.
			urlConnection.connect();
			
			// Never overwrite an existing local file.
			if (file.exists()) {
				throw new IOException("FoxDrive node response file already exists.");
			}
			
			// Opening the stream creates or truncates the file. created is set right after, so the
			// catch blocks delete only files this call produced.
			FileOutputStream output = new FileOutputStream(file);
			created = true;
			// A non-2xx server status makes getInputStream throw IOException. The empty file just
			// created is then removed by the catch block.
			InputStream input = urlConnection.getInputStream();
			lengthOfFile = urlConnection.getContentLength();
			Log.d(TAG, "File size: " + lengthOfFile);
			
			// Reads in chunks of at most 1024 bytes. Example: a 2500-byte body read in full chunks
			// reports transferred(1024), transferred(2048) and then transferred(2500).
			byte data[] = new byte[1024];
			int total = 0;
			int count;
			
			// read returns -1 at end of stream, which ends the loop. The buffer is never empty, so
			// a return of 0 does not occur.
			while ((count = input.read(data)) > 0) {
				// Stop downloading when the listener asks to cancel.
				if (!progressListener.toContinue()) {
					break;
				}
				// Cancel is checked before each write, so the chunk read just before a cancel is
				// never written or reported.
				output.write(data, 0, count);
				total += count;
				// The running total is reported after each write, never the chunk size.
				progressListener.transferred(total);
			}
			
			// The stream is closed before the delete below, so the file is no longer held open
			// when it is removed.
			output.close();
			// The listener is asked again here, and the delete rests on its answer at this moment.
			// A finished transfer keeps its file only if toContinue still returns true.
			if (!progressListener.toContinue()) {
				// Delete the partially downloaded file
				file.delete();
			}
			// The connection is closed only after the file work is done. The IOException handler
			// closes it separately.
			urlConnection.disconnect();
			
		} catch (MalformedURLException e) {
			// Returns the same download failure code as any other I/O error, so callers cannot
			// tell a bad URL from a network or disk failure.
			e.printStackTrace();
			errorCode = FoxCloudErrorCode.DOWNLOAD_FILE_FAILED_FAILED_TO_GET_DOWNLOADS;
			if (created) {
				// Delete the partially downloaded file
				file.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Covers a failed connect, the already-exists check, an error status, and read or
			// write failures part way through.
			errorCode = FoxCloudErrorCode.DOWNLOAD_FILE_FAILED_FAILED_TO_GET_DOWNLOADS;
			// Only the partial file this call wrote is removed. A file that was at the path before
			// this call, such as the one the "already exists" check found, is kept.
			if (created) {
				// Delete the partially downloaded file
				file.delete();
			}
			// urlConnection is null if openConnection itself threw, so this check guards the
			// disconnect.
			if (urlConnection != null) {
				urlConnection.disconnect();	
			}
		}
		
		return errorCode;
	}

	/**
	 * Builds TagInfo objects from the "tags" array of jsonObj. A null object, a missing array or a
	 * bad element leaves the list empty or cut short at the failing element, with no error
	 * reported.
	 */
	private List<TagInfo> parseTags(JSONObject jsonObj, String tags) {
		List<TagInfo> listTags = new ArrayList<TagInfo>();
		if (jsonObj != null) {
			try {
				JSONArray jsonTagsArr = jsonObj.getJSONArray("tags");
				for (int tagCount = 0; tagCount < jsonTagsArr.length(); tagCount++) {
					// Each element is read with getString, so each tag becomes a TagInfo built
					// from that element's string value.
					listTags.add(new TagInfo(jsonTagsArr.getString(tagCount)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return listTags;
	}

	/**
	 * Builds the failure result from an "error_code" integer and an "error_msg" string in the
	 * body.
	 */
	SimplefiedResponse httpResponseError(JSONObject jsonObj) {
		int statusCode = 0;
		String errorMessage = "";

		if (jsonObj != null) {
			try {
				// If "error_code" is missing, the read stops there and the result carries code 0
				// with an empty message. If only "error_msg" is missing, the code is kept and the
				// message is empty.
				statusCode = jsonObj.getInt("error_code");
				errorMessage = jsonObj.getString("error_msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// A null body means the caller got no parsable JSON, so it is reported as
			// JSON_PARSE_FAILED.
			statusCode = FoxCloudErrorCode.JSON_PARSE_FAILED;
			errorMessage = "Parsing json error.";
		}

		Log.d(TAG, "httpResponseError, error code: " + statusCode);
		Log.d(TAG, "httpResponseError, message: " + errorMessage);
		return new SimplefiedResponse(statusCode, errorMessage);
	}

	/**
	 * Builds the failure result from an OAuth-style body with "error" and "error_description"
	 * keys.
	 */
	SimplefiedResponse httpResponseOauthError(JSONObject jsonObj) {
		int statusCode = 0;
		String errorMessage = "";
		
		if (jsonObj != null) {
			try {
				String error_code = jsonObj.getString("error");
				// Example: {"error":"invalid_token","error_description":"x"} gives
				// AUTHORIZATION_EXPIRED with message "x", while
				// {"error":"invalid_request","error_description":"y"} keeps code 0 with message
				// "y".
				if (error_code.equals("invalid_grant") || error_code.equals("invalid_token")) {
					statusCode = FoxCloudErrorCode.AUTHORIZATION_EXPIRED;
				}
				// The description is read after the code check, so a body that lacks it still
				// keeps the AUTHORIZATION_EXPIRED code set above.
				errorMessage = jsonObj.getString("error_description");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// As in httpResponseError, a null body is reported as JSON_PARSE_FAILED.
			statusCode = FoxCloudErrorCode.JSON_PARSE_FAILED;
			errorMessage = "Parsing json error.";
		}

		Log.d(TAG, "httpResponseError, error code: " + statusCode);
		Log.d(TAG, "httpResponseError, message: " + errorMessage);
		return new SimplefiedResponse(statusCode, errorMessage);
	}

}
