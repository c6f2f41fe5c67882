/*
 * On a connectivity broadcast with a connected network, runs one immediate scheduled sync on a new
 * HandlerThread and then quits that thread's looper. A lost connection triggers nothing here.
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

import com.melrolia.cloudagent2.service.schedule.ScheduleManager;

public class ScheduleNetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ScheduleNetworkChangeReceiver";
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "onReceive(): " + intent.getAction() );

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
        {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            
            // Checking isConnected as well skips networks that exist but are still connecting.
            if(info != null && info.isConnected()){
                Log.i( TAG, info.getTypeName()+" connected. ");
                
                // if network changed then do a sync data immediatly
                
                Handler handler = createBackgroundHandler( TAG );
                
                // Posted before the quit runnable; the handler runs messages in order, so the sync
                // completes before the looper stops.
                handler.post( new Runnable(){
                    @Override
                    public void run() {
                    	ScheduleManager.getInstance(context).doScheduleSync();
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
        Handler mHandler;

        RunnableQuit( Handler handler ){
            mHandler = handler;
        }

        @Override
        public void run() {
            // Quitting the looper lets the HandlerThread's run method return, ending the thread;
            // anything posted after this is not delivered.
            mHandler.getLooper().quit();
        }
    }

    public static Handler createBackgroundHandler( String threadName )
    {
        // Each call creates a new thread, which callers end by posting RunnableQuit.
        HandlerThread handlerThread = new HandlerThread( threadName );
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }
    
    
}
