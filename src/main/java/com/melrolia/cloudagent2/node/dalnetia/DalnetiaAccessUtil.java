/*
 * Runs file, folder, media and quota operations against the server's HTTP API for one linked
 * account, and mirrors each successful change into that account's file and audio rows in
 * DalnetiaCloudProvider. Every request method follows one pattern: build a URL from the account's
 * access point plus an encoded server path, call DalnetiaHttpUtils.fileRequest, then branch on the
 * HTTP status code. A RetryController allows one repeat after refreshAccessToken whenever the
 * connection is null, the reply is 401, or the account is not linked. Local rows link the two
 * sides: serverPath holds the server location, _data the local path, parent the folder id, and
 * file_sync1/file_sync2 the cached thumbnail and stream ids. The shared mCanceled flag and the two
 * stored connections let cancel() interrupt an upload or download running on another thread.
 */
package com.melrolia.cloudagent2.node.dalnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.cloudagent2.node.util.HttpConnectionBuilder;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the Dalnetia HTTP file API for one cloud-agent account and mirrors the results into the
 * account's rows in DalnetiaCloudProvider. Most calls retry once after refreshing the access token.
 */
public class DalnetiaAccessUtil {
    private static final String TAG = "ElsatosAccessUtil";
    /**
     * Gates the verbose logging in updateAudioTagsIntoDB and getParentId; most of the path helpers
     * declare their own local DEBUG that hides this field.
     */
    private final boolean DEBUG = true;
    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * Id of the account whose provider tables are read and written; every content URI in this
     * class is built from it, and refreshAccessToken is called with it.
     */
    private long mAccountId;
    /**
     * Supplies the access point and credentials for each request; when it is null or not linked,
     * the request methods take their "Fail to get accessPoint" branch instead of calling the
     * server.
     */
    private DalnetiaAccount currentAccount;
    /**
     * Both connections are kept in fields only so that cancel(), running on another thread, can
     * disconnect the transfer that is under way.
     */
    private HttpURLConnection uploadConnection;
    private HttpURLConnection downloadConnection;
    /**
     * Set only by cancel() and never cleared in this class, so after one cancel every later upload
     * or download on this instance reports 502 at once.
     */
    private boolean mCanceled = false;

    /**
     * With this constructor mAccountId stays 0 and currentAccount stays null, so only addAccount
     * and updateToken are usable; every server request method falls into its not-linked branch.
     */
    public DalnetiaAccessUtil(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Normal constructor for server work: accountId picks the provider rows and acc supplies the
     * access point and token for every request.
     */
    public DalnetiaAccessUtil(Context context, long accountId, DalnetiaAccount acc) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mAccountId = accountId;
        currentAccount = acc;
    }

    /**
     * Registers acc with the cloud agent, or updates it if an account of this type with the same
     * name (ignoring case) already exists. Only a newly added account gets its cloudAgentAccountId
     * written back to acc; the update path returns without touching it. Any failure is printed and
     * swallowed, so callers cannot tell success from failure.
     */
    public void addAccount(DalnetiaAccount acc) {
        try {
            CloudAccountInfo[] infos = new CloudServiceProxy(mContext)
                    .getCloudAccountInfosByType("com.melrolia.cloudagent2.node.dalnetia");
            CloudAccountInfo account = new CloudAccountInfo();
            account.accountName = acc.account;
            account.displayName = acc.account;
            account.userName = acc.username;
            account.cloudType = "com.melrolia.cloudagent2.node.dalnetia";
            account.password = acc.password;
            account.accessToken = acc.accessToken;
            // Matching is case-insensitive, so "Alice" and "alice" count as one account and the
            // first match found is updated.
            for (CloudAccountInfo a : infos) {
                if (a.accountName != null && a.accountName.equalsIgnoreCase(acc.account)) {
                    new CloudServiceProxy(mContext).updateAccount(a.id, account);
                    Log.d(TAG, "Had logged in!");
                    return;
                }
            }
            // Reached only when no existing account matched; the id the proxy returns is what
            // later instances use as mAccountId.
            long accountId = new CloudServiceProxy(mContext).addAccount(account);
            acc.cloudAgentAccountId = accountId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a CloudAccountInfo whose only filled field is the new access token to updateAccount
     * for accountId; exceptions are printed and ignored.
     */
    public void updateToken(long accountId, String accessToken) {
        CloudAccountInfo account = new CloudAccountInfo();
        account.accessToken = accessToken;
        try {
            CloudServiceProxy proxy = new CloudServiceProxy(mContext);
            proxy.updateAccount(accountId, account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches song metadata from the server and writes each song's tags into the audio table
     * through updateAudioTagsIntoDB. With includeSub the whole library comes from /api/music/all;
     * otherwise only the songs under the folder fileId, whose server path is appended to
     * /api/music/folders. Nothing is returned; results exist only as updated rows.
     */
    public void listAudioTags(long fileId, boolean includeSub) {
        RetryController retry = new RetryController();
        // Same retry loop as the other request methods: a null connection or a 401 refreshes the
        // token and allows one repeat pass.
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "listAudioTags(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();
            try {
                if (currentAccount != null && currentAccount.isLinked()) {
                    // Both branches share the parsing code below; they differ only in the URL,
                    // which here needs no folder path.
                    if (includeSub) {
                        String accessPoint = currentAccount.accessPointManager.getAddress();
                        String getStorageUrl = "%s/api/music/all";
                        String getInfoUrl = String.format(getStorageUrl, accessPoint);
                        Log.d(TAG, "listAudioTags: getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET",
                                currentAccount);
                        // A null connection is treated like an expired token: the token is
                        // refreshed and the request is tried once more.
                        if (infoConn == null) {
                            refreshAccessToken(mContext, mAccountId);
                            retry.markRetry();
                        } else {
                            int retCode = infoConn.getResponseCode();
                            String detail = infoConn.getResponseMessage();
                            if (retCode == 200) {
                                InputStream is = infoConn.getInputStream();
                                BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                                // Only the first line of the body is parsed, so the reply's JSON
                                // object must arrive on one line; a parse error is caught by the
                                // outer catch and ends this pass.
                                String result = bf.readLine();
                                JSONObject resultObj = new JSONObject(result);
                                JSONArray songs = resultObj.getJSONArray("songs");
                                for (int i = 0; i < songs.length(); i++) {
                                    JSONObject song = songs.getJSONObject(i);
                                    updateAudioTagsIntoDB(song);
                                }
                            } else {
                                // Only 401 triggers a retry; any other non-200 code is just logged
                                // and the loop ends.
                                if (retCode == 401) {
                                    refreshAccessToken(mContext, mAccountId);
                                    retry.markRetry();
                                }
                                Log.w(TAG, "listAudioTags(): failed, code=" + retCode + ", "
                                        + detail);
                            }
                        }
                    } else {
                        // The folder's server path comes from its provider row; if fileId has no
                        // row the path is null and what URLTransformer makes of it decides the
                        // URL.
                        String path = getServerPathById(fileId);
                        String accessPoint = currentAccount.accessPointManager.getAddress();
                        String encodedPath = DalnetiaHttpUtils.URLTransformer(path);
                        String getStorageUrl = "%s/api/music/folders";
                        String getInfoUrl = String.format(getStorageUrl, accessPoint);
                        getInfoUrl += encodedPath;
                        Log.d(TAG, "listAudioTags: getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET",
                                currentAccount);
                        if (infoConn == null) {
                            refreshAccessToken(mContext, mAccountId);
                            retry.markRetry();
                        } else {
                            int retCode = infoConn.getResponseCode();
                            String detail = infoConn.getResponseMessage();
                            if (retCode == 200) {
                                InputStream is = infoConn.getInputStream();
                                BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                                String result = bf.readLine();
                                JSONObject resultObj = new JSONObject(result);
                                JSONArray songs = resultObj.getJSONArray("songs");
                                for (int i = 0; i < songs.length(); i++) {
                                    JSONObject song = songs.getJSONObject(i);
                                    updateAudioTagsIntoDB(song);
                                }
                            } else {
                                if (retCode == 401) {
                                    refreshAccessToken(mContext, mAccountId);
                                    retry.markRetry();
                                }
                                Log.w(TAG, "listAudioTags(): failed, code=" + retCode + ", "
                                        + detail);
                            }
                        }
                    }
                } else {
                    // Unlike the other request methods, this branch neither refreshes the token
                    // nor marks a retry, so the loop runs once and the method returns with nothing
                    // updated.
                    Log.e(TAG, "Session expired, extract session again!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (retry.needRetry());
        Log.i(TAG, "listAudioTags finish!");
    }

    /**
     * Copies one song's tags from the server JSON onto the audio row whose serverPath equals the
     * song's "url". Missing keys leave their column untouched, because only the values put into
     * ContentValues are written. A JSON error aborts the whole song; a bad duration or track
     * number only skips that one column.
     */
    public void updateAudioTagsIntoDB(JSONObject song) {
        Log.v(TAG, "updateAudioTagsIntoDB");
        try {
            String title, artist, album, composer, genre, track, year, duration, url;
            // All tags start as null so that "key absent" and "key present" can be told apart
            // below.
            title = artist = album = composer = genre = track = year = duration = url = null;
            if (song.has("title")) {
                title = song.getString("title");
            }
            if (song.has("artist")) {
                artist = song.getString("artist");
            }
            if (song.has("album")) {
                album = song.getString("album");
            }
            if (song.has("composer")) {
                composer = song.getString("composer");
            }
            if (song.has("genre")) {
                genre = song.getString("genre");
            }
            if (song.has("duration")) {
                duration = song.getString("duration");
            }
            if (song.has("track")) {
                track = song.getString("track");
            }
            if (song.has("year")) {
                year = song.getString("year");
            }
            if (song.has("url")) {
                url = song.getString("url");
            }
            if (DEBUG)
                Log.v("updateAudioTagsIntoDB", "song: title = " + title + ",\n" + "artist = "
                        + artist + "\n" + "album = " + album + "\n" + "composer = " + composer
                        + "\n" + "genre = " + genre + "\n" + "track = " + track + "\n" + "year = "
                        + year + "\n" + "duration = " + duration + "\n" + "url = " + url + "\n");
            Uri uri = DalnetiaCloudProvider.getAudioContentUri(mAccountId);
            ContentValues values = new ContentValues();
            // Title and duration are skipped when empty as well as when null, whereas artist,
            // album, composer, genre and year are written even as empty strings, clearing any
            // earlier value.
            if (!TextUtils.isEmpty(title))
                values.put("title", title);
            if (artist != null)
                values.put("artist", artist);
            if (album != null)
                values.put("album", album);
            if (composer != null)
                values.put("composer", composer);
            if (genre != null)
                values.put("genre", genre);
            if (!TextUtils.isEmpty(duration)) {
                try {
                    // server reports seconds, stored as milliseconds
                    values.put("duration", Integer.parseInt(duration) * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Track values of the form "number/total" keep only the part before the slash: "3/12"
            // becomes 3. A value that is still not an integer, such as "A1", throws
            // NumberFormatException, is printed, and the track column is left as it was.
            if (!TextUtils.isEmpty(track)) {
                try {
                    if (track.contains("/")) {
                        track = track.substring(0, track.indexOf("/"));
                    }
                    values.put("track", Integer.parseInt(track));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (year != null) {
                values.put("year", year);
            }
            // Audio rows are matched by serverPath, which is the same server "url" that
            // getFileList stores for each file, so the tags land on the row listed for that file.
            String whereClause = "serverPath=?";
            String[] whereArgs = new String[] {
                url
            };
            // An update with no columns is not sent; when every tag is absent or empty the row
            // stays as it was.
            if (values.size() > 0) {
                int count = mContentResolver.update(uri, values, whereClause, whereArgs);
                Log.v(TAG, "update " + count);
            } else {
                Log.i(TAG, "Do not upadte audio tag due to content values size is 0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the storages as the children of the root folder: one folder entry per storage, with
     * the storage root as serverPath. For each storage it also starts a SetMediaFolderTask in the
     * background and does not wait for it. The status field of the result is never set here, and
     * fileInfoList is filled only on a 200 reply.
     */
    private FileListUtil.ListFileResult getRootFolderList() {
        Log.d(TAG, "getRootFolderList()");
        FileListUtil.ListFileResult listResult = new FileListUtil.ListFileResult();
        ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();

        RetryController retry = new RetryController();
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "getRootFolderList(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();

            try {
                // Here a missing or unlinked account also refreshes the token and retries, in the
                // hope that the refresh links it again.
                if (currentAccount != null && currentAccount.isLinked()) {
                    String accessPoint = currentAccount.getAccessPoint();
                    String getStorageUrl = "%s/api/storages/";
                    String getInfoUrl = String.format(getStorageUrl, accessPoint);
                    Log.d(TAG, "getRootFolderList.getInfoUrl:" + getInfoUrl);
                    HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET",
                            currentAccount);
                    if (infoConn == null) {
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    } else {
                        int retCode = infoConn.getResponseCode();
                        String detail = infoConn.getResponseMessage();
                        if (retCode == 200) {
                            Log.d(TAG, "getRootFolderList(): success!");
                            InputStream is = infoConn.getInputStream();
                            BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                            String result = bf.readLine();
                            Log.d(TAG, "result:" + result);
                            JSONObject resultObj = new JSONObject(result);
                            JSONArray storages = resultObj.getJSONArray("storages");
                            for (int i = 0; i < storages.length(); i++) {
                                JSONObject storage = storages.getJSONObject(i);
                                // "root" is the server path used for every later request under
                                // this storage; "id" is needed only by the media-folder request.
                                String p = storage.getString("root");
                                String title = storage.getString("name");
                                String storageId = storage.getString("id");
                                
                                // Each listing launches a new task per storage, so listing the
                                // root twice sends the media-folder request twice for every
                                // storage.
                                SetMediaFolderTask setFolder = new SetMediaFolderTask(storageId, p);
                                setFolder.execute();
                                // each storage is listed as a root item named "/" + its name
                                FileInfo fileInfo = serverFileInfo("/" + title, true, 0, 0, 0, 0, p);
                                fileList.add(fileInfo);
                            }
                            // The array is built only after every storage parsed; a JSON error on
                            // any storage leaves fileInfoList unset for the whole listing.
                            listResult.fileInfoList = fileList.toArray(new FileInfo[0]);
                        } else {
                            if (retCode == 401) {
                                refreshAccessToken(mContext, mAccountId);
                                retry.markRetry();
                            }
                            Log.w(TAG, "getRootFolderList(): failed, code=" + retCode + ", "
                                    + detail);
                        }
                    }
                } else {
                    // Any retry pass that runs after storages were added would append them to
                    // fileList a second time, because the list is shared across passes.
                    Log.e(TAG, "getRootFolderList(): Fail to get accessPoint.");
                    refreshAccessToken(mContext, mAccountId);
                    retry.markRetry();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (retry.needRetry());

        return listResult;
    }

    /**
     * Builds a FileInfo for a server item and adds the server path to its ContentValues, which
     * insertFileToDB later inserts. A folderId of 0 marks a child of the root, which in this class
     * means a storage, and such entries are tagged with mime type "folder/disk".
     */
    private FileInfo serverFileInfo(String absolutepath, boolean isFolder, long folderId, long size, long lastModifiedTime,
            long createdTime, String serverPath) {
        FileInfo fileInfo = new FileInfo(absolutepath, isFolder, folderId, size, lastModifiedTime,
                createdTime);
        ContentValues values = fileInfo.getContentValues();
        values.put("serverPath", serverPath);
        // Only getRootFolderList passes folderId 0; createFolder and uploadFile refuse root
        // targets, and getFileList passes a non-zero id, so only storage entries get this mime
        // type.
        if (folderId == 0) {
            values.put("mime_type", "folder/disk");
        }
        return fileInfo;
    }

    /**
     * Returns the children of folderId: id 0 means the root, answered with the storage list, and
     * any other id is looked up in the provider and listed from /api/files plus its server path.
     * Status ends as 0 on success, 1 on an error reply or exception, 500 when the account is not
     * linked, and 200 after a null connection. Each child's local path is the folder's _data path
     * plus "/" plus the server name.
     */
    public FileListUtil.ListFileResult getFileList(long folderId) {
        FileListUtil.ListFileResult listResult = null;
        if (folderId == 0) {
            // root folder: list the storages
            listResult = getRootFolderList();
        } else {
            listResult = new FileListUtil.ListFileResult();
            // Starts at 1 so that a request which never reaches the success branch still reports
            // failure.
            listResult.status = 1;
            final ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
            // Both paths are read once before the loop; a folderId with no provider row gives null
            // for both, which produces "null/name" local paths below.
            final String serverPath = getServerPathById(folderId);
            final String dataPath = getDataPathById(folderId);

            RetryController retry = new RetryController();
            do {
                if (retry.needRetry()) {
                    Log.i(TAG, "getFileList(): retry #" + retry.getRetryCount());
                }
                retry.startRetry();

                try {
                    if (currentAccount != null && currentAccount.isLinked()) {
                        String accessPoint = currentAccount.getAccessPoint();
                        String encodedPath = DalnetiaHttpUtils.URLTransformer(serverPath);
                        String getStorageUrl = "%s/api/files";
                        String getInfoUrl = String.format(getStorageUrl, accessPoint);
                        getInfoUrl += encodedPath;
                        Log.d(TAG, "getFileList.getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET",
                                currentAccount);
                        // Status 200 here is this class's code for "no connection"; a successful
                        // retry later overwrites it with 0.
                        if (infoConn == null) {
                            listResult.status = 200;
                            refreshAccessToken(mContext, mAccountId);
                            retry.markRetry();
                        } else {
                            int retCode = infoConn.getResponseCode();
                            String detail = infoConn.getResponseMessage();
                            if (retCode == 200) {
                                InputStream is = infoConn.getInputStream();
                                BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                                String result = bf.readLine();
                                JSONObject resultObj = new JSONObject(result);
                                JSONArray files = resultObj.getJSONArray("files");
                                Log.d(TAG, "getFileList(): success, files:" + files.length());
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject obj = files.getJSONObject(i);
                                    String filename = obj.getString("name");
                                    // The local path keeps the parent's _data prefix, for example
                                    // "/Music" plus "/" plus "a.mp3" gives "/Music/a.mp3", while
                                    // serverPath takes the server's own "url" for the item.
                                    String p = dataPath + "/" + filename;
                                    String filePath = obj.getString("url");
                                    boolean isFolder = obj.getBoolean("isFolder");
                                    long length = 0;
                                    // Folders carry no contentLength, so their size is stored as
                                    // 0.
                                    if (!isFolder)
                                        length = obj.getLong("contentLength");
                                    String createdTime = obj.getString("creationTime");
                                    String lastModified = obj.getString("lastModify");
                                    // Only timestamps such as year-month-day, a "T",
                                    // hours:minutes:seconds and a literal "Z" are accepted; any
                                    // other form throws and is handled below.
                                    String dateFormats[] = new String[] {
                                        "yyyy-MM-dd'T'HH:mm:ss'Z'"
                                    };
                                    // Zero is the fallback time. If the creation time parses but
                                    // the modification time does not, the created time is kept and
                                    // the modified time stays 0.
                                    long createdMillis = 0;
                                    long modifiedMillis = 0;
                                    // DateUtils here is the Apache HTTP library's date parser,
                                    // which takes the list of accepted patterns as its second
                                    // argument.
                                    try {
                                        createdMillis = DateUtils.parseDate(createdTime, dateFormats)
                                                .getTime();
                                        modifiedMillis = DateUtils.parseDate(lastModified, dateFormats)
                                                .getTime();
                                    } catch (Exception e) {
                                        Log.w(TAG, "getFileList():error time format "
                                                + createdTime + ", " + lastModified, e);
                                    }
                                    FileInfo fileInfo = serverFileInfo(p, isFolder, folderId,
                                            length, modifiedMillis, createdMillis, filePath);
                                    fileList.add(fileInfo);
                                }
                                // Success sets the array and status together; the error paths
                                // leave fileInfoList unset.
                                listResult.fileInfoList = fileList.toArray(new FileInfo[0]);
                                listResult.status = 0;
                            } else {
                                // After a 401 the status is 1 unless the retry pass succeeds.
                                if (retCode == 401) {
                                    refreshAccessToken(mContext, mAccountId);
                                    retry.markRetry();
                                }
                                Log.w(TAG, "getFileList(): failed, code=" + retCode + ", " + detail);
                                listResult.status = 1;
                            }
                        }
                    } else {
                        Log.e(TAG, "getFileList(): Fail to get accessPoint.");
                        // 500 is this class's code for an account that is missing or not linked.
                        listResult.status = 500;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    }
                } catch (Exception e) {
                    // Exceptions, including JSON parse errors, give status 1 but do not retry.
                    Log.w(TAG, "getFileList() ", e);
                    listResult.status = 1;
                }
            } while (retry.needRetry());
        }

        return listResult;
    }

    /**
     * Reads an item's properties through ?intent=props and returns its url, its "id" (used as
     * stream id) and the "thumbnail-small" id from its remarks. It returns null when no pass got a
     * 200 reply; exceptions are logged inside, so the declared IOException and JSONException never
     * come out of this method.
     */
    private MediaObj getMediaInfo(String serverPath) throws IOException, JSONException {
        MediaObj res = null;
        RetryController retry = new RetryController();
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "getMediaInfo(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();
            try {
                if (currentAccount != null && currentAccount.isLinked()) {
                    String accessPoint = currentAccount.getAccessPoint();
                    String encodedPath = DalnetiaHttpUtils.URLTransformer(serverPath);
                    String getStorageUrl = "%s/api/files";
                    String getInfoUrl = String.format(getStorageUrl, accessPoint);
                    getInfoUrl += encodedPath;
                    // The props intent asks for the item's metadata instead of its content, so the
                    // body here is a JSON object rather than file bytes.
                    getInfoUrl += "?intent=props";
                    Log.d(TAG, "getMediaInfo.getInfoUrl:" + getInfoUrl);
                    HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET",
                            currentAccount);
                    if (infoConn == null) {
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    } else {
                        int retCode = infoConn.getResponseCode();
                        if (retCode == 200) {
                            Log.d(TAG, "getMediaInfo(): success");
                            InputStream is = infoConn.getInputStream();
                            BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                            String result = bf.readLine();
                            JSONObject resultObj = new JSONObject(result);
                            String url = resultObj.getString("url");
                            String streamId = null;
                            if (resultObj.has("id"))
                                streamId = resultObj.getString("id");
                            String thumbnailId = null;
                            // "remarks" holds JSON as a string value, so it is parsed a second
                            // time to reach the thumbnail id.
                            if (resultObj.has("remarks")) {
                                JSONObject remarks = new JSONObject(resultObj
                                        .getString("remarks"));
                                if (remarks.has("thumbnail-small")) {
                                    thumbnailId = remarks.getString("thumbnail-small");
                                }
                            }
                            // MediaObj turns missing ids into empty strings, so callers receive ""
                            // rather than null for an absent thumbnail or stream id.
                            res = new MediaObj(url, thumbnailId, streamId);
                        }
                    }
                } else {
                    Log.e(TAG, "getMediaInfo(): Fail to get accessPoint.");
                    refreshAccessToken(mContext, mAccountId);
                    retry.markRetry();
                }
            } catch (Exception e) {
                Log.w(TAG, "getMediaInfo() ", e);
            }
        } while (retry.needRetry());
        return res;
    }

    /**
     * Creates newFolderName under parentFolderId on the server and, on a 200 reply, inserts a
     * matching folder row whose id goes into the response bundle. Creating directly under the root
     * is refused with 510 because root children are storages. The new row's local path is the
     * parent's _data plus "/" plus the name, and its serverPath is the parent's serverPath plus
     * "/" plus the name.
     */
    public Bundle createFolder(long parentFolderId, String newFolderName) {
        int status = 1;
        long newFileId = -1;
        String parentFolderPath = getServerPathById(parentFolderId);
        String p = parentFolderPath + "/" + newFolderName;

        // The root check comes after the path lookup but before any request, so no server call is
        // made for root targets.
        if (parentFolderId == 0) {
            status = 510;
            return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentFolderId,
                    newFolderName, newFileId, status);
        } else {
            RetryController retry = new RetryController();
            do {
                if (retry.needRetry()) {
                    Log.i(TAG, "createFolder(): retry #" + retry.getRetryCount());
                }
                retry.startRetry();

                try {
                    if (currentAccount != null && currentAccount.isLinked()) {
                        String accessPoint = currentAccount.getAccessPoint();
                        String encodedPath = DalnetiaHttpUtils.URLTransformer(p);
                        String getStorageUrl = "%s/api/files";
                        String getInfoUrl = String.format(getStorageUrl, accessPoint);
                        getInfoUrl += encodedPath;
                        // newFolder turns the POST on the target path into a folder creation; the
                        // new folder's name is already the last segment of the encoded path.
                        getInfoUrl += "?intent=newFolder";

                        Log.d(TAG, "createFolder.getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl,
                                "POST", currentAccount);
                        if (infoConn == null) {
                            status = 200;
                            refreshAccessToken(mContext, mAccountId);
                            retry.markRetry();
                        } else {
                            int retCode = infoConn.getResponseCode();
                            String detail = infoConn.getResponseMessage();
                            if (retCode == 200) {
                                Log.d(TAG, "createFolder(): success");

                                long now = System.currentTimeMillis();
                                // Both timestamps are set to the local time of creation, since the
                                // server reply is not read.
                                String dataPath = getDataPathById(parentFolderId) + "/"
                                        + newFolderName;
                                FileInfo fileInfo = serverFileInfo(dataPath, true, parentFolderId,
                                        0, now, now, p);
                                // newFileId stays -1 if the insert fails, even though the server
                                // folder now exists and status becomes 0.
                                newFileId = insertFileToDB(fileInfo);
                                status = 0;
                            } else {
                                if (retCode == 401) {
                                    refreshAccessToken(mContext, mAccountId);
                                    retry.markRetry();
                                }
                                Log.w(TAG, "createFolder(): failed, code=" + retCode + ", "
                                        + detail);
                                // converErrorCode maps the HTTP code to this class's status codes,
                                // so a 401 that is retried and fails again ends as 501.
                                status = converErrorCode(retCode);
                            }
                        }
                    } else {
                        Log.e(TAG, "createFolder(): Fail to get accessPoint.");
                        status = 500;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "createFolder() ", e);
                }
            } while (retry.needRetry());

            return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentFolderId,
                    newFolderName, newFileId, status);
        }

    }

    /**
     * Deletes the given items on the server with one batch request and, on a 202 reply, deletes
     * their provider rows. Any item directly under the root, that is a storage, makes the whole
     * call return 511 before anything is sent. The status follows the same codes as the other
     * methods: 0 success, 200 no connection, 500 not linked, or a converErrorCode value.
     */
    public int deleteFile(long[] fileIdList) {
        int status = 1;

        RetryController retry = new RetryController();
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "deleteFile(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();

            if (currentAccount != null && currentAccount.isLinked()) {
                ArrayList<String> pathList = new ArrayList<String>();
                // Item paths are gathered again on each pass; a retry rebuilds the same list
                // because the rows have not changed.
                for (int i = 0; i < fileIdList.length; i++) {
                    if (getParentId(fileIdList[i]) == 0)
                        return 511;
                    String p = getServerPathById(fileIdList[i]);
                    pathList.add(p);
                }

                // The batch body is {"action":"delete","files":[paths...]}; a JSON error returns
                // status 1 without calling the server.
                JSONObject jsonRoot = new JSONObject();
                try {
                    jsonRoot.put("action", "delete");

                    JSONArray jsonFileList = new JSONArray();
                    for (String p : pathList) {
                        jsonFileList.put(p);
                    }
                    jsonRoot.put("files", jsonFileList);
                } catch (JSONException e) {
                    Log.w(TAG, "deleteFile(): JSONException", e);
                    return status;
                }

                try {
                    String accessPoint = currentAccount.getAccessPoint();
                    String getStorageUrl = "%s/api/batch";
                    String getInfoUrl = String.format(getStorageUrl, accessPoint);
                    Log.d(TAG, "deleteFile.getInfoUrl:" + getInfoUrl);
                    HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "POST",
                            currentAccount, jsonRoot);
                    if (infoConn == null) {
                        status = 200;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    } else {
                        int retCode = infoConn.getResponseCode();
                        String detail = infoConn.getResponseMessage();
                        // The batch endpoint answers 202 on success, not 200, and only then are
                        // the local rows removed.
                        if (retCode == 202) {
                            Log.d(TAG, "deleteFile(): success");

                            // The rows are deleted by id with one IN query, so rows for every id
                            // in the list go, including ids whose server path was null.
                            deleteFilesFromDB(fileIdList);
                            status = 0;
                        } else {
                            if (retCode == 401) {
                                refreshAccessToken(mContext, mAccountId);
                                retry.markRetry();
                            }
                            Log.w(TAG, "deleteFile(): failed, code=" + retCode + ", " + detail);
                            status = converErrorCode(retCode);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "deleteFile() ", e);
                }
            } else {
                Log.e(TAG, "deleteFile(): Fail to get accessPoint.");
                status = 500;
                refreshAccessToken(mContext, mAccountId);
                retry.markRetry();
            }
        } while (retry.needRetry());
        return status;
    }

    /**
     * Uploads a local file into targetFolderId in two steps: first a POST with intent=newFile
     * creates an empty sparse file of the source's size, then doUpload sends the content. On
     * success it inserts a file row and asks the server to create media for it. The callback
     * receives exactly one completion call, with 510 for a root target, 502 when already canceled,
     * or the loop's final status. A positive byteFrom marks a resumed upload, for which an
     * "already exists" reply (469) on the create step is accepted.
     */
    public void uploadFile(String itemId, String sourceFilePath, long targetFolderId,
            String targetFileName, long byteFrom, IUploadCallback uploadCallback) {
        int status = 1;
        long newFileId = -1;

        // Root children are storages, so files cannot be placed directly under the root.
        if (targetFolderId == 0) {
            status = 510;
            try {
                if (uploadCallback != null)
                    uploadCallback.resUploadFileComplete(status, sourceFilePath, targetFolderId,
                            itemId, newFileId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (mCanceled) {
            try {
                if (uploadCallback != null)
                    uploadCallback.resUploadFileComplete(502,
                            sourceFilePath, targetFolderId, itemId, newFileId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {

            RetryController retry = new RetryController();
            do {
                if (retry.needRetry()) {
                    Log.i(TAG, "uploadFile(): retry #" + retry.getRetryCount());
                }
                retry.startRetry();

                // Paths are rebuilt on every pass: the server target is the folder's serverPath
                // plus the file name, and the local target is the folder's _data plus the same
                // name.
                if (currentAccount != null && currentAccount.isLinked()) {
                    String targetFolderPath = getServerPathById(targetFolderId);
                    File targetFile = new File(targetFolderPath, targetFileName);
                    File targetDataFile = new File(getDataPathById(targetFolderId), targetFileName);
                    String targetPath = targetFile.getPath();
                    String targetDataPath = targetDataFile.getPath();

                    JSONObject jsonRoot = new JSONObject();
                    try {
                        // The size is sent as a string of the source length in bytes; a missing
                        // source file has length 0, so an empty sparse file is created.
                        jsonRoot.put("size", String.valueOf(new File(sourceFilePath).length()));
                        jsonRoot.put("sparseFile", true);
                    } catch (JSONException e) {
                        Log.w(TAG, "uploadFile(): JSONException", e);
                    }
                    try {
                        String accessPoint = currentAccount.getAccessPoint();
                        String encodedPath = DalnetiaHttpUtils.URLTransformer(targetPath);
                        String getStorageUrl = "%s/api/files";
                        String getInfoUrl = String.format(getStorageUrl, accessPoint);
                        getInfoUrl += encodedPath;
                        // onExist=error makes the server refuse an existing target, which is what
                        // lets a resumed upload recognise 469 as "already created".
                        getInfoUrl += "?intent=newFile&onExist=error";
                        Log.d(TAG, "uploadFile.getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl,
                                "POST", currentAccount, jsonRoot);
                        if (infoConn == null) {
                            status = 200;
                            refreshAccessToken(mContext, mAccountId);
                            retry.markRetry();
                        } else {
                            int retCode = infoConn.getResponseCode();
                            String detail = infoConn.getResponseMessage();
                            // 469 (already exists) is accepted when resuming a partial upload
                            if (retCode == 201
                                    || (byteFrom > 0 && retCode == 469)) {
                                // Checked between the create step and the content step, so a
                                // cancel arriving in between skips the transfer but leaves the
                                // empty server file in place.
                                if (mCanceled) {
                                    status = 502;
                                    Log.d(TAG, "uploadFile(): user canceled");
                                } else {
                                    Log.d(TAG, "uploadFile(): create success");
                                    // The already encoded path is handed on, so doUpload appends
                                    // it to the URL without encoding it again; doUpload has its
                                    // own retry loop inside this one.
                                    status = doUpload(targetFolderId, encodedPath, sourceFilePath, itemId,
                                            byteFrom, uploadCallback);
                                    // The local row is inserted only after the content transfer
                                    // returned 0, with the source file's current length as its
                                    // size.
                                    if (status == 0) {
                                        long now = System.currentTimeMillis();
                                        FileInfo fileInfo = serverFileInfo(targetDataPath, false,
                                                targetFolderId, new File(sourceFilePath).length(),
                                                now, now, targetPath);
                                        newFileId = insertFileToDB(fileInfo);
                                        // The returned connection is not read here; the request
                                        // only asks the server to prepare media data for the new
                                        // file.
                                        requestCreateMedia(accessPoint, encodedPath);
                                    }
                                }

                            } else {
                                // After a 401 that is retried, the status stays at
                                // converErrorCode(401) = 501 until a later pass overwrites it.
                                if (retCode == 401) {
                                    refreshAccessToken(mContext, mAccountId);
                                    retry.markRetry();
                                } else if (retCode == 469) {
                                    status = 504;
                                }
                                Log.w(TAG, "uploadFile(): create failed, code=" + retCode + ", "
                                        + detail);
                                status = converErrorCode(retCode);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "uploadFile() ", e);
                    }
                } else {
                    Log.e(TAG, "uploadFile(): Fail to get accessPoint.");
                    status = 500;
                    refreshAccessToken(mContext, mAccountId);
                    retry.markRetry();
                }
            } while (retry.needRetry());

            // The completion callback fires once, after all passes, with the last status set.
            try {
                if (uploadCallback != null)
                    uploadCallback.resUploadFileComplete(status, sourceFilePath, targetFolderId,
                            itemId, newFileId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the file content to an already created server file (p is the encoded server path) and
     * returns 0 on a 201 reply. Progress and cancel reach the transfer through an
     * HttpConnectionBuilder.UploadCallback. Status codes follow the other methods: 200 no
     * connection, 500 not linked, otherwise converErrorCode. byteFrom is accepted but not used in
     * this method.
     */
    private int doUpload(long targetFolderId, String p, final String sourceFilePath,
            final String itemId, long byteFrom, final IUploadCallback uploadCallback) {
        int status = 1;
        File sourceFile = new File(sourceFilePath);

        RetryController retry = new RetryController();
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "doUpload(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();
            try {
                if (currentAccount != null && currentAccount.isLinked()) {
                    String accessPoint = currentAccount.getAccessPoint();
                    String getStorageUrl = "%s/api/files";
                    String getInfoUrl = String.format(getStorageUrl, accessPoint);
                    // p arrives already encoded from uploadFile, so it is appended as it is.
                    getInfoUrl += p;
                    Log.d(TAG, "doUpload.getInfoUrl:" + getInfoUrl);

                    JSONObject uploadRequest = new JSONObject();
                    uploadRequest.put("fileUpload", true);
                    // The anonymous callback reads mCanceled on every check, so a cancel() on
                    // another thread is seen during the transfer, and it forwards progress to the
                    // caller's IUploadCallback.
                    HttpConnectionBuilder.UploadCallback call = new HttpConnectionBuilder.UploadCallback() {
                        @Override
                        public void onProgress(long progress) {
                            try {
                                uploadCallback.resUploadFileProgress(progress, sourceFilePath,
                                        targetFolderId, itemId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isCanceled() {
                            return mCanceled;
                        }
                    };

                    // Stored in the field before the status is read so that cancel() can
                    // disconnect it while the transfer runs.
                    uploadConnection = DalnetiaHttpUtils.fileRequest(getInfoUrl, "POST",
                            currentAccount, sourceFile, call);

                    if (uploadConnection == null) {
                        status = 200;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    } else {
                        int retCode = uploadConnection.getResponseCode();
                        String detail = uploadConnection.getResponseMessage();
                        // Success is 201 for the content step, the same code the create step
                        // returns.
                        if (retCode == 201) {
                            Log.d(TAG, "doUpload(): upload success");
                            status = 0;
                        } else {
                            if (retCode == 401) {
                                refreshAccessToken(mContext, mAccountId);
                                retry.markRetry();
                            }
                            Log.w(TAG, "doUpload(): upload failed, code=" + retCode + ", " + detail);
                            status = converErrorCode(retCode);
                        }
                    }
                } else {
                    Log.e(TAG, "doUpload(): Fail to get accessPoint.");
                    status = 500;
                    refreshAccessToken(mContext, mAccountId);
                    retry.markRetry();
                }
            } catch (Exception e1) {
                Log.w(TAG, "doUpload() ", e1);
            }

        } while (retry.needRetry());
        return status;
    }

    /**
     * Downloads a file's content to targetFilePath, resuming from byteFrom, and reports one
     * completion to the callback. A 200 reply writes the whole body; a 206 reply writes from
     * byteFrom onward. Each case rechecks mCanceled after writing, so a cancel during the transfer
     * ends as 502 rather than 0.
     */
    public void downloadFile(String itemId, long sourceFileId, String targetFilePath, long byteFrom,
            IDownloadCallback downloadCallback) {
        int status = 1;
        String serverPath = getServerPathById(sourceFileId);
        RetryController retry = new RetryController();

        // The server path is looked up before this check, but no request is made when the instance
        // is already canceled.
        if (mCanceled) {
            try {
                if (downloadCallback != null)
                    downloadCallback.resDownloadFileComplete(502,
                            sourceFileId, targetFilePath, itemId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        do {
            if (retry.needRetry()) {
                Log.i(TAG, "downloadFile(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();
            try {
                if (currentAccount != null && currentAccount.isLinked()) {
                    String accessPoint = currentAccount.getAccessPoint();
                    String encodedPath = DalnetiaHttpUtils.URLTransformer(serverPath);
                    String getStorageUrl = "%s/api/files";
                    String getInfoUrl = String.format(getStorageUrl, accessPoint);
                    getInfoUrl += encodedPath;
                    Log.d(TAG, "downloadFile.getInfoUrl:" + getInfoUrl);

                    // byteFrom goes to this fileRequest overload, which lets the server reply with
                    // either the full body or only the part from that offset.
                    downloadConnection = DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET", byteFrom,
                            currentAccount);

                    if (downloadConnection == null) {
                        status = 200;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    } else {
                        int retCode = downloadConnection.getResponseCode();
                        String detail = downloadConnection.getResponseMessage();
                        // 200 means the full body was sent, so it is written through the overload
                        // without an offset.
                        if (retCode == 200) {
                            DalnetiaHttpUtils.readResponseToFile(downloadConnection, itemId,
                                    sourceFileId, targetFilePath, downloadCallback);

                            // readResponseToFile returns once the body is written or the
                            // connection is cut; only the flag tells which happened.
                            if (mCanceled) {
                                status = 502;
                                Log.d(TAG, "downloadFile(): user canceled");
                            } else {
                                Log.d(TAG, "downloadFile(): success");
                                status = 0;
                            }

                        } else if (retCode == 206) {
                            // partial content: continue writing from byteFrom
                            DalnetiaHttpUtils.readResponseToFile(downloadConnection, itemId,
                                    sourceFileId, targetFilePath, byteFrom, downloadCallback);

                            if (mCanceled) {
                                status = 502;
                                Log.d(TAG, "downloadFile(): user canceled");
                            } else {
                                Log.d(TAG, "downloadFile(): success");
                                status = 0;
                            }
                        } else {
                            // Only 401 retries; for example a 464 reply ends the loop with
                            // converErrorCode(464) = 102.
                            if (retCode == 401) {
                                refreshAccessToken(mContext, mAccountId);
                                retry.markRetry();
                            }
                            Log.w(TAG, "downloadFile(): failed, code=" + retCode + ", " + detail);
                            status = converErrorCode(retCode);
                        }
                    }
                } else {
                    Log.e(TAG, "downloadFile(): Fail to get accessPoint.");
                    status = 500;
                    refreshAccessToken(mContext, mAccountId);
                    retry.markRetry();
                }
            } catch (Exception e) {
                Log.w(TAG, "downloadFile() error", e);
            }
        } while (retry.needRetry());

        // Sent after the loop so the callback gets exactly one final status.
        try {
            if (downloadCallback != null)
                downloadCallback.resDownloadFileComplete(status, sourceFileId, targetFilePath,
                        itemId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the shared cancel flag and disconnects whichever transfer connection is currently
     * stored. The flag is never reset, so this instance refuses later transfers. Disconnect errors
     * are printed and ignored.
     */
    public void cancel() {
        mCanceled = true;
        Log.d(TAG, "cancel()");

        try {
            if (uploadConnection != null) {
                uploadConnection.disconnect();
            }
            if (downloadConnection != null) {
                downloadConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the given items into targetFolderId with one batch request. Items directly under the
     * root make it return 511 and a missing target row returns 100, both before any request. On a
     * 202 reply the target folder is listed again through fileListUtil so the copies appear in the
     * provider; the source rows are left as they are.
     */
    public Bundle copy(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil) {
        int status = 1;
        ArrayList<String> pathList = new ArrayList<String>();

        // The check stops at the first root child and reports 511 for the whole list.
        for (int i = 0; i < fileIdList.length; i++) {
            if (getParentId(fileIdList[i]) == 0)
                return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId,
                        511);
            String p = getServerPathById(fileIdList[i]);
            pathList.add(p);
        }

        // A null server path means targetFolderId has no provider row; note that id 0 has no row
        // here, so the root also ends as 100.
        String targetFolderPath = getServerPathById(targetFolderId);
        if (targetFolderPath == null) {
            return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId,
                    100);
        } else {
            JSONObject jsonRoot = new JSONObject();
            try {
                jsonRoot.put("action", "copy");

                JSONArray jsonFileList = new JSONArray();
                for (String p : pathList) {
                    jsonFileList.put(p);
                }
                jsonRoot.put("files", jsonFileList);
                jsonRoot.put("target", targetFolderPath);
            } catch (JSONException e) {
                Log.w(TAG, "copy(): JSONException", e);
                return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId,
                        status);
            }

            RetryController retry = new RetryController();
            do {
                if (retry.needRetry()) {
                    Log.i(TAG, "copy(): retry #" + retry.getRetryCount());
                }
                retry.startRetry();
                try {
                    if (currentAccount != null && currentAccount.isLinked()) {
                        String accessPoint = currentAccount.getAccessPoint();
                        String getStorageUrl = "%s/api/batch";
                        String getInfoUrl = String.format(getStorageUrl, accessPoint);
                        Log.d(TAG, "copy.getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl,
                                "POST", currentAccount, jsonRoot);

                        if (infoConn == null) {
                            status = 200;
                            refreshAccessToken(mContext, mAccountId);
                            retry.markRetry();
                        } else {
                            int retCode = infoConn.getResponseCode();
                            String retMessage = infoConn.getResponseMessage();
                            // Like delete, batch copy reports success with 202.
                            if (retCode == 202) {
                                Log.d(TAG, "copy(): success");
                                // No rows are inserted for the copies directly; the new rows come
                                // from this reload of the target folder.
                                fileListUtil.fileList(mAccountId, targetFolderId, false, null);
                                status = 0;
                            } else {
                                if (retCode == 401) {
                                    refreshAccessToken(mContext, mAccountId);
                                    retry.markRetry();
                                }
                                Log.w(TAG, "copy(): failed, code=" + retCode + ", " + retMessage);
                                status = converErrorCode(retCode);
                            }
                        }
                    } else {
                        Log.e(TAG, "copy(): Fail to get accessPoint.");
                        status = 500;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "copy() ", e);
                }
            } while (retry.needRetry());

            return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId,
                    status);
        }
    }

    /**
     * Moves the given items into targetFolderId with one batch request, with the same 511 and 100
     * early returns as copy. On a 202 reply the old rows are deleted first and the target folder
     * is then listed again so the moved items get fresh rows under it.
     */
    public Bundle move(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil) {
        int status = 1;
        ArrayList<String> pathList = new ArrayList<String>();

        for (int i = 0; i < fileIdList.length; i++) {
            if (getParentId(fileIdList[i]) == 0)
                return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId,
                        511);
            String p = getServerPathById(fileIdList[i]);
            pathList.add(p);
        }

        String targetFolderPath = getServerPathById(targetFolderId);
        if (targetFolderPath == null) {
            return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId,
                    100);
        } else {
            JSONObject jsonRoot = new JSONObject();
            try {
                jsonRoot.put("action", "move");

                JSONArray jsonFileList = new JSONArray();
                for (String p : pathList) {
                    jsonFileList.put(p);
                }
                jsonRoot.put("files", jsonFileList);
                jsonRoot.put("target", targetFolderPath);
            } catch (JSONException e) {
                Log.w(TAG, "move(): JSONException", e);
                return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId,
                        status);
            }

            RetryController retry = new RetryController();
            do {
                if (retry.needRetry()) {
                    Log.i(TAG, "move(): retry #" + retry.getRetryCount());
                }
                retry.startRetry();
                try {
                    if (currentAccount != null && currentAccount.isLinked()) {
                        String accessPoint = currentAccount.getAccessPoint();
                        String getStorageUrl = "%s/api/batch";
                        String getInfoUrl = String.format(getStorageUrl, accessPoint);
                        Log.d(TAG, "move.getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl,
                                "POST", currentAccount, jsonRoot);

                        if (infoConn == null) {
                            status = 200;
                            refreshAccessToken(mContext, mAccountId);
                            retry.markRetry();
                        } else {
                            int retCode = infoConn.getResponseCode();
                            String detail = infoConn.getResponseMessage();
                            if (retCode == 202) {
                                Log.d(TAG, "move(): success");

                                // The delete comes before the reload; in the reverse order the
                                // reload would add rows that this delete could not tell apart from
                                // the old ones only by id, but the old ids would still be removed.
                                deleteFilesFromDB(fileIdList);
                                fileListUtil.fileList(mAccountId, targetFolderId, false, null);
                                status = 0;
                            } else {
                                if (retCode == 401) {
                                    refreshAccessToken(mContext, mAccountId);
                                    retry.markRetry();
                                }
                                Log.w(TAG, "move(): failed, code=" + retCode + ", " + detail);
                                status = converErrorCode(retCode);
                            }
                        }
                    } else {
                        Log.e(TAG, "move(): Fail to get accessPoint.");
                        status = 500;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "move() ", e);
                }
            } while (retry.needRetry());

            return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId,
                    status);
        }
    }

    /**
     * Builds a streaming URL from the file's stream id: /api/music/stream/ for media type 2 and
     * /api/video/stream/ for any other type. When the cached stream id is null it is fetched
     * through getMediaInfo and both ids are saved with updateMediaId. No request is made for the
     * stream itself.
     */
    public String getStreamingURL(long fileId) {
        // An empty string is returned when the account never became linked in any pass.
        String url = "";
        String streamId = getStreamIdById(fileId);
        String serverPath = getServerPathById(fileId);
        int mediaType = getMediaTypeById(fileId);
        RetryController retry = new RetryController();
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "getStreamingURL(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();
            Log.e(TAG, "getStreamingURL() mediaType:" + mediaType + " streamId:" + streamId);
            try {
                if (currentAccount != null && currentAccount.isLinked()) {
                    String accessPoint = currentAccount.getAccessPoint();
                    // getStreamIdById returns "" when the row is missing and null only when the
                    // column itself is null, so only a null column triggers the fetch.
                    if (streamId == null) {
                        try {
                            MediaObj mediaInfo = getMediaInfo(serverPath);
                            if (mediaInfo != null) {
                                streamId = mediaInfo.getStreamId();
                                updateMediaId(mediaInfo);
                            }
                        } catch (Exception e1) {
                            Log.e(TAG, "getStreamingURL() error");
                            e1.printStackTrace();
                        }
                    }
                    // The stream id is appended after encoding by the same helper used for paths.
                    String encodedPath = DalnetiaHttpUtils.URLTransformer(streamId);

                    String getStorageUrl = "%s/api/video/stream/";
                    // media type 2 is audio
                    if (mediaType == 2) {
                        getStorageUrl = "%s/api/music/stream/";
                    }
                    // For example, access point A with media type 2 and stream id 42 gives A plus
                    // "/api/music/stream/" plus the encoded "42".
                    url = String.format(getStorageUrl, accessPoint);
                    url += encodedPath;
                    Log.d(TAG, "url:" + url);
                } else {
                    Log.e(TAG, "getStreamingURL(): Fail to get accessPoint.");
                    refreshAccessToken(mContext, mAccountId);
                    retry.markRetry();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (retry.needRetry());
        return url;
    }
    
    /**
     * Sends a GET to /api/photos/create followed by serverPath and returns the connection unread.
     * The path is appended as given, so callers must pass it in the form the server expects.
     */
    private HttpURLConnection requestCreateMedia(String accessPoint, String serverPath) {
        Log.d(TAG, "requestCreateMedia()");
        String getStorageUrl = "%s/api/photos/create";
        String getInfoUrl = String.format(getStorageUrl, accessPoint) + serverPath;
        Log.d(TAG, "getInfoUrl:" + getInfoUrl);
        return DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET",
                currentAccount);
    }

    /**
     * Downloads a thumbnail for fileId into thumbnailPath and returns a bundle with the status.
     * The thumbnail id comes from file_sync1 or, when that is null, from getMediaInfo, which also
     * caches it. With an id it asks /api/photos/thumbnail/; without one, or on a 464 reply, it
     * asks the server to create the media and takes the image from that reply instead.
     */
    public Bundle getThumbnail(long fileId, int width, int height, String thumbnailPath) {
        int status = 1;
        RetryController retry = new RetryController();
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "getThumbnail(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();
            if (currentAccount != null && currentAccount.isLinked()) {
                String accessPoint = currentAccount.getAccessPoint();
                String serverPath = getServerPathById(fileId);
                // This lookup runs on every pass, so a second pass sees the id that updateMediaId
                // saved on the first.
                String thumbId = getThumbnailIdById(fileId);
                if (thumbId == null) {
                    try {
                        MediaObj mediaInfo = getMediaInfo(serverPath);
                        if (mediaInfo != null) {
                            thumbId = mediaInfo.getThumbId();
                            Log.d("DevTest", "thumbId:" + thumbId + " serverPath:" + serverPath);
                            updateMediaId(mediaInfo);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getThumbnail() error");
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "getThumbnail(): thumbId:" + thumbId);
                try {
                    String getStorageUrl = "%s/api/photos/thumbnail/";
                    String getInfoUrl = String.format(getStorageUrl, accessPoint) + thumbId;
                    // A null id means neither the row nor the server had one, so the create
                    // endpoint is asked with the encoded path instead.
                    if (thumbId == null) {
                        String encodedPath = DalnetiaHttpUtils.URLTransformer(serverPath);
                        getStorageUrl = "%s/api/photos/create";
                        getInfoUrl = String.format(getStorageUrl, accessPoint) + encodedPath;
                    }
                    Log.d(TAG, "getThumbnail.getInfoUrl:" + getInfoUrl);
                    HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET",
                            currentAccount);
                    if (infoConn == null) {
                        status = 200;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    } else {
                        // On 464 the first reply is dropped and a create request replaces it; its
                        // status code is what the code below checks.
                        if (infoConn.getResponseCode() == 464) {
                            Log.w(TAG, "Thumbnail not exist");
                            infoConn = requestCreateMedia(accessPoint, serverPath);
                        }
                        int retCode = infoConn.getResponseCode();
                        String detail = infoConn.getResponseMessage();
                        if (retCode == 200) {
                            Log.d(TAG, "getThumbnail(): success");
                            // Only a 200 reply, from either request, writes the file at
                            // thumbnailPath.
                            DalnetiaHttpUtils.downloadThumbnail(infoConn, thumbnailPath);
                            status = 0;
                        } else {
                            if (retCode == 401) {
                                refreshAccessToken(mContext, mAccountId);
                                retry.markRetry();
                            }
                            Log.w(TAG, "getThumbnail(): failed, code=" + retCode + ", " + detail);
                            status = converErrorCode(retCode);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "getThumbnail() ", e);
                }
            } else {
                Log.e(TAG, "getThumbnail(): Fail to get accessPoint.");
                status = 500;
                refreshAccessToken(mContext, mAccountId);
                retry.markRetry();
            }

        } while (retry.needRetry());

        return CloudNodeResponse.packetThumbnail(mAccountId, fileId, thumbnailPath, status);
    }

    public Bundle quota() {
        // Starts at 1, so only a storage list read in full reports success (0).
        int status = 1;
        // Quota entries are added in the order of the storages array; a retry pass after partial
        // parsing would keep the earlier entries.
        ArrayList<StorageQuota> storageList = new ArrayList<StorageQuota>();
        RetryController retry = new RetryController();
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "quota(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();
            try {
                if (currentAccount != null && currentAccount.isLinked()) {
                    String accessPoint = currentAccount.getAccessPoint();
                    String getStorageUrl = "%s/api/storages/";
                    String getInfoUrl = String.format(getStorageUrl, accessPoint);
                    Log.d(TAG, "quota.getInfoUrl:" + getInfoUrl);
                    HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "GET",
                            currentAccount);
                    if (infoConn == null) {
                        status = 200;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    } else {
                        int retCode = infoConn.getResponseCode();
                        String detail = infoConn.getResponseMessage();
                        if (retCode == 200) {
                            Log.d(TAG, "quota(): success!");
                            InputStream is = infoConn.getInputStream();
                            BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                            String result = bf.readLine();
                            Log.d(TAG, "result:" + result);
                            JSONObject resultObj = new JSONObject(result);
                            JSONArray jsonStorages = resultObj.getJSONArray("storages");
                            for (int i = 0; i < jsonStorages.length(); i++) {
                                JSONObject storage = jsonStorages.getJSONObject(i);
                                String name = storage.getString("name");
                                // Capacity and free are multiplied by 1024; for example capacity
                                // 500 and free 200 give total 512000 and free 204800.
                                long total = storage.getLong("capacity") * 1024;
                                long free = storage.getLong("free") * 1024;
                                // Used is derived rather than read: with the numbers above it is
                                // 512000 - 204800 = 307200.
                                long used = total - free;
                                Log.d(TAG, "quota(): Storage:" + name + "(" + used + "/" + total + ")");
                                StorageQuota storageQuota = new StorageQuota(name, free, used, total);
                                storageList.add(storageQuota);
                            }
                            // Success is set only after every storage parsed; a JSON error leaves
                            // status at its last value, which is 1 on a first pass.
                            status = 0;
                        } else {
                            if (retCode == 401) {
                                refreshAccessToken(mContext, mAccountId);
                                retry.markRetry();
                            }
                            Log.w(TAG, "quota(): failed, code=" + retCode + ", " + detail);
                        }
                    }
                } else {
                    Log.e(TAG, "quota(): Fail to get accessPoint.");
                    status = 500;
                    refreshAccessToken(mContext, mAccountId);
                    retry.markRetry();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (retry.needRetry());

        return CloudNodeResponse.packetQuota(mAccountId,
                storageList.toArray(new StorageQuota[storageList.size()]), status);
    }

    /**
     * Renames one item by sending {"name": newFileName} with PUT to its props URL and, on a 205
     * reply, rewrites its provider row. Items directly under the root (storages) return 511
     * without a request. Status codes match the other methods.
     */
    public int rename(Long fileId, String newFileName) {
        String p = getServerPathById(fileId);
        int status = 1;
        // The parent lookup returns -1 when the row is missing, so unknown ids pass this check and
        // are sent with a null path.
        if (getParentId(fileId) == 0)
            return 511;

        JSONObject jsonRoot = new JSONObject();
        try {
            jsonRoot.put("name", newFileName);
        } catch (JSONException e) {
            Log.w(TAG, "rename(): JSONException", e);
            return status;
        }
        RetryController retry = new RetryController();
        do {
            if (retry.needRetry()) {
                Log.i(TAG, "rename(): retry #" + retry.getRetryCount());
            }
            retry.startRetry();
            try {
                if (currentAccount != null && currentAccount.isLinked()) {
                    String accessPoint = currentAccount.getAccessPoint();
                    String encodedPath = DalnetiaHttpUtils.URLTransformer(p);
                    String getStorageUrl = "%s/api/files";
                    String getInfoUrl = String.format(getStorageUrl, accessPoint);
                    getInfoUrl += encodedPath;
                    // The props intent makes the PUT change the item's properties, here its name,
                    // instead of its content.
                    getInfoUrl += "?intent=props";
                    Log.d(TAG, "rename.getInfoUrl:" + getInfoUrl);
                    HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "PUT",
                            currentAccount, jsonRoot);

                    if (infoConn == null) {
                        status = 200;
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    } else {
                        int retCode = infoConn.getResponseCode();
                        String detail = infoConn.getResponseMessage();
                        // Rename success is reported as 205, which differs from the 200, 201 and
                        // 202 codes used elsewhere.
                        if (retCode == 205) {
                            Log.d(TAG, "rename(): success");

                            updateName(fileId, p, newFileName);
                            status = 0;
                        } else {
                            if (retCode == 401) {
                                refreshAccessToken(mContext, mAccountId);
                                retry.markRetry();
                            }
                            Log.w(TAG, "rename(): failed, code=" + retCode + ", " + detail);
                            status = converErrorCode(retCode);
                        }
                    }
                } else {
                    Log.e(TAG, "rename(): Fail to get accessPoint.");
                    status = 500;
                    refreshAccessToken(mContext, mAccountId);
                    retry.markRetry();
                }
            } catch (Exception e) {
                Log.w(TAG, "rename() ", e);
            }
        } while (retry.needRetry());
        return status;
    }

    /**
     * Rewrites the row of fileId after a rename: serverPath becomes the old path's parent plus the
     * new name, _data becomes the parent folder's _data plus the new name, and title, name and
     * _display_name all take the new name. Children of a renamed folder keep their old paths.
     */
    private void updateName(long fileId, String originalPath, String newFileName) {

        File file = new File(originalPath);
        // For example old path "/disk/a/old.txt" and name "new.txt" give "/disk/a/new.txt"; only
        // the last segment changes.
        File newFile = new File(file.getParent(), newFileName);
        // The local path is rebuilt from the parent's row rather than from the old _data, so it
        // stays consistent with how getFileList derives it.
        File newDataFile = new File(getDataPathById(getParentId(fileId)), newFileName);

        Uri uri = DalnetiaCloudProvider.getFileContentUri(mAccountId);
        ContentValues updates = new ContentValues();
        updates.put("serverPath", newFile.getPath());
        updates.put("_data", newDataFile.getPath());
        updates.put("title", newFileName);
        updates.put("name", newFileName);
        updates.put("_display_name", newFileName);

        String where = "_id=?";
        String[] whereArgs = {
            Long.toString(fileId)
        };
        mContentResolver.update(uri, updates, where, whereArgs);
    }

    /**
     * Caches the thumbnail and stream ids on the file row whose serverPath equals the item's
     * server url; since MediaObj never holds null, absent ids are stored as "" rather than left
     * null.
     */
    private void updateMediaId(MediaObj info) {
        Uri uri = DalnetiaCloudProvider.getFileContentUri(mAccountId);
        ContentValues updates = new ContentValues();
        updates.put("file_sync1", info.getThumbId());
        updates.put("file_sync2", info.getStreamId());
        // This match works because getFileList stores each item's server "url" as its serverPath.
        String where = "serverPath=?";
        String[] whereArgs = {
            info.getUrl()
        };
        mContentResolver.update(uri, updates, where, whereArgs);
    }

    /**
     * Maps an HTTP status to this class's status codes: 401 gives 501, 464 gives 102, 469 gives
     * 504, and every other code, 500 included, gives 1.
     */
    public int converErrorCode(int retCode) {
        int status = 1;
        if (retCode == 401) {
            status = 501;
        } else if (retCode == 464) {
            status = 102;
        } else if (retCode == 469) {
            status = 504;
        } else {
            status = 1;
        }
        return status;
    }

    /**
     * Inserts a FileInfo's values into the account's file table and returns the new row id, or -1
     * when the insert returns null or throws.
     */
    private long insertFileToDB(FileInfo fileInfo) {
        Uri uri = DalnetiaCloudProvider.getFileContentUri(mAccountId);
        long newFileId = -1;
        try {
            Uri newUri = mContentResolver.insert(uri, fileInfo.getContentValues());
            if (newUri != null) {
                // The new id is taken from the last segment of the returned URI, for example
                // ".../files/57" gives 57; a non-numeric segment throws and leaves -1.
                newFileId = Long.parseLong(newUri.getLastPathSegment());
            }
        } catch (Exception e) {
            Log.w(TAG, "insertFileToDB(): ", e);
        }
        return newFileId;
    }

    /**
     * Deletes rows by id with one statement and returns how many rows the provider removed.
     */
    private int deleteFilesFromDB(long[] fileIdList) {
        Log.v(TAG, "deleteFilesFromDB(): size=" + fileIdList.length);
        Uri uri = DalnetiaCloudProvider.getFileContentUri(mAccountId);
        StringBuilder sb = new StringBuilder();
        String selection;
        String[] selectionArgs = null;

        for (int i = 0; i < fileIdList.length; i++) {
            if (i == 0)
                sb.append(Long.toString(fileIdList[i]));
            else
                sb.append("," + Long.toString(fileIdList[i]));
        }
        // The ids are written straight into the selection, for example {3, 7, 9} gives "_id IN
        // (3,7,9)"; this needs no selection arguments because longs hold no quotes.
        selection = "_id IN (" + sb.toString() + ")";
        return mContentResolver.delete(uri, selection, selectionArgs);
    }

    /**
     * Returns the serverPath column of fileId's row, or null when there is no row or the query
     * failed.
     */
    private String getServerPathById(Long fileId) {
        // This local flag hides the field of the same name, so the logging here cannot be turned
        // off from the field.
        final boolean DEBUG = true;
        if (DEBUG)
            Log.v(TAG, "getServerPathById: " + fileId);
        Cursor cursor = getFileInfo(fileId);
        String path = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("serverPath");
                path = cursor.getString(columnIndex);
                if (DEBUG)
                    Log.v(TAG, "server path = " + path);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    private String getDataPathById(Long fileId) {
        final boolean DEBUG = true;
        if (DEBUG)
            Log.v(TAG, "getDataPathById: " + fileId);
        Cursor cursor = getFileInfo(fileId);
        String path = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_data");
                path = cursor.getString(columnIndex);
                if (DEBUG)
                    Log.v(TAG, "data path = " + path);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Returns the parent column of the row, 0 for children of the root, or -1 when there is no
     * row. The 511 checks in delete, copy, move and rename rely on 0 meaning "storage".
     */
    private long getParentId(Long folderId) {
        if (DEBUG)
            Log.v(TAG, "getParentId: " + folderId);
        Cursor cursor = getFileInfo(folderId);
        long id = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("parent");
                id = cursor.getLong(columnIndex);
                if (DEBUG)
                    Log.v(TAG, "parent id = " + id);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Returns the cached thumbnail id from file_sync1, or null when there is no row or the column
     * is null; null makes getThumbnail fetch the id from the server.
     */
    private String getThumbnailIdById(Long fileId) {
        final boolean DEBUG = true;
        if (DEBUG)
            Log.v(TAG, "getThumbnailIdById: " + fileId);
        Cursor cursor = getFileInfo(fileId);
        String thumbnailId = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor
                        .getColumnIndex("file_sync1");
                thumbnailId = cursor.getString(columnIndex);
                if (DEBUG)
                    Log.v(TAG, "thumbnail id = " + thumbnailId);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnailId;
    }

    /**
     * Returns file_sync2, the cached stream id. Unlike the other lookups the default is "", so a
     * missing row gives "" while a null column gives null.
     */
    private String getStreamIdById(Long fileId) {
        final boolean DEBUG = true;
        if (DEBUG)
            Log.v(TAG, "getStreamById: " + fileId);
        Cursor cursor = getFileInfo(fileId);
        String streamId = "";
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor
                        .getColumnIndex("file_sync2");
                streamId = cursor.getString(columnIndex);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return streamId;
    }

    /**
     * Returns the media_type column, or -1 when there is no row; getStreamingURL treats only 2 as
     * audio.
     */
    private int getMediaTypeById(Long fileId) {
        final boolean DEBUG = true;
        if (DEBUG)
            Log.v(TAG, "getMediaTypeById: " + fileId);
        Cursor cursor = getFileInfo(fileId);
        int media = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("media_type");
                media = cursor.getInt(columnIndex);
                if (DEBUG)
                    Log.v(TAG, "media id = " + media);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return media;
    }

    /**
     * Queries the account's file table for the single row with this _id, with all columns. It
     * returns null if the query throws, and the caller owns the cursor and must close it, as each
     * lookup above does in its finally block.
     */
    private Cursor getFileInfo(Long fileId) {
        Cursor cursor = null;
        try {
            Uri uri = DalnetiaCloudProvider.getFileContentUri(mAccountId);
            String selection = "_id=?";
            String[] selectionArgs = {
                Long.toString(fileId)
            };
            cursor = mContentResolver.query(uri, null, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Delegates to the shared DalnetiaAccountManager; whether currentAccount sees the new token
     * depends on that manager, since this instance does not reload it.
     */
    void refreshAccessToken(Context context, long accountId) {
        DalnetiaAccountManager.getInstance().refreshAccessToken(context, accountId);
    }

    /**
     * Holds the url and ids returned by getMediaInfo; the constructor and getters turn null ids
     * into "", so the getters never return null.
     */
    private class MediaObj {
        public String thumbnailId = "";
        public String streamId = "";
        private String url;

        public MediaObj(String url, String thumbnailId, String streamId) {
            this.url = url;
            // Normalising here means an item without remarks or id is cached as "" by
            // updateMediaId.
            this.thumbnailId = thumbnailId == null ? "" : thumbnailId;
            this.streamId = streamId == null ? "" : streamId;
        }

        public String getUrl() {
            return url;
        }

        public String getThumbId() {
            return thumbnailId == null ? "" : thumbnailId;
        }

        public String getStreamId() {
            return streamId == null ? "" : streamId;
        }
    }
    
    /**
     * Registers one storage's root folder as a media folder of type "ALL" by POSTing to
     * /api/storages/ followed by the storage id and "/mediaFolders". It runs as an AsyncTask with
     * the same one-retry pattern, reads the outer instance's account and ids, and only logs its
     * result.
     */
    class SetMediaFolderTask extends AsyncTask<Void, Void, Void> {
        String storageId;
        String path;
        
        public SetMediaFolderTask(String id, String p){
            storageId = id;
            path = p;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "setMediaFolder:"+storageId+" "+path);
            // The body is {"folders":[{"folder":root,"type":"ALL"}]}; a JSON error is logged and
            // the request still goes out with whatever was built.
            JSONObject jsonRoot = new JSONObject();
            try {
                JSONObject jsonStorageObj = new JSONObject();
                jsonStorageObj.put("folder", path);
                jsonStorageObj.put("type", "ALL");
                JSONArray jsonStorageList = new JSONArray();
                jsonStorageList.put(jsonStorageObj);
                jsonRoot.put("folders", jsonStorageList);
            } catch (JSONException e) {
                Log.w(TAG, "setMediaFolder(): JSONException", e);
            }
            RetryController retry = new RetryController();
            do {
                if (retry.needRetry()) {
                    Log.i(TAG, "setMediaFolder(): retry #" + retry.getRetryCount());
                }
                retry.startRetry();
                try {
                    if (currentAccount != null && currentAccount.isLinked()) {
                        String accessPoint = currentAccount.getAccessPoint();
                        String getStorageUrl = "%s/api/storages/";
                        // The storage id is appended without encoding, after the trailing slash of
                        // the base path.
                        String getInfoUrl = String.format(getStorageUrl,accessPoint) + storageId + "/mediaFolders" ;
                        Log.d(TAG, "setMediaFolder.getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = DalnetiaHttpUtils.fileRequest(getInfoUrl, "POST",currentAccount, jsonRoot);
                        if (infoConn == null) {
                            refreshAccessToken(mContext, mAccountId);
                            retry.markRetry();
                        } else {
                            int retCode = infoConn.getResponseCode();
                            String detail = infoConn.getResponseMessage();
                            // 205 is success for this endpoint; other codes except 401 are logged
                            // and not retried.
                            if (retCode == 205) {
                                Log.d(TAG, "setMediaFolder(): success");
                            } else {
                                if (retCode == 401) {
                                    refreshAccessToken(mContext, mAccountId);
                                    retry.markRetry();
                                }
                                Log.w(TAG, "setMediaFolder(): failed, code=" + retCode + ", " + detail);
                            }
                        }
                    } else {
                        Log.e(TAG, "setMediaFolder(): Fail to get accessPoint.");
                        refreshAccessToken(mContext, mAccountId);
                        retry.markRetry();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "setMediaFolder() ", e);
                }
            } while (retry.needRetry());
            return null;
        }
    }

    /**
     * Limits each request loop to one repeat. The pattern is: check needRetry, call startRetry at
     * the top of a pass, call markRetry on failure, and loop while needRetry. Trace: pass one
     * marks, so the count is 1 and 1 <= 1 allows pass two; pass two marks again, so the count is 2
     * and the loop ends, giving at most two passes.
     */
    class RetryController {
        private int retryCount;
        private boolean retry;
        /**
         * With this value the loop never runs more than two passes; raising it by one allows one
         * more pass.
         */
        static final int MAX_RETRY_COUNT = 1;

        public RetryController() {
            retryCount = 0;
            retry = false;
        }

        /**
         * True only when the last pass asked for a retry and the limit is not yet passed; at the
         * top of a pass it is true only on repeat passes, which is when the retry number is
         * logged.
         */
        public boolean needRetry() {
            return retry && retryCount <= MAX_RETRY_COUNT;
        }

        /**
         * Clearing the flag at the start of each pass means a pass that does not call markRetry
         * ends the loop.
         */
        public void startRetry() {
            retry = false;
        }

        /**
         * The count rises on every mark, so it equals the number of retries asked for, including
         * the one that crosses the limit.
         */
        public void markRetry() {
            retry = true;
            retryCount++;
        }

        public int getRetryCount() {
            return retryCount;
        }
    }

}
