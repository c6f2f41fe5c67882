/*
 * Lets the user sign a Google account in to Drive and register it with the cloud agent. The login
 * button opens the account picker. onActivityResult then builds the static Drive client for the
 * chosen name and starts CheckLoginTask. That task checks access with an about request and calls
 * GoogleDriveAccessUtils.addAccount, then finishes the activity or shows a toast. If Drive first
 * needs the user's consent, the task launches the consent screen. When consent is granted, a plain
 * thread calls addAccount directly, and when it is refused, the picker opens again. The progress
 * dialog is shown when login starts and dismissed on each outcome.
 */
package com.melrolia.cloudagent2.node.googledrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

public class GoogleDriveCloudLoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "GoogleDriveCloudLoginActivity";
	/**
	 * Codes returned by CheckLoginTask.doInBackground and checked in onPostExecute. STATUS_AUTH
	 * means the consent screen was launched, and onPostExecute has no branch for it, so only the
	 * dialog is dismissed.
	 */
	private int STATUS_SUCCESS = 0;
	private int STATUS_AUTH = 1;
	private int STATUS_FAIL = 2;
	private int STATUS_EXIST = 3;
	/**
	 * Set once an account is picked, then read by CheckLoginTask and by the thread started after
	 * authorization, so the picker must succeed before either of them runs.
	 */
	private static com.google.api.services.drive.Drive service;
	private GoogleAccountCredential credential;
	private ProgressDialog mProgress;
	private Thread addAccountThread;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_drive_login_activity);
		initUI();
		// onClick uses this credential to build the picker intent, and the chosen account name is
		// later stored on it.
		credential = GoogleAccountCredential.usingOAuth2(this, GoogleDriveCloudConstants.SCOPES);
	}

	/**
	 * Creates the progress dialog that onClick shows, then loads the layout that matches the
	 * current orientation and binds its buttons.
	 */
	private void initUI() {
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.dialog_msg_waiting_login));
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.google_drive_login_activity);
			setView(false);
		}else {
			setContentView(R.layout.land_google_drive_login_activity);
			setView(true);
		}

	}

	private Button btnLogin;
	private Button btnCancel;
	private Button btnRegister;

	@Override
	public void onClick(View v) {
		if (v == btnLogin) {
			try{
				// Shown before the picker opens, and dismissed in onActivityResult when the pick
				// fails or when the login check ends.
				mProgress.show();
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			}catch(Exception e){
				Log.e(TAG, "GMS version not compitable!");
				AlertDialog mAlertDialog = new AlertDialog.Builder(GoogleDriveCloudLoginActivity.this)
												.setTitle(R.string.google_drive_login_activity_gms_message_title)
												.setMessage(R.string.google_drive_login_activity_gms_message_content)
												.setPositiveButton(R.string.okay_action,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																GoogleDriveCloudLoginActivity.this.finish();
															}
														}).create();
				mAlertDialog.show();
			}
		} else if (v == btnCancel) {
			finish();
		} else if (v == btnRegister) {
			// Opens the account sign-up page in another app through ACTION_VIEW, and this activity
			// stays open.
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://accounts.google.com/ServiceLogin?sacu=1"));
			startActivity(i);

		}
	}

	/**
	 * Request codes that onActivityResult uses to tell the picker result from the consent-screen
	 * result.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult(), " + requestCode);
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// A canceled picker, or one that returns no data or extras, takes the else branch and
			// gets the login-failed toast.
			if ((resultCode == RESULT_OK) && (null != data) && (null != data.getExtras())) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				Log.v(TAG, "accountName:" + accountName);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					// Requests made with this client authenticate as the selected account through
					// the credential.
					service = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(),
							new GsonFactory(), credential).setRootUrl(GoogleDriveCloudConstants.ROOT_URL).setApplicationName("CloudAgent2")
							.build();
					
					// The network calls run in the AsyncTask background, and the outcome is
					// handled on the main thread in onPostExecute.
					CheckLoginTask check = new CheckLoginTask();
					check.execute();
				}
			}
			else
			{
				if (mProgress.isShowing()){
					mProgress.dismiss();
				}
				Toast.makeText(GoogleDriveCloudLoginActivity.this, getString(R.string.toast_message_login_fail), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case REQUEST_AUTHORIZATION:
			// If consent is refused or canceled, the user goes back to the picker and can choose
			// another account.
			if (resultCode != Activity.RESULT_OK) {
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			} else {
				if (mProgress != null)
					mProgress.show();
				
				// After consent the about check is skipped and addAccount runs on a plain thread.
				// Its GoogleDriveAccessUtils result codes are checked directly instead of being
				// mapped to the STATUS_ values.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						final int result = new GoogleDriveAccessUtils(GoogleDriveCloudLoginActivity.this, service).addAccount();
						// dialog and toast updates must run on the main thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mProgress.isShowing())
									mProgress.dismiss();
								if (result == GoogleDriveAccessUtils.RESULT_SUCCESS) {
									finish();
								} else if (result == GoogleDriveAccessUtils.RESULT_FAILED) {
									Toast.makeText(GoogleDriveCloudLoginActivity.this, getString(R.string.toast_message_login_fail),
											Toast.LENGTH_SHORT).show();
								} else if (result == GoogleDriveAccessUtils.RESULT_EXIST) {
									Toast.makeText(GoogleDriveCloudLoginActivity.this,
											getString(R.string.toast_message_account_logged), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
				thread.start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Verifies the new client and registers the account off the main thread, turning each outcome
	 * into a STATUS_ code for onPostExecute.
	 */
	class CheckLoginTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			if (mProgress.isShowing())
				mProgress.dismiss();
			if (result == STATUS_SUCCESS) {
				finish();
			} else if (result == STATUS_FAIL) {
				Toast.makeText(GoogleDriveCloudLoginActivity.this, getString(R.string.toast_message_login_fail),
						Toast.LENGTH_SHORT).show();
			} else if (result == STATUS_EXIST) {
				Toast.makeText(GoogleDriveCloudLoginActivity.this,
						getString(R.string.toast_message_account_logged), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Any addAccount result other than RESULT_EXIST or RESULT_SUCCESS falls through to
			// STATUS_FAIL.
			int result = STATUS_FAIL;
			try {

				// The response is discarded. The call only proves the credential can reach Drive,
				// and it throws UserRecoverableAuthIOException when the user still has to grant
				// access.
				service.about().get().execute();
				result = new GoogleDriveAccessUtils(GoogleDriveCloudLoginActivity.this, service).addAccount();
				if(result == GoogleDriveAccessUtils.RESULT_EXIST)
					return STATUS_EXIST;
				else if(result == GoogleDriveAccessUtils.RESULT_SUCCESS)
					return STATUS_SUCCESS;
				
			} catch (UserRecoverableAuthIOException e) {
				// The exception carries the consent-screen intent, and its result comes back to
				// onActivityResult as REQUEST_AUTHORIZATION.
				Intent it = e.getIntent();
				GoogleDriveCloudLoginActivity.this.startActivityForResult(it, REQUEST_AUTHORIZATION);
				return STATUS_AUTH;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return STATUS_FAIL;
		}
	}

	/**
	 * The portrait and landscape layouts use different view ids, so the buttons must be looked up
	 * again after every setContentView. Otherwise onClick would compare against views that are no
	 * longer on screen.
	 */
	private void setView(boolean isLandscape) {

		if (isLandscape){
			btnLogin = (Button) findViewById(R.id.land_button_login);
			btnCancel = (Button) findViewById(R.id.land_button_cancel);
			btnRegister = (Button) findViewById(R.id.land_button_register);
		} else {
			btnLogin = (Button) findViewById(R.id.button_login);
			btnCancel = (Button) findViewById(R.id.button_cancel);
			btnRegister = (Button) findViewById(R.id.button_register);
		}


		btnLogin.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.land_google_drive_login_activity);
			setView(true);
		} else {
			setContentView(R.layout.google_drive_login_activity);
			setView(false);
		}
		super.onConfigurationChanged(newConfig);
	}
}
