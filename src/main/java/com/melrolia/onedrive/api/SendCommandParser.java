/*
 * Converts each SendCommandResponse, which pairs an HTTP status code with an optionally parsed
 * JSON body, into the typed result object for one cloud-storage operation. Every parser compares
 * the status with the code it treats as success (getCommonFileInfo accepts two). It reads whatever
 * keys it needs into locals that start at 0 or "", and wraps them with a SimplefiedResponse whose
 * code 0 means no error. Any other status becomes an error result through httpResponseError, which
 * maps the body's error.code through errorCodeMap. downloadFile is the one parser that does
 * network work: it passes the Content-Location address to writeFile, which streams the body into a
 * local file while reporting progress to, and polling cancellation from, the supplied listener.
 */
package com.melrolia.onedrive.api;

import android.util.Log;

import com.melrolia.foxcloud.api.CheckAccessTokenResponse;
import com.melrolia.foxcloud.api.CommonFileInfo;
import com.melrolia.foxcloud.api.FileInfoResponse;
import com.melrolia.foxcloud.api.ListInfoResponse;
import com.melrolia.foxcloud.api.ListTagInfoResponse;
import com.melrolia.foxcloud.api.SimplefiedResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendCommandParser {
    
    /**
     * Log tag shared by every Log.d call in the class, including the full-body dumps in the tag
     * parsers.
     */
    private static final String TAG = "SendCommandParser";
    
    /**
     * Turns a token response into a TokenInfoResponse. Only 200 with a body that holds every key
     * counts as success. Fields keep their defaults (0 or "") when the status check fails, and also
     * from the first missing key onward, because every read shares one try block.
     */
    public TokenInfoResponse getToken(SendCommandResponse sendCommandResponse) {
        TokenInfoResponse tokenInfoResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        
        long expireIn = 0;
        String tokenType = "";
        String scope = "";
        String refreshToken = "";
        String accessToken = "";
        
        // A 200 with a missing key is reported as a parse error, with the fields read so far.
        if (httpStatusCode == 200 && resultJson != null) {
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            try {
                // expires_in is read first, so a body missing it leaves every token field at its
                // default even though the status was 200.
                expireIn = resultJson.getLong("expires_in");
                tokenType = resultJson.getString("token_type");
                scope = resultJson.getString("scope");
                refreshToken = resultJson.getString("refresh_token");
                accessToken = resultJson.getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
                simplefiedResponse = new SimplefiedResponse(OneDriveErrorCode.JSON_PARSE_FAILED, "Parsing json error.");
            }
            tokenInfoResponse = new TokenInfoResponse(simplefiedResponse, expireIn, tokenType, scope, refreshToken, accessToken);
        } else {
            // The body is handed over even when it is null; httpResponseError covers that case,
            // and all token fields stay at their defaults here.
            tokenInfoResponse = new TokenInfoResponse(httpResponseError(resultJson), expireIn, tokenType, scope, refreshToken, accessToken);
        }
        return tokenInfoResponse;
    }

    /**
     * Success here depends only on the status and a non-null body; a missing or mistyped key is
     * printed and swallowed. Keys are read in order inside one try, so for a body lacking
     * "limitperday" the expiration and refresh token are filled while limit_per_day, token, email,
     * name and displayName stay 0 or "".
     */
    public CheckAccessTokenResponse checkAccessToken(SendCommandResponse sendCommandResponse) {
        CheckAccessTokenResponse checkAccessTokenResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        
        long token_expiration = 0;
        String refresh_token = "";
        long limit_per_day = 0;
        String token = "";
        String email = "";
        String name = "";
        String displayName = "";
        
        if (httpStatusCode == 200 && resultJson != null) {
            try {
                token_expiration = resultJson.getLong("tokenexpiration");
                refresh_token = resultJson.getString("refreshtoken");
                limit_per_day = resultJson.getLong("limitperday");
                token = resultJson.getString("token");
                email = resultJson.getString("email");
                name = resultJson.getString("name");
                displayName = resultJson.getString("display_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Built after the try block, so it reports no error whether or not every key was
            // present, unlike getToken, which switches to JSON_PARSE_FAILED.
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            checkAccessTokenResponse = new CheckAccessTokenResponse(simplefiedResponse, token_expiration, 
                    refresh_token, limit_per_day, token, email, name, displayName);
        } else {
            // On failure every field passed along is still its default, so callers get 0 and ""
            // values rather than null fields.
            checkAccessTokenResponse = new CheckAccessTokenResponse(httpResponseError(resultJson), token_expiration, 
                    refresh_token, limit_per_day, token, email, name, displayName);
        }
        return checkAccessTokenResponse;
    }
    
    /**
     * Reports total space and space used, with used derived rather than read: the body gives
     * "quota" and "available". Example: quota 5000 and available 1200 give used = 5000 - 1200 =
     * 3800.
     */
    public QuotaResponse getQuota(SendCommandResponse sendCommandResponse) {
        QuotaResponse quotaResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        
        long quota = 0;
        long used = 0;
        
        if (httpStatusCode == 200 && resultJson != null) {
            try {
                quota = resultJson.getLong("quota");
                // If "available" is missing, quota has already been assigned, so the result holds
                // the real quota with used 0 and still reports code 0.
                used = quota - resultJson.getLong("available");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            quotaResponse = new QuotaResponse(simplefiedResponse, quota,used);
        } else {
            quotaResponse = new QuotaResponse(httpResponseError(resultJson), quota,used);
        }
        return quotaResponse;
    }
    
    /**
     * Only "id" and "name" are read from the body; emailAddress, locale, imagePath and
     * limitOfUpload reach UserInfoResponse as "" on both paths.
     */
    public UserInfoResponse getUserInfo(SendCommandResponse sendCommandResponse) {
        UserInfoResponse userInfoResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        
        String id = "";
        String emailAddress = "";
        String name = "";
        String locale = "";
        String imagePath = "";
        String limitOfUpload = "";
        
        if (httpStatusCode == 200 && resultJson != null) {
            try {
                id = resultJson.getString("id");
                // A missing "id" throws before name is read, so both stay "" while the result
                // still reports code 0.
                name = resultJson.getString("name");
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            userInfoResponse = new UserInfoResponse(simplefiedResponse, id, emailAddress, name, locale, imagePath,limitOfUpload);
        } else {
            userInfoResponse = new UserInfoResponse(httpResponseError(resultJson), id, emailAddress, name, locale, imagePath,limitOfUpload);
        }
        return userInfoResponse;
    }
    
    /**
     * Fills a CommonFileInfo from one item's metadata on 200. path and md5 are not read and stay
     * "", and the tag list comes from parseTags, which returns a new empty list.
     */
    public FileInfoResponse getMetaData(SendCommandResponse sendCommandResponse) {
        FileInfoResponse fileInfoResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        
        String parentId = "";
        String fileId = "";
        String path = "";
        String name = "";
        int size = 0;
        long ctime = 0;
        long mtime = 0;
        String md5 = "";
        String mimeType = "";
        String tags = "";
        
        if (httpStatusCode == 200 && resultJson != null) {
            try {
                parentId = resultJson.getString("parent_id");
                fileId = resultJson.getString("id");
                name = resultJson.getString("name");
                size = resultJson.getInt("size");
                // optString returns "" for an absent time key instead of throwing, so a missing
                // timestamp does not stop the remaining reads; what getGMTTime yields for "" is
                // decided by OneDriveTimeUtility.
                ctime = OneDriveTimeUtility.getGMTTime(resultJson.optString("created_time"));
                mtime = OneDriveTimeUtility.getGMTTime(resultJson.optString("updated_time"));
                // A missing "type" throws after the times are set, leaving only mimeType at "".
                mimeType = resultJson.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5, mimeType,
                    parseTags(resultJson,tags));              
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            fileInfoResponse = new FileInfoResponse(simplefiedResponse, commonFileInfo);
        } else {
            // The error path still builds a CommonFileInfo from the defaults, so the
            // FileInfoResponse from this method carries a file-info object on both paths.
            CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5, mimeType,
                    parseTags(resultJson,tags));
            fileInfoResponse = new FileInfoResponse(httpResponseError(resultJson), commonFileInfo);
        }
        return fileInfoResponse;
    }

    /**
     * Treats only 201 Created as success, so a 200 reply is routed to httpResponseError even with
     * a valid body. size is not read and stays 0; tags are an empty list built here rather than
     * from parseTags.
     */
    public FileInfoResponse createFolder(SendCommandResponse sendCommandResponse) {
        FileInfoResponse createFolderResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        
        String parentId = "";
        String fileId = "";
        String path = "";
        String name = "";
        int size = 0;
        long ctime = 0;
        long mtime = 0;
        String md5 = "";
        String mimeType = "";
        List<TagInfo> listTags = new ArrayList<TagInfo>();
        
        if (httpStatusCode == 201 && resultJson != null) {
            try {
                parentId = resultJson.getString("parent_id");
                fileId = resultJson.getString("id");
                name = resultJson.getString("name");
                ctime = OneDriveTimeUtility.getGMTTime(resultJson.optString("created_time"));
                mtime = OneDriveTimeUtility.getGMTTime(resultJson.optString("updated_time"));
                mimeType = resultJson.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5, mimeType,
                            listTags);              
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            createFolderResponse = new FileInfoResponse(simplefiedResponse, commonFileInfo);
        } else {
            CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5, mimeType,
                    listTags);
            createFolderResponse = new FileInfoResponse(httpResponseError(resultJson), commonFileInfo);
        }
        return createFolderResponse;
    }
        
    /**
     * The body is not inspected on success: a 204 No Content reply has none, so resultJson is not
     * checked for null. Any other status goes to httpResponseError, which turns a null body into
     * JSON_PARSE_FAILED with a parse message.
     */
    public SimplefiedResponse deleteFile(SendCommandResponse sendCommandResponse) {
        SimplefiedResponse simplefiedResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        if (httpStatusCode == 204 ) {
            simplefiedResponse = new SimplefiedResponse(0, "no error"); 
        } else {
            simplefiedResponse = httpResponseError(resultJson);
        }
        return simplefiedResponse;
    }
    
    /**
     * A rename (PUT) answers 200, a move or copy 201 Created.
     */
    public FileInfoResponse getCommonFileInfo(SendCommandResponse sendCommandResponse) { 
        FileInfoResponse commonFileInfoResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        
        String parentId = "";
        String fileId = "";
        String path = "";
        String name = "";
        int size = 0;
        long ctime = 0;
        long mtime = 0;
        String md5 = "";
        String mimeType = "";
        List<TagInfo> listTags = new ArrayList<TagInfo>();
        
        // Both 200 and 201 count as success; the fields read match createFolder's, so size stays 0
        // and path and md5 stay "".
        if ((httpStatusCode == 200 || httpStatusCode == 201) && resultJson != null) {
            try {
                parentId = resultJson.getString("parent_id");
                fileId = resultJson.getString("id");
                name = resultJson.getString("name");
                ctime = OneDriveTimeUtility.getGMTTime(resultJson.optString("created_time"));
                mtime = OneDriveTimeUtility.getGMTTime(resultJson.optString("updated_time"));
                mimeType = resultJson.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5, mimeType,
                    listTags);              
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            commonFileInfoResponse = new FileInfoResponse(simplefiedResponse, commonFileInfo);
        } else {
            CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5, mimeType,
                    listTags);
            commonFileInfoResponse = new FileInfoResponse(httpResponseError(resultJson), commonFileInfo);
        }
        return commonFileInfoResponse;
    }
    
    /**
     * Parses the "data" array of a listing into CommonFileInfo entries in array order. Each entry
     * has its own inner try, so a missing key in one entry leaves that entry partly at defaults
     * without dropping it or stopping the loop.
     */
    public ListInfoResponse listFile(SendCommandResponse sendCommandResponse) {
        ListInfoResponse listFileInfoResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        JSONArray jsonArray = new JSONArray();
        List<CommonFileInfo> listCommonFileInfo = new ArrayList<CommonFileInfo>();
        if (httpStatusCode == 200 && resultJson != null) {
            try {
                // If "data" is missing, the outer catch leaves the list empty and the result still
                // reports code 0, so an empty list with code 0 can also mean the key was absent.
                jsonArray = resultJson.getJSONArray("data");
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    
                    JSONObject subResultJson = (JSONObject) jsonArray.get(i); 
                    
                    String parentId = "";
                    String fileId = "";
                    String path = "";
                    String name = "";
                    int size = 0;
                    long ctime = 0;
                    long mtime = 0;
                    String md5 = "";
                    String mimeType = "";
                    try {
                        parentId = subResultJson.getString("parent_id");
                        fileId = subResultJson.getString("id");
                        name = subResultJson.getString("name");
                        // "size" is read here, unlike in createFolder and getCommonFileInfo, so
                        // listing entries carry real sizes.
                        size = subResultJson.getInt("size");
                        ctime = OneDriveTimeUtility.getGMTTime(subResultJson.optString("created_time"));
                        mtime = OneDriveTimeUtility.getGMTTime(subResultJson.optString("updated_time"));
                        mimeType = subResultJson.getString("type");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5,
                            mimeType, null); 
                    listCommonFileInfo.add(commonFileInfo);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            listFileInfoResponse = new ListInfoResponse(simplefiedResponse, listCommonFileInfo);
        } else {
            listFileInfoResponse = new ListInfoResponse(httpResponseError(resultJson), listCommonFileInfo);
        }
        return listFileInfoResponse;
    }
    
    /**
     * On success the thumbnail address is taken from the Content-Location header of the raw
     * response and the body is ignored; on failure the location stays "".
     */
    public ThumbnailResponse getThumbnail(SendCommandResponse sendCommandResponse) {
        ThumbnailResponse thumbnailResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        String location = "";
        
        if (httpStatusCode == 200) {
            location = sendCommandResponse.getResponse().getFirstHeader("Content-Location").getValue(); 
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            thumbnailResponse = new ThumbnailResponse(simplefiedResponse, location);
        } else {
            thumbnailResponse = new ThumbnailResponse(httpResponseError(resultJson), location);
        }
        return thumbnailResponse;
    }
    
    /**
     * On 201 only "id" and "name" are read; parentId, size, times, md5 and mimeType stay at their
     * defaults whatever the body holds.
     */
    public FileInfoResponse uploadFile(SendCommandResponse sendCommandResponse) {
        FileInfoResponse fileInfoResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        
        String parentId = "";
        String fileId = "";
        String path = "";
        String name = "";
        int size = 0;
        long ctime = 0;
        long mtime = 0;
        String md5 = "";
        String mimeType = "";
        List<TagInfo> listTags = new ArrayList<TagInfo>();
        
        if (httpStatusCode == 201 && resultJson != null) {
            try {
                fileId = resultJson.getString("id");
                name = resultJson.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5, mimeType,
                            listTags);              
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            fileInfoResponse = new FileInfoResponse(simplefiedResponse, commonFileInfo);
        } else {
            CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5, mimeType,
                            listTags);
            fileInfoResponse = new FileInfoResponse(httpResponseError(resultJson), commonFileInfo);
        }
        return fileInfoResponse;
    }
    
    /**
     * writeFile runs to completion inside this call, so it blocks for the whole transfer. The
     * listener is passed straight through and must not be null, since writeFile calls it during
     * and after the copy.
     */
    public SimplefiedResponse downloadFile(SendCommandResponse sendCommandResponse, String localFilePath, OneDriveDownloadProgressListener progressListener) {
        SimplefiedResponse simplefiedResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        if (httpStatusCode == 200) {
            // The body is not used here. The real download address comes from the Content-Location
            // header, and writeFile's status becomes the error code: 0 when it finished or was
            // cancelled, 30018 on a malformed address or an I/O failure.
            String downloadURL = sendCommandResponse.getResponse().getFirstHeader("Content-Location").getValue();
            
            int error = writeFile(downloadURL, localFilePath, progressListener);
            // The message is the fixed text "download status" on both outcomes; only the code
            // tells success (0) from failure.
            simplefiedResponse = new SimplefiedResponse(error, "download status"); 
        } else {
            simplefiedResponse = httpResponseError(resultJson);
        }
        return simplefiedResponse;
    }
    
    public ShareDownloadResponse getSharedUrl(SendCommandResponse sendCommandResponse) {
        ShareDownloadResponse shareDownloadResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        String url = "";
        if (httpStatusCode == 200 && resultJson != null) {
            
            try {
                // The shared link is read from "link"; if it is missing the URL stays "" while the
                // result reports code 0, so an empty URL with code 0 means the key was absent.
                url = resultJson.getString("link");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            shareDownloadResponse = new ShareDownloadResponse(simplefiedResponse, url);
        } else {
            shareDownloadResponse = new ShareDownloadResponse(httpResponseError(resultJson), "");
        }
        return shareDownloadResponse;
    }
    
    /**
     * Lists every tag from the "data" array, one TagInfo per element built from "tagname". An
     * element without "tagname" still adds a TagInfo with "", so the list length matches the array
     * length.
     */
    public ListTagInfoResponse getAllTags(SendCommandResponse sendCommandResponse) {
        ListTagInfoResponse listAllTagInfoResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        // The whole body is written to the debug log before the status is checked, on failure as
        // well as success.
        Log.d(TAG,"jsonObject of getAllTags: "+resultJson);
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        JSONArray jsonArray = new JSONArray();
        List<TagInfo> listAllTagInfo = new ArrayList<TagInfo>();
        TagInfo tagInfo;

        if (httpStatusCode == 200 && resultJson != null) {
            try {
                jsonArray = resultJson.getJSONArray("data");
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject subResultJson = (JSONObject) jsonArray.get(i);
                    String tagNames = "";
                    try {
                        tagNames = subResultJson.getString("tagname");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    tagInfo = new TagInfo(tagNames);
                    listAllTagInfo.add(tagInfo);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            } 

            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            listAllTagInfoResponse = new ListTagInfoResponse(simplefiedResponse, listAllTagInfo);
        } else {
            listAllTagInfoResponse = new ListTagInfoResponse(httpResponseError(resultJson), listAllTagInfo);
        }
        return listAllTagInfoResponse;
    }
    
    /**
     * Same shape as getAllTags, but reads the file's tags from "selectedlist"; a body without that
     * key yields an empty list with code 0.
     */
    public ListTagInfoResponse getFileTags(SendCommandResponse sendCommandResponse) {
        ListTagInfoResponse fileTagsResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        Log.d(TAG,"jsonObject of getFileTags: "+resultJson);
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        JSONArray jsonArray = new JSONArray();
        List<TagInfo> listFileTags = new ArrayList<TagInfo>();
        TagInfo tagInfo;

        if (httpStatusCode == 200 && resultJson != null) {
            try {
                jsonArray = resultJson.getJSONArray("selectedlist");
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject subResultJson = (JSONObject) jsonArray.get(i);
                    String tagNames = "";
                    try {
                        tagNames = subResultJson.getString("tagname");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    tagInfo = new TagInfo(tagNames);
                    listFileTags.add(tagInfo);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            } 

            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            fileTagsResponse = new ListTagInfoResponse(simplefiedResponse, listFileTags);
        } else {
            fileTagsResponse = new ListTagInfoResponse(httpResponseError(resultJson), listFileTags);
        }
        return fileTagsResponse;
    }
    
    /**
     * Lists files carrying a tag. The entries use a different key set from listFile: "parentid",
     * "fileid", "path", "md5" and "mimetype". ctime and mtime are read as plain numbers instead of
     * time strings passed through getGMTTime. Each entry gets its own empty tag list.
     */
    public ListInfoResponse getTagFiles(SendCommandResponse sendCommandResponse) {
        ListInfoResponse fileInfosResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        Log.d(TAG,"jsonObject of getTagFiles: "+resultJson);
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        JSONArray jsonArray = new JSONArray();
        List<CommonFileInfo> listFileInfos = new ArrayList<CommonFileInfo>();
        if (httpStatusCode == 200 && resultJson != null) {
            try {
                jsonArray = resultJson.getJSONArray("data");
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    
                    JSONObject subResultJson = (JSONObject) jsonArray.get(i); 
                    
                    String parentId = "";
                    String fileId = "";
                    String path = "";
                    String name = "";
                    int size = 0;
                    long ctime = 0;
                    long mtime = 0;
                    String md5 = "";
                    String mimeType = "";
                    List<TagInfo> listTags = new ArrayList<TagInfo>();
                    try {
                        // These keys lack the underscores listFile expects ("parent_id", "id"), so
                        // the two listings cannot share one entry parser without changing key
                        // names.
                        parentId = subResultJson.getString("parentid");
                        fileId = subResultJson.getString("fileid");
                        path = subResultJson.getString("path");
                        name = subResultJson.getString("name");
                        size = subResultJson.getInt("size");
                        // getInt returns an int that widens into the long fields, so timestamps
                        // read here are limited to the int range.
                        ctime = subResultJson.getInt("ctime");
                        mtime = subResultJson.getInt("mtime");
                        md5 = subResultJson.getString("md5");
                        mimeType = subResultJson.getString("mimetype");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    CommonFileInfo commonFileInfo = new CommonFileInfo(parentId, fileId, path, name, size, ctime, mtime, md5,
                            mimeType, listTags); 
                    listFileInfos.add(commonFileInfo);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SimplefiedResponse simplefiedResponse = new SimplefiedResponse(0, "no error");
            fileInfosResponse = new ListInfoResponse(simplefiedResponse, listFileInfos);
        } else {
            fileInfosResponse = new ListInfoResponse(httpResponseError(resultJson), listFileInfos);
        }
        return fileInfosResponse;
    }
    
    /**
     * Tag mutations count 200 as success; the body is logged but parsed only on failure, by
     * httpResponseError. setFilesTag, unsetFilesTag, modifyTag and deleteTag follow the same rule.
     */
    public SimplefiedResponse addTag(SendCommandResponse sendCommandResponse) {
        SimplefiedResponse simplefiedResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        Log.d(TAG,"jsonObject of addTag: "+resultJson);
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        if (httpStatusCode == 200 ) {
            simplefiedResponse = new SimplefiedResponse(0, "no error"); 
        } else {
            simplefiedResponse = httpResponseError(resultJson);
        }
        return simplefiedResponse;
    }
    
    public SimplefiedResponse setFilesTag(SendCommandResponse sendCommandResponse) {
        SimplefiedResponse simplefiedResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        Log.d(TAG,"jsonObject of setFilesTag: "+resultJson);
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        if (httpStatusCode == 200 ) {
            simplefiedResponse = new SimplefiedResponse(0, "no error"); 
        } else {
            simplefiedResponse = httpResponseError(resultJson);
        }
        return simplefiedResponse;
    }
    
    public SimplefiedResponse unsetFilesTag(SendCommandResponse sendCommandResponse) {
        SimplefiedResponse simplefiedResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        Log.d(TAG,"jsonObject of unsetFilesTag: "+resultJson);
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        if (httpStatusCode == 200 ) {
            simplefiedResponse = new SimplefiedResponse(0, "no error"); 
        } else {
            simplefiedResponse = httpResponseError(resultJson);
        }
        return simplefiedResponse;
    }
    
    public SimplefiedResponse modifyTag(SendCommandResponse sendCommandResponse) {
        SimplefiedResponse simplefiedResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        Log.d(TAG,"jsonObject of modifyTag: "+resultJson);
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        if (httpStatusCode == 200 ) {
            simplefiedResponse = new SimplefiedResponse(0, "no error"); 
        } else {
            simplefiedResponse = httpResponseError(resultJson);
        }
        return simplefiedResponse;
    }
    
    public SimplefiedResponse deleteTag(SendCommandResponse sendCommandResponse) {
        SimplefiedResponse simplefiedResponse;
        JSONObject resultJson = sendCommandResponse.getResultJson();
        Log.d(TAG,"jsonObject of deleteTag: "+resultJson);
        int httpStatusCode = sendCommandResponse.getHttpStatusCode();
        if (httpStatusCode == 200 ) {
            simplefiedResponse = new SimplefiedResponse(0, "no error"); 
        } else {
            simplefiedResponse = httpResponseError(resultJson);
        }
        return simplefiedResponse;
    }
    
    /**
     * Copies the response body through a 1024-byte buffer. Before each chunk is written,
     * toContinue is asked; after it is written, transferred gets the running total. Example with
     * full reads: a 2500-byte body reports 1024, 2048, then 2500.
     */
    public int writeFile(String downloadURL, String localFilePath, OneDriveDownloadProgressListener progressListener) {
        int error = 0;
        HttpURLConnection httpUrlConnection = null;
        FileOutputStream newFileOutputStream = null;
        InputStream inputStream = null;
        File file = new File(localFilePath);
        // Set once this call has created the file, so no file that was there before is deleted.
        boolean created = false;
        try {
            // The timing is only logged and has no effect on the result.
            long startTime = System.currentTimeMillis();
            URL url = new URL(downloadURL);  
            httpUrlConnection = (HttpURLConnection) url.openConnection();          
            
            httpUrlConnection.setRequestMethod("GET");

            // A GET sends no request body, so output stays off.
            httpUrlConnection.setDoOutput(false);
      
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");         
            httpUrlConnection.connect();

            // The output file is created only after connect() succeeds. If connect() throws, the
            // catch blocks delete nothing, so a file that was already there stays.
            newFileOutputStream = new FileOutputStream(file);
            created = true;
              
            // HttpURLConnection throws an IOException from getInputStream for an error status such
            // as 404; by then created is true, so the catch removes the file just opened.
            inputStream = httpUrlConnection.getInputStream();
            
            // getContentLength returns -1 when the server gives no length; the value is only
            // logged.
            int totalSize = httpUrlConnection.getContentLength();

            Log.d(TAG,"File size: "+totalSize);
            
            int downloadedSize = 0; 
            byte[] buffer = new byte[1024];  
            
            int bufferLength = 0;
            
            // read blocks until at least one byte arrives or returns -1 at end of stream, so the
            // loop ends only at end of stream or on cancel.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                // A cancel takes effect between chunks: the chunk just read is discarded, not
                // written, and transferred is not called for it.
                if (progressListener.toContinue()) {  
                    newFileOutputStream.write(buffer, 0, bufferLength); 
                    downloadedSize += bufferLength;
                    progressListener.transferred(downloadedSize);
                } else {
                    break;
                }
            }
            // The stream must be closed before the delete below, so the file is no longer held
            // open when it is removed. On an I/O failure the catch below closes both streams.
            newFileOutputStream.close(); 
            
            // A cancelled download leaves no partial file behind
            if (!progressListener.toContinue()) {
                // Because toContinue is asked again after the loop, the file is kept only if the
                // listener still answers true at this point, even when every byte was written; the
                // boolean that delete returns is not checked.
                file.delete();
            } 
            
            long endTime = System.currentTimeMillis(); 
            long time = endTime - startTime;
            Log.d(TAG,"Download time: "+time);
            // Releases the connection on the normal path. The IOException catch does the same,
            // checking for null because openConnection can throw before the variable is set.
            httpUrlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Reaching here means the URL constructor failed, before any connection was opened or
            // file created, so there is nothing to close.
            error = OneDriveErrorCode.DOWNLOAD_FILE_FAILED_FAILED_TO_GET_DOWNLOADS;
            if (created) {file.delete();}
        } catch (IOException e) {
            e.printStackTrace();
            error = OneDriveErrorCode.DOWNLOAD_FILE_FAILED_FAILED_TO_GET_DOWNLOADS;
            // closeQuietly skips null streams and ignores close errors, so it works whether the
            // failure came before or after each stream was opened.
            IOUtils.closeQuietly(newFileOutputStream, inputStream);
            if (created) {file.delete();}
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return error;
    }

    private List<TagInfo> parseTags(JSONObject resultJson, String tags) {
        List<TagInfo> listTags = new ArrayList<TagInfo>();
        Log.d(TAG,"number of listTags is: "+listTags.size());
        return listTags;
    }
    
    /**
     * Builds the failure result for any non-success status. With a body, the code comes from
     * error.code through errorCodeMap and the text from error.message. Without a body, the result
     * is 60000 with a parse message. A body with no "error" object (such as the OAuth endpoint's
     * {"error": "invalid_grant", ...}) gives 60000 with an empty message.
     */
    SimplefiedResponse httpResponseError(JSONObject resultJson) {
        // Starts at JSON_PARSE_FAILED, so any failed read inside the try leaves that code.
        // Example: {"error":{"code":"resource_not_found"}} with no "message" gives
        // FILE_DOES_NOT_EXIST with an empty message, since the code is mapped before the message
        // is read.
        int error = OneDriveErrorCode.JSON_PARSE_FAILED;
        String message = "";
        if (resultJson != null) {
            try {
                JSONObject errorJSONObject = resultJson.getJSONObject("error");
                error = errorCodeMap(errorJSONObject.getString("code"));
                message = errorJSONObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            error = OneDriveErrorCode.JSON_PARSE_FAILED;
            message = "Parsing json error.";
        }
        Log.d(TAG,"httpResponseError, error code: "+error);
        Log.d(TAG,"httpResponseError, message: "+message);
        return new SimplefiedResponse(error, message);
    }
    
    /**
     * Compares ignoring case against three known codes and falls back to JSON_PARSE_FAILED for any
     * other, so an unrecognised service error is reported under the same code as a parse failure.
     * Example: "Request_Token_Expired" gives AUTHORIZATION_EXPIRED, while an unknown code gives
     * JSON_PARSE_FAILED.
     */
    private int errorCodeMap(String strErrorCode) {
        int rCode = OneDriveErrorCode.JSON_PARSE_FAILED;
        if (strErrorCode.equalsIgnoreCase("resource_already_exists")) {
            rCode = OneDriveErrorCode.FILE_HAS_EXISTED;
        } else if (strErrorCode.equalsIgnoreCase("resource_not_found")) {
            rCode = OneDriveErrorCode.FILE_DOES_NOT_EXIST;
        } else if (strErrorCode.equalsIgnoreCase("request_token_expired")) {
            rCode = OneDriveErrorCode.AUTHORIZATION_EXPIRED;
        }  
        return rCode;
    }
}
