/*
 * Lists the download or upload history from the content provider, unfinished transfers first and
 * finished ones after. onCreateView sets up the adapter, an AsyncQueryHandler and a content
 * observer running on its own HandlerThread, then starts the first query. Change notifications
 * lead to a new query, limited to about one per second. Each result cursor is turned into info
 * objects on a worker thread and then handed to the UI thread, which refills the shared mItemList
 * in place. onDestroyView unregisters the observer and quits the observer thread's looper.
 */
package com.melrolia.cloudagent2.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.connection.DownloadInfo;
import com.melrolia.cloudagent2.service.connection.DownloadUploadInfo;
import com.melrolia.cloudagent2.service.connection.UploadInfo;
import com.melrolia.cloudagent2.shared.CloudContract;

import java.util.ArrayList;

public class DownloadUploadFragment extends Fragment {
    private static final String TAG = "DownloadUploadFragment";
    private MyAsyncQueryHandler mQueryHandler;
    
    private ListView mListView;
    BaseAdapter mListAdapter;
    private ContentResolver mContentResolver;
    private ChangeObserver mContentObserver;
    private Handler mDbChangeHandler;
    private Uri mUri;
    public enum TYPE  {
        DOWNLOAD,
        UPLOAD
    };
    private TYPE mType;
    private String mOrder;
    private String[] mProjection = null;
    private String mSelection =null;
    private String[] mSelectionArgs = null;
    /**
     * Set only by the no-arg constructor. Such an instance has no type or URI, so onCreateView
     * restarts the activity instead of building a list.
     */
    private boolean mIsEmptyConstructor = false;
    
    //data
    private ArrayList<DownloadUploadInfo> mItemList = new ArrayList<DownloadUploadInfo>();
    
    /**
     * The no-arg constructor is what the framework uses when it re-creates a fragment from saved
     * state.
     */
    public DownloadUploadFragment()
    {
        Log.i(TAG,"DownloadUploadFragment(): empty constructor");
        mIsEmptyConstructor = true;
    }
    
    /**
     * Both types sort by _id; only the content URI differs.
     */
    public DownloadUploadFragment(TYPE type) {
        mType=type;
        if(type == TYPE.DOWNLOAD) {
            mUri=CloudContract.Download.CONTENT_URI;
            mOrder = "_id";
        } else {
            mUri=CloudContract.Upload.CONTENT_URI;
            mOrder = "_id";
        }       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // Finishes the host activity and starts it again from its own intent, returning a null
        // view.
        if(mIsEmptyConstructor) {
            Log.i(TAG,"onCreateView(): is empty constructor, restart activity.");
            getActivity().finish();
            startActivity(getActivity().getIntent());
        } else {
            mContentResolver=getActivity().getContentResolver();
            rootView = inflater.inflate(R.layout.download_upload_list_fragment, container, false);
            mListView=(ListView)rootView.findViewById(R.id.listview);
            mListAdapter=new DownloadUploadListAdapter(getActivity(),mItemList, mType);
            mListView.setAdapter(mListAdapter);

            // ChangeObserver passes mQueryHandler to its ContentObserver super, so it must exist
            // first. Change callbacks then arrive on the thread that created mQueryHandler and are
            // passed on to the observer thread's handler.
            mQueryHandler=new MyAsyncQueryHandler(mContentResolver);
            
            // The observer gets its own looper thread named per type. onDestroyView quits this
            // looper, which ends the thread.
            HandlerThread thread=new HandlerThread("dlulHistoryObserver"+mType.name());
            thread.start();
            mDbChangeHandler=new Handler(thread.getLooper());
            mContentObserver=new ChangeObserver(mDbChangeHandler);
            // notifyForDescendants is true, so a change to any row URI under mUri also triggers a
            // refresh.
            mContentResolver.registerContentObserver(mUri, true, mContentObserver);
            // Token 1 is used for every query, and onQueryComplete does not look at it.
            startQuery(1);
        }
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The null check covers the restart path, where no observer was registered.
        if(mContentResolver != null) {
            mContentResolver.unregisterContentObserver(mContentObserver);
        }
        if(mDbChangeHandler != null) {
            // Quitting the looper ends the observer thread; clearing the field makes a second call
            // skip this.
            mDbChangeHandler.getLooper().quit();
            mDbChangeHandler=null;
        }
    }
    /**
     * Null projection, selection and arguments request all columns of all rows.
     */
    void startQuery(int token){
        mQueryHandler.startQuery(token, null, mUri, mProjection, mSelection, mSelectionArgs, mOrder);
    }
    
    private class ChangeObserver extends ContentObserver {
        private static final long DELAY_TIME=1000; // in ms
        private long mLastUpdateTime;
        Handler mHandler;
        public ChangeObserver(Handler handler){
            super(mQueryHandler);
            mHandler=handler;
        }
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
        @Override
        public void onChange(boolean selfChange) {
            // The older one-argument callback is forwarded so both callbacks share the same
            // throttle.
            onChange(selfChange, null);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            long now=System.currentTimeMillis();
            // For example, if the last refresh ran at 10000 ms and a change comes at 10500, then
            // 11000 is not below 10500, so any pending run is replaced by one 1000 ms later. A
            // burst thus yields one query 1000 ms after its last change, while a change at 11500
            // is posted at once.
            if(mLastUpdateTime+DELAY_TIME < now) {
                mHandler.post(mProcessChangeRunnable);
            } else {
                mHandler.removeCallbacks(mProcessChangeRunnable);
                mHandler.postDelayed(mProcessChangeRunnable, DELAY_TIME);
            }
        }
        Runnable mProcessChangeRunnable =new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"mProcessChangeRunnable()");
                mLastUpdateTime=System.currentTimeMillis();
                // Runs on the observer thread; startQuery returns right away because
                // AsyncQueryHandler runs the query on its own worker thread.
                startQuery(1);
            }
        };
    }
    
    private class MyAsyncQueryHandler extends AsyncQueryHandler {
        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            // Each finished query gets a new thread, which takes over the cursor and closes it.
            new Thread (new ProcessData(cursor),"DLULFragmentUpdate").start();
        }

        class ProcessData implements Runnable {
            Cursor mCursor;
            ProcessData(Cursor cursor){
                mCursor=cursor;
            }
            @Override
            public void run() {
                try {
                    ArrayList<DownloadUploadInfo> completeList=new ArrayList<DownloadUploadInfo>();
                    ArrayList<DownloadUploadInfo> unCompleteList=new ArrayList<DownloadUploadInfo>();

                    // A null or empty cursor produces two empty lists, so the displayed list is
                    // cleared.
                    if(mCursor!=null && mCursor.moveToFirst()) {
                        do {
                            DownloadUploadInfo item;
                            if(mType == TYPE.DOWNLOAD) {
                                item=new DownloadInfo(getActivity(),mCursor);
                            } else {
                                item=new UploadInfo(getActivity(),mCursor);
                            }
                            // status 0 marks a finished transfer
                            if(item.status == 0) {
                                completeList.add(item);
                            } else {
                                unCompleteList.add(item);
                            }
                        } while(mCursor.moveToNext());
                    }
                    Log.v(TAG,"ProcessData():"+completeList.size()+", "+unCompleteList.size());

                    // If the fragment is detached, getActivity returns null and the results are
                    // dropped, while finally still closes the cursor.
                    Activity activity=getActivity();
                    if(activity!=null) {
                        activity.runOnUiThread(new UpdateListRunnable(unCompleteList, completeList));
                    }
                } finally {
                    if(mCursor!=null) {
                        mCursor.close();
                    }
                }
            }
        }
        
        class UpdateListRunnable implements Runnable {
            ArrayList<DownloadUploadInfo> mCompleteList;
            ArrayList<DownloadUploadInfo> mUnCompleteList;

            public UpdateListRunnable(ArrayList<DownloadUploadInfo> unfinishList, ArrayList<DownloadUploadInfo> completeList) {
                mCompleteList = completeList;
                mUnCompleteList=unfinishList;
            }

            @Override
            public void run() {
                Log.v(TAG,"UpdateListRunnable():"+mUnCompleteList.size()+", "+mCompleteList.size());

                // The adapter was built on this same list instance, so it is refilled in place
                // under its lock and the adapter is notified inside the lock.
                synchronized(mItemList) {
                    mItemList.clear();
                    // Unfinished transfers go first, then finished ones, each group in cursor
                    // order by _id.
                    mItemList.addAll(mUnCompleteList);
                    mItemList.addAll(mCompleteList);
                    mListAdapter.notifyDataSetChanged();
                }
            }

        }
    }


}
