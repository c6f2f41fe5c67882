/*
 * Shows the available cloud nodes as a grid inside an alert dialog that this activity hosts, or a
 * prompt to open Wi-Fi settings when no network is connected. onCreate checks connectivity, builds
 * the grid, fills it through updateListAdapter, and registers a receiver whose node-change
 * broadcasts refill it. If any permission is missing, onCreate launches the permission activity.
 * Tapping a node starts that node's login activity on a background thread and finishes this
 * activity. onDestroy dismisses the dialog and unregisters the receiver only if it was registered.
 */
package com.melrolia.cloudagent2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.service.util.PermissionUtil;
import com.melrolia.cloudagent2.shared.ICloudNodeFilter;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;

import java.util.ArrayList;

public class CloudListActivity extends Activity {

    private static final String TAG = "CloudListActivity";

    private GridView mCloudGridView;
    private Context mContext;
    private Dialog mDialog;
    /**
     * Request code that onActivityResult matches to recognise the result of the permission
     * activity.
     */
    private static final int REQ_CODE_START_PERMISSION = 100;

    // preference for show/hide the tips for mobile network.
    private boolean showMobileTips = true;
    /**
     * Name of the private SharedPreferences file and the boolean key inside it, both read in
     * onResume.
     */
    private final String PREFERENCE_KEY = "CloudAgent";
    private final String PREFERENCE_SHOW_MOBILE_TIPS = "show_mobile_tips";

    private ConnectivityManager mConnectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        mContext = this;

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connected network only the disconnect dialog is built, so mCloudGridView and
        // mDialog stay null and isReceiverRegistered stays false; onDestroy's checks depend on
        // that.
        if (!isNetworkAvailable()) {
            showNetworkDisconnectedDialog();
        } else {
            LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The activity sets no content view of its own; the list lives in the dialog, and this
            // feature must be requested before any content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflated with no parent because the view is handed to the dialog builder instead of
            // being attached to the activity.
            View view = inflater.inflate(R.layout.cloud_list_activity, null);

            mCloudGridView = (GridView) view.findViewById(R.id.cloud_list);
            mCloudGridView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid's adapter holds CloudNodeInfo items, so the item at the tapped
                    // position is the chosen node.
                    final CloudNodeInfo cloudNode =
                            (CloudNodeInfo) mCloudGridView.getItemAtPosition(position);
                    startLoginActivity(cloudNode);

                    // finish runs at once, while the login start continues on its own thread,
                    // which still holds mContext.
                    finish();
                }
            });

            // The adapter is filled before the dialog is shown, so the dialog opens with the
            // current nodes.
            updateListAdapter();

            Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(view);
            builder.setTitle(R.string.cloud_list_title);
            // Cancelling the dialog, for example with back, also ends the activity, so the two
            // never outlive each other.
            builder.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            // show() both creates and displays the dialog; the reference is kept so onDestroy can
            // dismiss it.
            mDialog = builder.show();

            // register intent to receive CLOUD_NODE_CHANGE
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melrolia.cloudagent2.CLOUD_NODE_CHANGE");
            // Registration happens only on this branch; the flag lets onDestroy skip
            // unregistering, which would throw IllegalArgumentException for a receiver never
            // registered.
            registerReceiver(mReceiver, filter);
            isReceiverRegistered = true;

            // Runs after the dialog is shown, so the permission activity opens over it and its
            // outcome arrives in onActivityResult.
            if (!PermissionUtil.isAllPermissionGranted(mContext)) {
                Intent intent = new Intent(mContext, PermissionDialogActivity.class);
                startActivityForResult(intent, REQ_CODE_START_PERMISSION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; permissions are checked again directly, and the activity
        // closes if any are still missing.
        if (requestCode == REQ_CODE_START_PERMISSION) {
            if (!PermissionUtil.isAllPermissionGranted(mContext)) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if(isReceiverRegistered){
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Reads the full node list, then narrows it if the caller passed a Messenger extra "filter"
     * whose binder is used as an ICloudNodeFilter. It installs a new adapter each time and is
     * called from onCreate and from the broadcast receiver.
     */
    void updateListAdapter() {
        CloudNodeInfo[] cloudList = CloudNodeUtil.getCloudNodeList(this);

        Messenger filter = getIntent().getParcelableExtra("filter");
        if (filter != null) {
            ICloudNodeFilter nodeFilter = ICloudNodeFilter.Stub.asInterface(filter.getBinder());
            cloudList = filterCloudNode(nodeFilter, cloudList);
        }

        mCloudGridView.setAdapter(new CloudArrayAdapter(this, cloudList));
        // The column count matches the node count up to three: 2 nodes give 2 columns, while 5
        // nodes give 3 columns over two rows. An empty list passes 0.
        if (cloudList.length < 3) {
            mCloudGridView.setNumColumns(cloudList.length);
        } else {
            mCloudGridView.setNumColumns(3);
        }
    }

    /**
     * return CloudNode list accepted by the filter
     */
    private CloudNodeInfo[] filterCloudNode(ICloudNodeFilter comparator, CloudNodeInfo[] cloudList) {
        ArrayList<CloudNodeInfo> list = new ArrayList<CloudNodeInfo>();
        for (CloudNodeInfo cloudNode : cloudList) {
            // A RemoteException for one node only drops that node; the loop goes on, and accepted
            // nodes keep their order.
            try {
                if (comparator.contain(cloudNode)) {
                    list.add(cloudNode);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The zero-length array lets toArray allocate a typed array of the right size, which is
        // empty if the filter accepted nothing.
        return list.toArray(new CloudNodeInfo[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp =
                getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Reread on every resume and defaults to true when the key is absent.
        showMobileTips = sp.getBoolean(PREFERENCE_SHOW_MOBILE_TIPS, true);
    }

    private void startLoginActivity(final CloudNodeInfo cloudNode) {
        // The proxy is built and called off the main thread. A RemoteException is only printed, so
        // a failed start shows nothing in the UI.
        new Thread(new Runnable() {

            public void run() {
                try {
                    CloudNodeServiceProxy proxy = new CloudNodeServiceProxy(mContext,
                            cloudNode.getCloudServiceIntent());
                    proxy.startLoginActivity();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive=" + intent.getAction());
            // The action is compared again even though the filter registers only this one.
            if (intent.getAction().equals("com.melrolia.cloudagent2.CLOUD_NODE_CHANGE")) {
                updateListAdapter();
            }
        }
    };
    /**
     * Set in onCreate right after registerReceiver and read in onDestroy.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Keeps its own reference to the node array so getView can index it directly. Each cell shows
     * the node's name and icon.
     */
    public class CloudArrayAdapter extends ArrayAdapter<CloudNodeInfo> {
        private final Context context;
        private final CloudNodeInfo[] cloudList;

        public CloudArrayAdapter(Context context, CloudNodeInfo[] cloudList) {
            super(context, R.layout.list_item_cloud, cloudList);
            this.context = context;
            this.cloudList = cloudList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            // Reuses the recycled cell when the grid supplies one and inflates a new one only
            // otherwise.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.list_item_cloud, parent, false);
            } else {
                rowView = convertView;
            }
            TextView textView = (TextView) rowView.findViewById(R.id.name);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            final CloudNodeInfo cloudNode = cloudList[position];
            textView.setText(cloudNode.cloudName);
            // The icon is loaded with the activity's mContext rather than the adapter's context
            // field; both are the activity here because the adapter is built with this.
            imageView.setImageDrawable(cloudNode.getIcon(mContext));

            return rowView;
        }
    }

    /**
     * Every way out of this dialog, whether the settings button, cancel, the back or home key, or
     * cancelling, dismisses it and finishes the activity, so the activity never stays open without
     * a network.
     */
    private void showNetworkDisconnectedDialog() {
        new AlertDialog.Builder(mContext).setTitle(R.string.cloud_agent_tips)
                .setMessage(R.string.cloud_agent_tips_network_disconnect)
                .setPositiveButton(R.string.btn_text_goto, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens Wi-Fi settings and finishes at once; connectivity is not checked
                        // again on return.
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        mContext.startActivity(intent);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        finish();
                    }
                }).setNegativeButton(R.string.btn_text_cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        finish();
                    }
                }).setOnKeyListener(new OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_HOME:
                            case KeyEvent.KEYCODE_BACK:
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                finish();
                                break;
                        }
                        // Returning false leaves the key event to its default handling as well.
                        return false;
                    }
                }).setOnCancelListener(new OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        finish();
                    }
                }).create().show();
    }

    /**
     * Returns true as soon as any reported network is in the CONNECTED state. A null manager, a
     * null array or no connected entry gives false.
     */
    private boolean isNetworkAvailable() {
        if (mConnectivityManager != null) {
            NetworkInfo[] info = mConnectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
