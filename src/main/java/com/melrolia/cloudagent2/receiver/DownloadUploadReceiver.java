/*
 * Handles connectivity broadcasts. When a network is connected, it resumes pending downloads and
 * uploads; when it is not, it cancels them and waits. Each broadcast gets its own HandlerThread
 * from createBackgroundHandler. The work runnable is posted first and a RunnableQuit second, so
 * the looper quits only after the work has finished, and the thread then ends.
 */
package com.melrolia.cloudagent2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.melrolia.cloudagent2.service.connection.CloudDownloadManager;
import com.melrolia.cloudagent2.service.connection.CloudUploadManager;

public class DownloadUploadReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadUploadReceiver";
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "onReceive(): " + intent.getAction() );

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
        {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            
            // No active network, or one that exists but is not yet connected, takes the cancel
            // branch.
            if(info != null && info.isConnected()){
                Log.i( TAG, info.getTypeName()+" connected. ");
                
                // if network connected then resume last jobs
                
                Handler handler = createBackgroundHandler( TAG );
                
                handler.post( new Runnable(){
                    @Override
                    public void run() {
                        // The two resume checks run one after the other on the same background
                        // thread, downloads first.
                        CloudDownloadManager.getInstance(context).checkResume();
                        CloudUploadManager.getInstance(context).checkResume();
                    }
                });
                
                // quit handler in order to exit thread
                handler.post( new RunnableQuit( handler ));
            }
            else{
                //wait to download/upload thread to quit.
                Handler handler = createBackgroundHandler( TAG );
                
                handler.post( new Runnable(){
                    @Override
                    public void run() {
                        // Runs in order, so the upload cancel starts only after the download side
                        // has returned from waiting.
                        CloudDownloadManager.getInstance(context).cancelAndWait();
                        CloudUploadManager.getInstance(context).cancelAndWait();

                    }
                });
                
                // quit handler in order to exit thread
                handler.post( new RunnableQuit( handler ));
            }
        }
    }

    /*
     * method about background Thread
     */
    class RunnableQuit implements Runnable{
        /**
         * Must be the handler this runnable is posted through, so the looper it quits is the one
         * running it.
         */
        Handler mHandler;

        RunnableQuit( Handler handler ){
            mHandler = handler;
        }

        @Override
        public void run() {
            mHandler.getLooper().quit();
        }
    }

    public static Handler createBackgroundHandler( String threadName )
    {
        HandlerThread handlerThread = new HandlerThread( threadName );
        // The thread is started before getLooper is called, since a HandlerThread creates its
        // looper only once running; getLooper then waits until the looper exists.
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }
    
    
}
