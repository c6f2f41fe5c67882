/*
 * Stores cloud accounts, upload and download tasks, thumbnails and cached files in one SQLite
 * database, and serves them through a content provider keyed by the account, account/#, download,
 * download/#, upload, upload/#, thumbnail and file_cache paths. Each query, insert, update and
 * delete maps the URI to a table through the shared UriMatcher and adds an _id filter for the /#
 * forms. It then runs through the DatabaseHelper and reports a change. Change notices go out at
 * once, or, inside applyBatch, are collected per thread and sent after the transaction ends. When
 * the database is first created, the helper also copies one account from another provider and
 * starts follow-up work on a background thread.
 */
package com.melrolia.cloudagent2.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.cloudagent2.service.schedule.ScheduleManager;
import com.melrolia.cloudagent2.shared.CloudContract;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class CloudProvider2 extends ContentProvider
{
	private static final boolean DEBUG = false;
	private static final String TAG = "CloudProvider2";

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases; new
	 * databases get the full current schema from onCreate.
	 */
	public static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "CloudProvider2.db";

	private static final String TABLE_ACCOUNT = "account";
	private static final String TABLE_UPLOAD = "upload";
	private static final String TABLE_DOWNLOAD = "download";
	private static final String TABLE_THUMBNAIL = "thumbnail";
	private static final String TABLE_FILE_CACHE = "file_cache";

	/**
	 * Match codes returned by sUriMatcher; each collection code has an _ID twin for the "/#" path,
	 * except thumbnail and file_cache, which have no per-row form.
	 */
	private static final int ACCOUNT = 1;
	private static final int ACCOUNT_ID = 2;
	private static final int DOWNLOAD = 3;
	private static final int DOWNLOAD_ID = 4;
	private static final int UPLOAD = 5;
	private static final int UPLOAD_ID = 6;
	private static final int THUMBNAIL = 7;
	private static final int FILE_CACHE = 8;

	/**
	 * Built once in the static block below and only read afterwards, so all provider threads share
	 * it.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		sUriMatcher.addURI("com.melrolia.cloudagent2", TABLE_ACCOUNT, ACCOUNT);
		sUriMatcher.addURI("com.melrolia.cloudagent2", TABLE_ACCOUNT + "/#", ACCOUNT_ID);
		sUriMatcher.addURI("com.melrolia.cloudagent2", TABLE_DOWNLOAD, DOWNLOAD);
		sUriMatcher.addURI("com.melrolia.cloudagent2", TABLE_DOWNLOAD + "/#", DOWNLOAD_ID);
		sUriMatcher.addURI("com.melrolia.cloudagent2", TABLE_UPLOAD, UPLOAD);
		sUriMatcher.addURI("com.melrolia.cloudagent2", TABLE_UPLOAD + "/#", UPLOAD_ID);
		sUriMatcher.addURI("com.melrolia.cloudagent2", TABLE_THUMBNAIL, THUMBNAIL);
		sUriMatcher.addURI("com.melrolia.cloudagent2", TABLE_FILE_CACHE, FILE_CACHE);
	}

	/**
	 * Created in onCreate; the database file itself is opened lazily by the first get*Database
	 * call.
	 */
	private DatabaseHelper mDatabaseHelper;

	/**
	 * Per-thread flag set only while applyBatch runs, so batch operations defer their notices
	 * without affecting direct calls made on other threads.
	 */
	private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();
	/**
	 * Per-thread set of URIs whose change notices are held back during a batch.
	 */
	private final ThreadLocal<Set<Uri>> mNotifiedUriSets = new ThreadLocal<Set<Uri>>();

	/**
	 * Creates the schema on first open and migrates older databases by version number.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper
	{
		Context mContext;

		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createAccountTable(db);
			createUploadTable(db);
			createDownloadTable(db);
			createThumbnailTable(db);
			createFileCacheTable(db);

			// Runs only when the database file is first created, so the account import happens
			// once per install or data wipe.
			syncCloudAgentAccount(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion)
		{
			// Only databases older than version 3 lack the Param column; the create methods
			// already include it, so new databases never reach this step.
			if (oldVersion < 3) upgradeToV3(db);
		}

		/**
		 * Reads the first row of another provider's account table that matches a fixed server
		 * name, and inserts it as a new account row. Query errors are logged, not thrown, so
		 * database creation still completes when that provider is absent.
		 */
		public void syncCloudAgentAccount(SQLiteDatabase db){
			Uri oldAccountUri = Uri.parse("content://com.melrolia.cloudagent.provider.cloudagent/account");
	    	String[] projection = {
	    		"_id",
	    		"DisplayName",
	    		"UserName",
	    		"Password",
	    		"CloudServerName",
	    		"Refreshtoken",
	    		"Accesstoken"};
	    	
	    	String selection = "CloudServerName=?";
	    	String[] selectionArgs = {"Baidu"};
	    	Cursor cursor = null;
	    	String refreshToken = null;
	    	String accountName = null;
	    	try {
				cursor = mContext.getContentResolver().query(oldAccountUri, projection, selection, selectionArgs, null);
				
				// Only the first matching row is used; further rows are ignored.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// The value stored later as Accesstoken comes from the old table's Accesstoken
					// column, even though the local variable is named refreshToken.
					refreshToken = cursor.getString(cursor.getColumnIndex("Accesstoken"));
					accountName = cursor.getString(cursor.getColumnIndex("UserName"));
				} else {
					Log.w(TAG, "No baidu account Found");
				}
			} catch (Exception e) {
				Log.w(TAG, "Unhandled exception occurred in syncCloudAgentAccount!", e);
			} finally {
				if (cursor != null)
					cursor.close();			
			}
	    	
	    	// Missing provider, no matching row or a null column all leave the account table empty
	    	// and skip the background work.
	    	if (accountName == null || refreshToken == null)
	    		return;
			
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO " + TABLE_ACCOUNT + "(");
			sql.append("DisplayName,");
			sql.append("AccountName,");
			sql.append("CloudType,");
			sql.append("UserName,");
			sql.append("serverAddress,");
			sql.append("Accesstoken");
			sql.append(") VALUES (");
			sql.append("?,");
			sql.append("?,");
			sql.append("'com.melrolia.cloudagent2.node.baidu',");
			sql.append("?,");
			sql.append("'/apps/Contacts_App',");
			sql.append("?);");
			
			// The user name fills DisplayName, AccountName and UserName alike; CloudType and
			// serverAddress are fixed literals in the SQL.
			db.execSQL(sql.toString(), new Object[] { accountName, accountName, accountName, refreshToken });
			// Follow-up work runs off the calling thread, after the row is inserted but possibly
			// before onCreate's transaction commits.
			new Thread() {
				@Override
				public void run() {
					ScheduleManager.getInstance(mContext).forceStartSchedule();
					
					SharedPreferences preferences = mContext.getSharedPreferences("baidu_account_id", Context.MODE_PRIVATE);
					// Stores id 1 because the account table was just created empty in onCreate, so
					// the autoincrement key of the first inserted row is 1.
					preferences.edit().putLong("baidu_account_id", 1).commit();
					
					// Accounts of the fixed type are removed only when the named package cannot be
					// found; if it is installed, they are kept.
					boolean needRemoveAccount = false;
					//remove baidu account
					PackageManager pm=mContext.getApplicationContext().getPackageManager();  
					try {
						ApplicationInfo appInfo = pm.getApplicationInfo("com.melrolia.cloudagent.baidulogin", PackageManager.GET_META_DATA);  
						if (appInfo == null) {
							needRemoveAccount = true;
							Log.w(TAG, "BaiduLogin application info is null");
						} else {
							Log.i(TAG, "Found BaiduLogin application, skip remove account");
						}
					} catch (PackageManager.NameNotFoundException e) {
						Log.w(TAG, "Can not found BaiduLogin application");
						needRemoveAccount = true;
						e.printStackTrace();
					}  
					if (needRemoveAccount) {
						Log.i(TAG, "remove account");
						Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.melrolia.cloud.baidu");
						if (accounts != null && accounts.length > 0) {
							for (Account account : accounts) {
								Log.d(TAG, "remove baidu account: " + account.name);
								AccountManager.get(mContext).removeAccount(account, null, null);
							}
						}
					}
				}
			}.start();
		}
		
		/**
		 * Adds Param to both task tables; running it twice would fail because ALTER TABLE ADD
		 * COLUMN rejects an existing column.
		 */
		void upgradeToV3(SQLiteDatabase db)
		{
			StringBuilder sql = new StringBuilder();

			sql.setLength(0);
			sql.append("ALTER TABLE ");
			sql.append(TABLE_UPLOAD);
			sql.append(" ADD COLUMN ");
			sql.append("Param");
			sql.append(" TEXT");
			sql.append(";");
			db.execSQL(sql.toString());

			sql.setLength(0);
			sql.append("ALTER TABLE ");
			sql.append(TABLE_DOWNLOAD);
			sql.append(" ADD COLUMN ");
			sql.append("Param");
			sql.append(" TEXT");
			sql.append(";");
			db.execSQL(sql.toString());
		}

		/**
		 * Columns are joined with ", " separators, and the last one ends with a space only, so the
		 * list stays valid inside the CREATE TABLE parentheses.
		 */
		void createAccountTable(SQLiteDatabase db)
		{
			StringBuilder sql = new StringBuilder(500);

			sql.append("_id" + " INTEGER primary key autoincrement, ");
			sql.append("DisplayName" + " TEXT, ");
			sql.append("CloudType" + " TEXT, ");
			sql.append("AccountName" + " TEXT, ");
			sql.append("UserName" + " TEXT, ");
			sql.append("Password" + " TEXT, ");
			sql.append("fileUri" + " TEXT, ");
			sql.append("imageUri" + " TEXT, ");
			sql.append("videoUri" + " TEXT, ");
			sql.append("serverAddress" + " TEXT, ");
			sql.append("Refreshtoken" + " TEXT, ");
			sql.append("Accesstoken" + " TEXT, ");
			sql.append("data1" + " TEXT, ");
			sql.append("data2" + " TEXT, ");
			sql.append("data3" + " TEXT, ");
			sql.append("data4" + " TEXT, ");
			sql.append("syncData1" + " TEXT, ");
			sql.append("syncData2" + " TEXT, ");
			sql.append("syncData3" + " TEXT ");

			db.execSQL("CREATE TABLE " + TABLE_ACCOUNT + " (" + sql.toString() + ");");
		}

		void createUploadTable(SQLiteDatabase db)
		{
			StringBuilder sql = new StringBuilder(500);

			sql.append("_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("AccountId" + " INTEGER, ");
			sql.append("SourcePath" + " TEXT, ");
			sql.append("TargetFolderId" + " INTEGER, ");
			sql.append("TargetFileName" + " TEXT, ");
			// Defaults to -1 when an insert gives no parent id.
			sql.append("ParentUploadId" + " INTEGER DEFAULT -1, ");
			sql.append("ServerFileLink" + " TEXT, ");
			sql.append("Status" + " TEXT, ");
			sql.append("MimeType" + " TEXT, ");
			sql.append("LocalFilePath" + " TEXT, ");
			sql.append("ErrorMessage" + " TEXT, ");
			sql.append("Appid" + " TEXT, ");
			sql.append("SourceSize" + " INTEGER, ");
			sql.append("TransferSize" + " INTEGER, ");
			sql.append("TaskId" + " TEXT, ");
			sql.append("AddTime" + " INTEGER, ");
			sql.append("CompleteTime" + " INTEGER, ");
			sql.append("Param" + " TEXT ");

			db.execSQL("CREATE TABLE " + TABLE_UPLOAD + " (" + sql.toString() + ");");
			// Composite index on SourcePath and TargetFolderId, serving lookups that filter by
			// both or by SourcePath alone.
			db.execSQL("CREATE INDEX IDX_upload ON " + TABLE_UPLOAD + " ("
					+ "SourcePath" + ", " + "TargetFolderId" + ")");

		}

		void createDownloadTable(SQLiteDatabase db)
		{
			StringBuilder sql = new StringBuilder(500);

			sql.append("_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("AccountId" + " INTEGER, ");
			sql.append("SourcePath" + " TEXT, ");
			sql.append("SourceFileId" + " INTEGER, ");
			sql.append("TargetPath" + " TEXT, ");
			sql.append("ServerFileLink" + " TEXT, ");
			sql.append("Status" + " TEXT, ");
			sql.append("MimeType" + " TEXT, ");
			sql.append("LocalFilePath" + " TEXT, ");
			sql.append("ErrorMessage" + " TEXT, ");
			sql.append("Appid" + " TEXT, ");
			sql.append("SourceSize" + " INTEGER, ");
			sql.append("TransferSize" + " INTEGER, ");
			sql.append("TaskId" + " TEXT, ");
			sql.append("AddTime" + " INTEGER, ");
			sql.append("CompleteTime" + " INTEGER, ");
			sql.append("Param" + " TEXT ");

			db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + " (" + sql.toString() + ");");
			db.execSQL("CREATE INDEX IDX_download ON " + TABLE_DOWNLOAD + " ("
					+ "SourceFileId" + ", " + "TargetPath" + ")");
		}

		void createThumbnailTable(SQLiteDatabase db)
		{
			StringBuilder sql = new StringBuilder(500);

			sql.append("_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("AccountId" + " INTEGER, ");
			sql.append("FileId" + " INTEGER, ");
			sql.append("CachePath" + " TEXT, ");
			sql.append("Width" + " INTEGER, ");
			sql.append("Height" + " INTEGER, ");
			sql.append("CreateTime" + " INTEGER, ");
			sql.append("AccessCount" + " INTEGER, ");
			sql.append("LastAccessTime" + " INTEGER, ");
			sql.append("MimeType" + " TEXT, ");
			sql.append("CloudType" + " TEXT ");

			db.execSQL("CREATE TABLE " + TABLE_THUMBNAIL + " (" + sql.toString() + ");");
			db.execSQL("CREATE INDEX IDX_thumbnail ON " + TABLE_THUMBNAIL + " ("
					+ "AccountId" + ", " + "FileId" + ", "
					+ "Width" + ", " + "Height" + ")");
		}

		void createFileCacheTable(SQLiteDatabase db)
		{
			StringBuilder sql = new StringBuilder(500);

			sql.append("_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("AccountId" + " INTEGER, ");
			sql.append("FileId" + " INTEGER, ");
			sql.append("CachePath" + " TEXT, ");
			sql.append("Size" + " INTEGER, ");
			sql.append("CreateTime" + " INTEGER, ");
			sql.append("AccessCount" + " INTEGER, ");
			sql.append("LastAccessTime" + " INTEGER, ");
			sql.append("MimeType" + " TEXT, ");
			sql.append("CloudType" + " TEXT ");

			db.execSQL("CREATE TABLE " + TABLE_FILE_CACHE + " (" + sql.toString() + ");");
			db.execSQL("CREATE INDEX IDX_file_cache ON " + TABLE_FILE_CACHE + " ("
					+ "AccountId" + ", " + "FileId" + ")");
		}
	}

	/**
	 * Only builds the helper; the database is not opened here.
	 */
	@Override
	public boolean onCreate()
	{
		mDatabaseHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor c = null;

		// An unmatched URI leads to the default branch, which returns null instead of throwing.
		int matchCode = sUriMatcher.match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		switch (matchCode)
		{
			case ACCOUNT_ID:
				qb.setTables(TABLE_ACCOUNT);
				// parseId reads the last path segment as a long, so the _id filter is a numeric
				// literal joined by AND to any caller selection, e.g. account/5 gives "_id=5".
				qb.appendWhere("_id" + "=" + ContentUris.parseId(uri));
				break;

			case ACCOUNT:
				qb.setTables(TABLE_ACCOUNT);
				break;

			case DOWNLOAD_ID:
				qb.setTables(TABLE_DOWNLOAD);
				qb.appendWhere("_id" + "=" + ContentUris.parseId(uri));
				break;

			case DOWNLOAD:
				qb.setTables(TABLE_DOWNLOAD);
				break;

			case UPLOAD_ID:
				qb.setTables(TABLE_UPLOAD);
				qb.appendWhere("_id" + "=" + ContentUris.parseId(uri));
				break;

			case UPLOAD:
				qb.setTables(TABLE_UPLOAD);
				break;

			case THUMBNAIL:
				qb.setTables(TABLE_THUMBNAIL);
				break;

			case FILE_CACHE:
				qb.setTables(TABLE_FILE_CACHE);
				break;

			default:
				return c;
		}

		// No groupBy or having; projection, selection and sort order pass straight through to
		// SQLite.
		c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri resultUri = null;
		int matchCode = sUriMatcher.match(uri);

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		if (values != null)
		{
			// Copies the caller's values so the map passed to db.insert is not the caller's
			// object.
			values = new ContentValues(values);
		}
		else
		{
			Log.w(TAG, "insert(): no data to insert");
			return resultUri;
		}

		long longId;
		String table = null;

		switch (matchCode)
		{
			case ACCOUNT:
				table = TABLE_ACCOUNT;
				break;

			case DOWNLOAD:
				table = TABLE_DOWNLOAD;
				break;

			case UPLOAD:
				table = TABLE_UPLOAD;
				break;

			case THUMBNAIL:
				table = TABLE_THUMBNAIL;
				break;

			case FILE_CACHE:
				table = TABLE_FILE_CACHE;
				break;

			default:
				return resultUri;
		}

		// db.insert returns -1 on failure, which the next check treats as a failed insert.
		longId = db.insert(table, null, values);

		// On success the new row's id is appended to the request URI, e.g. upload plus id 12 gives
		// upload/12, and that URI is both returned and notified.
		if (longId > 0)
		{
			resultUri = ContentUris.withAppendedId(uri, longId);
			notifyChange(resultUri);
		}
		else
		{
			Log.w(TAG, "insert(): insert fail, uri=" + uri + ", longId= " + longId);
		}

		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int rows = -1;
		int matchCode = sUriMatcher.match(uri);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		String table = null;

		switch (matchCode)
		{
			case ACCOUNT_ID:
				// The existing selection is wrapped in parentheses before the id is added, e.g.
				// "Status=?" on download/7 becomes "(Status=?) AND _id=7". With no break, control
				// falls into the collection case, which picks the table.
				selection = ((TextUtils.isEmpty(selection)) ? "" : "("+selection+") AND ")
						+ "_id" + "=" + ContentUris.parseId(uri);

			case ACCOUNT:
				table = TABLE_ACCOUNT;
				break;

			case DOWNLOAD_ID:
				selection = ((TextUtils.isEmpty(selection)) ? "" : "("+selection+") AND ")
						+ "_id" + "=" + ContentUris.parseId(uri);

			case DOWNLOAD:
				table = TABLE_DOWNLOAD;
				break;

			case UPLOAD_ID:
				selection = ((TextUtils.isEmpty(selection)) ? "" : "("+selection+") AND ")
						+ "_id" + "=" + ContentUris.parseId(uri);
				
			// For upload/# the id-narrowed selection reaches here as well, so file cleanup and the
			// row delete use the same filter.
			case UPLOAD:
				// Must run before db.delete, because it reads LocalFilePath from the rows that are
				// about to be removed.
				cleanLocalFiles(selection, selectionArgs);
				table = TABLE_UPLOAD;
				break;

			case THUMBNAIL:
				table = TABLE_THUMBNAIL;
				break;

			case FILE_CACHE:
				table = TABLE_FILE_CACHE;
				break;

			default:
				return rows;
		}

		// Passing a null selection deletes every row of the table.
		rows = db.delete(table, selection, selectionArgs);

		// Notifies the request URI, not each deleted row's URI.
		notifyChange(uri);

		return rows;
	}
	
	/**
	 * Deletes the local files of matching upload rows whose Param contains the flag text and whose
	 * Status is "0". File errors are caught and printed, so a failed cleanup never blocks the row
	 * delete.
	 */
	void cleanLocalFiles(String selection, String[] selectionArgs) {
		// For example, "AccountId=?" becomes "(AccountId=?) AND (Param LIKE
		// '%deleteLocalAfterUploadSuccess=true%') AND Status=?".
		selection = "(" + selection + ") AND (" 
					+ "Param" + " LIKE '%" + "deleteLocalAfterUploadSuccess=true" + "%') AND Status=?";
		// The appended "0" binds to the final Status placeholder, after the caller's own
		// arguments.
		selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { "0" });
		
		String[] uploadProjection = { "LocalFilePath" };
		
		Cursor cursor = null;
		try {
			// Goes through this provider's own query method with the contract's upload URI, so it
			// reads the current table state within the same database.
			cursor = query(CloudContract.Upload.CONTENT_URI, uploadProjection, selection, selectionArgs, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String localFilePath = cursor.getString(0);
					Log.d(TAG, "cleanLocalFiles(): " +  localFilePath);
					File localFile = new File(localFilePath);
					// Missing files are skipped; the result of delete is not checked.
					if (localFile.exists())
						localFile.delete();
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int rows = -1;
		int matchCode = sUriMatcher.match(uri);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		String table = null;

		switch (matchCode)
		{
			case ACCOUNT_ID:
				selection = ((TextUtils.isEmpty(selection)) ? "" : "("+selection+") AND ")
						+ "_id" + "=" + ContentUris.parseId(uri);

			case ACCOUNT:
				table = TABLE_ACCOUNT;
				break;

			case DOWNLOAD_ID:
				selection = ((TextUtils.isEmpty(selection)) ? "" : "("+selection+") AND ")
						+ "_id" + "=" + ContentUris.parseId(uri);

			case DOWNLOAD:
				table = TABLE_DOWNLOAD;
				break;

			case UPLOAD_ID:
				selection = ((TextUtils.isEmpty(selection)) ? "" : "("+selection+") AND ")
						+ "_id" + "=" + ContentUris.parseId(uri);
				
			case UPLOAD:
				table = TABLE_UPLOAD;
				break;

			case THUMBNAIL:
				table = TABLE_THUMBNAIL;
				break;

			case FILE_CACHE:
				table = TABLE_FILE_CACHE;
				break;

			default:
				return rows;
		}

		// Returns the count of changed rows; an unmatched URI returned -1 before reaching here.
		rows = db.update(table, values, selection, selectionArgs);

		notifyChange(uri);

		return rows;
	}
	
	/**
	 * Returns null for every URI, including matched ones.
	 */
	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/**
	 * Null URIs are ignored; failed inserts pass null here only through insert's own check.
	 */
	private void notifyChange(Uri uri)
	{
		if (uri == null) return;
		// Outside a batch the notice goes out at once; inside one it is queued, so observers see
		// nothing until the transaction has ended.
		if (!applyingBatch())
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}
		else
		{
			Set<Uri> notifiedUriSet = mNotifiedUriSets.get();

			if (notifiedUriSet == null)
			{
				notifiedUriSet = new LinkedHashSet<Uri>();
				mNotifiedUriSets.set(notifiedUriSet);
			}

			// The LinkedHashSet keeps one entry per URI in first-seen order, so ten updates to
			// upload/3 in one batch produce a single notice.
			if (!notifiedUriSet.contains(uri)) notifiedUriSet.add(uri);
		}
	}
	
	/**
	 * The thread-local is null on threads that never started a batch, which counts as not
	 * batching.
	 */
	protected boolean applyingBatch()
    {
        return mApplyingBatch.get() != null && mApplyingBatch.get();
    }

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException
	{
		// Each slot receives the result of the operation at the same index; later operations can
		// read earlier slots for back-references.
		ContentProviderResult[] results = new ContentProviderResult[operations.size()];

		int numOperations = operations.size();
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		db.beginTransaction();

		try
		{
			// Set inside try so the finally block always clears it, even when an operation throws.
			mApplyingBatch.set(true);
			for (int i = 0; i < numOperations; i++)
			{
				ContentProviderOperation operation = operations.get(i);
				
				// Lets other threads use the database between operations with a 4000 ms sleep
				// after yielding; the first operation never yields.
				if (i > 0 && operation.isYieldAllowed())
                {
                    db.yieldIfContendedSafely(4000);
                }
				// apply calls back into this provider's insert, update, delete or query, whose
				// notices are queued because the batch flag is set.
				results[i] = operations.get(i).apply(this, results, i);
			}
			// Reached only if every operation succeeded; otherwise endTransaction rolls back all
			// of them.
			db.setTransactionSuccessful();
		}
		catch (OperationApplicationException e)
		{
			Log.w(TAG, "batch failed: " + e.getLocalizedMessage());
			throw e;
		}
		finally
		{
		    // An exception from endTransaction is printed, not rethrown, so the flag reset and
		    // queued notices below still run.
		    try {
		        db.endTransaction();
		    } catch (Exception e) {
                e.printStackTrace();
            }

			// Cleared before sending, so notices are sent the normal way and later calls on this
			// thread notify at once.
			mApplyingBatch.set(false);
			Set<Uri> notifiedUriSet = mNotifiedUriSets.get();

			ContentResolver cr = getContext().getContentResolver();

			// Queued notices are sent even when the batch failed and rolled back; the set is then
			// cleared so the next batch starts empty.
			if (notifiedUriSet != null)
			{
				for (Uri uri : notifiedUriSet)
				{
					cr.notifyChange(uri, null);
				}
				mNotifiedUriSets.set(null);
			}
		}

		return results;
	}
}
