/*
 * Signs a user in to Box through the library's OAuth screen and stores the result as a cloud
 * account. A Login click starts OAuthActivity unless the static client already holds an
 * authenticated session. onActivityResult builds and authenticates a BoxAndroidClient from the
 * returned OAuth data and passes that data to UserLoginTask. The task fetches the current user off
 * the main thread and adds or updates the account through CloudServiceProxy. onPostExecute then
 * finishes on success, or clears the client and shows a toast on failure.
 */
package com.melrolia.cloudagent2.node.box;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxUser;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;

public class BoxCloudLoginActivity extends Activity {
	private Button btnLogin;
    private Button btnCancel;
    private Button btnRegister;
    
	private static final int AUTHENTICATE_REQUEST = 0; 
	private final String TAG="BoxCloudLoginActivity";
	/**
	 * Static, so it outlives any single instance. authenticated() reads it and UserLoginTask uses
	 * it from a background thread; it is set to null in onDestroy and after a failed login.
	 */
	public static BoxAndroidClient client = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		client = null;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds on rotation to swap between the landscape and portrait layouts, re-binding the
        // buttons because each layout has its own ids.
        initUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case AUTHENTICATE_REQUEST:
        	//cancel authorization result
            if(resultCode == RESULT_CANCELED){
            	finish();
            }else{
            	//success get accesstoken and refresh token
                BoxAndroidOAuthData oauth = data.getParcelableExtra("boxAndroidClient_oauth");
                // The client is stored in the static field before the task starts because the task
                // reads the field, not a parameter.
                client = new BoxAndroidClient(BoxCloudConstants.CLIENT_ID, BoxCloudConstants.CLIENT_SECRET, null, null, null);
                client.authenticate(oauth);
                //login box user account
                UserLoginTask loginTask=new UserLoginTask();
				// The OAuth data is passed as the task parameter so the tokens and expiry can be
				// saved with the account.
				loginTask.execute(oauth);
            }
            break;
        }
    }

    private void initUI(){
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.land_box_login_activity);
            btnLogin = (Button) findViewById(R.id.land_btn_login);
            btnCancel = (Button) findViewById(R.id.land_btn_cancel);
            btnRegister = (Button) findViewById(R.id.land_btn_register);
		} else {
		    setContentView(R.layout.box_login_activity);   
		    btnLogin = (Button) findViewById(R.id.btn_login);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnRegister = (Button) findViewById(R.id.btn_register);
		}
    	btnLogin.setOnClickListener(mListener);
        btnCancel.setOnClickListener(mListener);
        btnRegister.setOnClickListener(mListener);
    }
    
    /**
     * when click "Login" button ,start the authorization page
     */
    private void startAuth(){
    	Intent intent =OAuthActivity.createOAuthActivityIntent(getApplicationContext(), BoxCloudConstants.CLIENT_ID, BoxCloudConstants.CLIENT_SECRET, false);
        startActivityForResult(intent, AUTHENTICATE_REQUEST);
    }
    
    /**
     * check whether authorization success
     */
    private boolean authenticated(){
    	return (client != null && client.isAuthenticated());
    }

	private final View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_login:
			case R.id.land_btn_login:
				// A Login click while the client is already authenticated does nothing, so no
				// second OAuth screen opens while a session exists.
				if (!authenticated()) {   
					startAuth();   
				}
				break;
			case R.id.btn_cancel:
			case R.id.land_btn_cancel:
				finish();
				break;
			case R.id.btn_register:
			case R.id.land_btn_register:
				// Register opens the sign-up page in a browser but, unlike Cancel, leaves this
				// screen open.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(BoxCloudConstants.REGISTER_PAGE);
				intent.setData(uri);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
    
    class UserLoginTask extends AsyncTask<Object, Object, Boolean> {
    	@Override
		protected Boolean doInBackground(Object... params) {
			// params[0] must be the BoxAndroidOAuthData passed by onActivityResult; any other type
			// fails the cast.
			BoxAndroidOAuthData oauth = (BoxAndroidOAuthData) params[0];
			try {
				if (client != null) {
					BoxUser boxUser = client.getUsersManager().getCurrentUser(new BoxDefaultRequestObject());
			        CloudServiceProxy proxy=new CloudServiceProxy(BoxCloudLoginActivity.this.getApplicationContext());
                    // The accounts already stored for this cloud type are read so the new login
                    // can be matched against them by login name.
                    CloudAccountInfo[] accountinfo=proxy.getCloudAccountInfosByType(BoxCloudConstants.BOX_CLOUD_TYPE);
					if (boxUser!=null) {
						CloudAccountInfo account = new CloudAccountInfo();

						account.accountName = boxUser.getLogin();
						account.displayName = boxUser.getName();
						account.userName = boxUser.getName();
						account.password = "";
						account.cloudType = BoxCloudConstants.BOX_CLOUD_TYPE;
						account.accessToken = oauth.getAccessToken();
		                account.refreshToken = oauth.getRefreshToken();
		                // data1 holds the absolute expiry in epoch milliseconds, with the expiry
		                // in seconds multiplied by 1000. For example, current time 1000000 and
		                // expiresIn 3600 give "4600000".
		                account.data1=Long.toString( System.currentTimeMillis() + oauth.getExpiresIn() * 1000);
		                if(BoxCloudConstants.DBG){
							Log.d(TAG, "accountName:"+boxUser.getLogin()+"\ndisplayName:"+boxUser.getName()
									+"\nExpires:" +oauth.getExpiresIn());
		                }
						// An existing account whose accountName equals the Box login is updated in
						// place by its id instead of being added again; a null accountName never
						// matches.
						for (CloudAccountInfo result : accountinfo) {
							if (result.accountName!=null&&result.accountName.equals(account.accountName)) {
								Log.d(TAG, "Had logged in!");
								new CloudServiceProxy(BoxCloudLoginActivity.this.getApplicationContext()).updateAccount( result.id, account);
								return true;
							}
						}
						// No stored account matched, so a new one is added.
						new CloudServiceProxy(BoxCloudLoginActivity.this.getApplicationContext()).addAccount(account);
						return true;
					}
				}

			} catch (BoxRestException e) {
				e.printStackTrace();
			} catch (BoxServerException e) {
				e.printStackTrace();
			} catch (AuthFatalFailureException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The caught failures and a null user return false, so the activity stays for another
			// login.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success closes the screen. On failure the client is cleared, so authenticated()
			// returns false and the next Login click starts a fresh OAuth flow.
			if (result) {
				BoxCloudLoginActivity.this.finish();
			} else {
				client = null;
				Toast.makeText(getApplicationContext(), R.string.toast_message_login_fail, Toast.LENGTH_SHORT).show();
			}
		}

	}
}
