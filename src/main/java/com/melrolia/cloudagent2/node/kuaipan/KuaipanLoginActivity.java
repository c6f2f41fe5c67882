/*
 * Shows the login screen with login, cancel and register buttons, laid out for the current
 * orientation. Login runs RequestTokenTask, which fetches an OAuth request token behind a modal
 * progress dialog and, when both token and secret are present, starts KuaipanLogin for a result
 * under request code 0. onActivityResult then closes this screen on success or failure. Register
 * opens REGISTER_PAGE in whichever activity handles ACTION_VIEW.
 */
package com.melrolia.cloudagent2.node.kuaipan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.node.kuaipan.util.Oauth;

/**
 * 此类的作用：加载KuaipanLogin
 */
public class KuaipanLoginActivity extends Activity {

    private final String TAG = "KuaipanLoginActivity";
    
    private Button btnLogin;
    private Button btnCancel;
    private Button btnRegister;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kuaipan_login_activity);
        // initUI sets the content view again, picking the portrait or landscape layout and
        // rebinding the buttons.
        initUI();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult: requestCode = " + requestCode
            + ", resultCode = " + resultCode);
        switch (requestCode) {
        // Request code 0 is the KuaipanLogin launch; RESULT_OK is success and 1 is failure.
        case 0 : 
            if (RESULT_OK == resultCode) {
                finish();
            }
            else if (1 == resultCode) {
                this.finish();
                // The toast uses the application context, so it still shows after finish has been
                // called on this activity.
                Toast.makeText(getApplicationContext(), getText(R.string.toast_message_login_fail),
                        Toast.LENGTH_SHORT).show();
            }
            else if(102 == resultCode){
                Toast.makeText(getApplicationContext(), getText(R.string.toast_message_login_fail),
                        Toast.LENGTH_SHORT).show();
                Log.v(TAG, "result code 102");
            }
            break;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for changes the manifest declares as handled; rebuilding the
        // layout rebinds the buttons to the orientation's view ids.
        initUI();
    }
    
    private void initUI() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.land_kuaipan_login_activity);
            btnLogin = (Button) findViewById(R.id.land_btn_login);
            btnCancel = (Button) findViewById(R.id.land_btn_cancel);
            btnRegister = (Button) findViewById(R.id.land_btn_register);
        }
        else {
            setContentView(R.layout.kuaipan_login_activity);
            btnLogin = (Button) findViewById(R.id.btn_login);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnRegister = (Button) findViewById(R.id.btn_register);
        }

        // All three buttons share one listener, which tells them apart by view id.
        btnLogin.setOnClickListener(mListener);
        btnCancel.setOnClickListener(mListener);
        btnRegister.setOnClickListener(mListener);
    }
    
    /**
     * Field initializers run before onCreate, so the listener already exists when initUI attaches
     * it.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            switch(v.getId()) {
            // Each action lists both the portrait and landscape ids, so the listener works with
            // either layout.
            case R.id.btn_login:
            case R.id.land_btn_login:
                new RequestTokenTask().execute();
                break;
            case R.id.btn_cancel:
            case R.id.land_btn_cancel:
                KuaipanLoginActivity.this.finish();
                break;
            case R.id.btn_register:
            case R.id.land_btn_register:
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(KuaipanCloudConstants.REGISTER_PAGE));
                    startActivity(intent); 
                }
                break;
            }
        }
    };
    
    class RequestTokenTask extends AsyncTask<Object, Object, Void> {
        
        /**
         * Created in onPreExecute and closed in onPostExecute, both on the UI thread.
         */
        ProgressDialog progressDialog; 
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(KuaipanLoginActivity.this);
            progressDialog.setTitle(R.string.kuaipan_login_activity_title);
            progressDialog.setMessage(getString(R.string.kuaipan_login_activity_msg)+"...");
            // Not cancelable, so the user waits until the request-token call returns.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            Oauth oauth = new Oauth();
            // The whole Bundle is forwarded as extras, so its TOKEN and TOKEN_SECRET keys are
            // exactly what KuaipanLogin reads.
            Bundle bundle = oauth.getRequestToken();
            
            String token = bundle.getString(KuaipanCloudConstants.TOKEN);
            String tokenSecret = bundle.getString(KuaipanCloudConstants.TOKEN_SECRET);
            Log.d(TAG,"RequestTokenTask::"+"token:"+token);

            // If either value is missing, nothing is launched; the dialog closes and the user
            // stays on this screen.
            if (null != token && null != tokenSecret) {
                Intent intentKpLogin = new Intent();
                intentKpLogin.setClass(KuaipanLoginActivity.this, KuaipanLogin.class);
                intentKpLogin.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentKpLogin.putExtras(bundle);
                // Request code 0 is the one onActivityResult handles.
                KuaipanLoginActivity.this.startActivityForResult(intentKpLogin, 0);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // cancel and dismiss both close the dialog.
            progressDialog.cancel();
            progressDialog.dismiss();
        }
        
    }
    
}
