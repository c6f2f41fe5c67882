/*
 * Holds the columns shared by upload and download rows. The cursor constructor reads them and
 * toContentValues writes them back without _id. The Param column stores a Bundle as text through
 * bundleToString and stringToBundle, so typed values survive the round trip. An AppidContext is
 * built for the account; if that throws, the field stays null.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.cloudagent2.service.util.AppidContext;
import com.melrolia.cloudagent2.shared.ICloudServiceCallback;

public abstract class DownloadUploadInfo {
	private final static String TAG = "DownloadUploadInfo";
	public long databaseId;
	public long accountId;
	public String taskId;
	public String appid;
	public String localFilePath;
	public int status;
	public long fileFormat;
	public String mimeType;
	public long fileSize;
	/**
	 * Bytes already sent or received; uploads resume from this value when it is above 0.
	 */
	public long transferSize;
	public String errorMessage;
	public long itemCreateTime;
	public long finishDate;
	public Bundle param;
	
	public AppidContext appidContext;
	public ICloudServiceCallback callback;
	public DownloadUploadInfo(){}
	
	public DownloadUploadInfo(Context context, Cursor cursor){
		databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
		accountId = cursor.getLong(cursor.getColumnIndex("AccountId"));
		taskId = cursor.getString(cursor.getColumnIndex("TaskId"));
		appid = cursor.getString(cursor.getColumnIndex("Appid"));
		localFilePath = cursor.getString(cursor.getColumnIndex("LocalFilePath"));
		status = cursor.getInt(cursor.getColumnIndex("Status"));
		mimeType = cursor.getString(cursor.getColumnIndex("MimeType"));
		fileSize = cursor.getLong(cursor.getColumnIndex("SourceSize"));
		transferSize = cursor.getLong(cursor.getColumnIndex("TransferSize"));
		itemCreateTime = cursor.getLong(cursor.getColumnIndex("AddTime"));
		errorMessage = cursor.getString(cursor.getColumnIndex("ErrorMessage"));
		finishDate = cursor.getLong(cursor.getColumnIndex("CompleteTime"));
		String strParam = cursor.getString(cursor.getColumnIndex("Param"));
		// An empty or null Param still yields an empty Bundle, so readers of param built here
		// never see null.
		if(!TextUtils.isEmpty(strParam))
			param = stringToBundle(strParam);
		else
			param = new Bundle();
		try{
			appidContext = new AppidContext(context,accountId);
		}catch(Exception e){e.printStackTrace();}
	}
	
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("AccountId", accountId);
		cv.put("Status", status);
		cv.put("MimeType", mimeType);
		cv.put("LocalFilePath", localFilePath);
		cv.put("ErrorMessage", errorMessage);
		cv.put("Appid", appid);
		cv.put("SourceSize", fileSize);
		cv.put("TransferSize", transferSize);
		cv.put("TaskId", taskId);
		cv.put("AddTime", itemCreateTime);
		cv.put("CompleteTime", finishDate);
		cv.put("Param", bundleToString(param));
		return cv;
	}
	
	// Entries are written as key=value[=type]; with type L, I, B or F.
	String bundleToString(Bundle bundle){
		if(bundle!=null){
			StringBuffer sb = new StringBuffer();
			for(String key : bundle.keySet()){
				Object val = bundle.get(key);
				sb.append(key).append("=").append(bundle.get(key));
				if(val instanceof Long)
					sb.append("=").append("L");
				else if(val instanceof Integer)
					sb.append("=").append("I");
				if(val instanceof Boolean)
					sb.append("=").append("B");
				if(val instanceof Float)
					sb.append("=").append("F");
				sb.append(";");
			}
			return sb.toString();
		}
		else
			return null;
	}
	
	/**
	 * Example: "deleteLocalAfterUploadSuccess=true=B;" splits on ";" into one item (String.split
	 * drops the trailing empty part), then on "=" into three parts, and putBoolean stores true for
	 * getBoolean in the upload code.
	 */
	Bundle stringToBundle(String str){
		Bundle bundle = new Bundle();
		String[] items = str.split(";");
		for(String item : items){			
			String[] keyvalue = item.split("=");
			// An item without "=" is logged and skipped.
			if(keyvalue.length<2)
				Log.e(TAG, "stringToBundle(): fail to convert string: " + item);
			else if(keyvalue.length==2){
				bundle.putString(keyvalue[0], keyvalue[1]);
			}
			else if(keyvalue[2].equals("I")){
				try{
					bundle.putInt(keyvalue[0], Integer.parseInt(keyvalue[1]));
				}
				catch(NumberFormatException e) {e.printStackTrace();}				
			}
			else if(keyvalue[2].equals("L")){
				try{
					bundle.putLong(keyvalue[0], Long.parseLong(keyvalue[1]));
				}
				catch(NumberFormatException e) {e.printStackTrace();}
			}
			else if(keyvalue[2].equals("F")){
				try{
					bundle.putFloat(keyvalue[0], Float.parseFloat(keyvalue[1]));
				}
				catch(NumberFormatException e) {e.printStackTrace();}
			}
			else if(keyvalue[2].equals("B")){
				// Boolean.parseBoolean yields false for anything except "true" in any case.
				bundle.putBoolean(keyvalue[0], Boolean.parseBoolean(keyvalue[1]));
			}
		}
		return bundle;
	}
}
