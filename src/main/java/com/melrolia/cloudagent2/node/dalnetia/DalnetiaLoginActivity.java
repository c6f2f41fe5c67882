/*
 * Lets the user sign in to the Dalnetia account from a screen whose layout follows the device
 * orientation. The login button starts a LoginRunnable on a new thread. If DalnetiaAccountManager
 * reports no stored login, the runnable asks TokenUtils for token info and closes the activity.
 * Otherwise it shows a progress dialog, runs loginAccount off the UI thread and closes the
 * activity once that call returns. Dialog and toast calls made from the worker thread are posted
 * back with runOnUiThread.
 */
package com.melrolia.cloudagent2.node.dalnetia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melrolia.cloudagent2.R;

import dalnetia.navigator.exposure.sdk.TokenUtils;

public class DalnetiaLoginActivity extends Activity implements View.OnClickListener {

	private static final int REQUEST_CODE_LOGIN = 1000;
	private final static String TAG = "DalnetiaCloudLoginActivity";
	private Button btnLogin;
	private Button btnCancel;
	private Button btnRegister;
	private final boolean DEBUG = false;
	private Context mContext;
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The dialog is built once here and is only shown or dismissed later by LoginRunnable.
		// Touches outside it do not cancel it while loginAccount is running.
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.dialog_msg_waiting_login));
		mProgress.setCanceledOnTouchOutside(false);

		initUI();
	}

	private void initUI() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.land_dalnetia_login_activity);
			setView(true);
		} else {
			setContentView(R.layout.dalnetia_login_activity);
			setView(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference, so btnLogin, btnCancel and btnRegister must hold the
		// views of the current layout; setView keeps them in step.
		if (v == btnLogin) {
			// Runs the account manager and TokenUtils calls on a separate thread rather than on
			// the UI thread.
			new Thread(new LoginRunnable()).start();
		} else if (v == btnCancel) {
			this.finish();
		} else if (v == btnRegister) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://dalnetia.com/"));
			startActivity(intent);
		}
	}

	private void setView(boolean land) {
		// Landscape and portrait layouts use different view ids, so the flag picks which set of
		// ids to look up; all three buttons get this activity as their listener.
		if (land) {
			btnLogin = (Button) findViewById(R.id.land_button_login);
			btnCancel = (Button) this.findViewById(R.id.land_button_cancel);
			btnRegister = (Button) findViewById(R.id.land_button_register);
		} else {
			btnLogin = (Button) findViewById(R.id.button_login);
			btnCancel = (Button) this.findViewById(R.id.button_cancel);
			btnRegister = (Button) findViewById(R.id.button_register);
		}
		btnLogin.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Replacing the content view discards the old buttons, so setView must run again after
		// each setContentView or clicks on the new views would not reach onClick.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.land_dalnetia_login_activity);
			setView(true);
		} else {
			setContentView(R.layout.dalnetia_login_activity);
			setView(false);
		}

		super.onConfigurationChanged(newConfig);
	}

	enum LoginStatus {
		ALREADY_LOGIN, NEW_LOGIN, NOT_LOGIN
	}

	private void showLoginActivity() {
		TokenUtils tokenUtils = TokenUtils.getInstance(mContext);
		try {
			tokenUtils.getTokenInfo(
					"YOUR_CLIENT_ID",
					"YOUR_CLIENT_SECRET",
					null);

			Log.d(TAG, "showLoginActivity()");
		} catch (Exception e) {
			Log.w(TAG, e);
			// This method runs on the LoginRunnable thread, so the failure toast is posted to the
			// UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, getString(R.string.toast_message_login_fail), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	class LoginRunnable implements Runnable {
		@Override
		public void run() {
			Log.e(TAG, "LoginRunnable start");
			if (!DalnetiaAccountManager.getInstance().hasLogin(mContext)) {
				showLoginActivity();
				// Finishes right after the token request returns, without waiting for any login
				// result.
				DalnetiaLoginActivity.this.finish();
			} else {

				DalnetiaLoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null) {
							mProgress.show();
						}
					}
				});

				// Blocks this worker thread until the login attempt returns; the result is held
				// final so the UI runnable below can read it.
				final boolean success = DalnetiaAccountManager.getInstance()
						.loginAccount(mContext);
				DalnetiaLoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The isShowing check skips a dialog that is not showing, and any
							// exception from dismiss is only printed, so the finish below still
							// runs.
							if (mProgress != null && mProgress.isShowing()) {
								mProgress.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Both outcomes close the activity; only a failed login shows a toast
						// first.
						if (!success) {
							Toast.makeText(
									mContext,
									getString(R.string.toast_message_login_fail),
									Toast.LENGTH_SHORT).show();
							DalnetiaLoginActivity.this.finish();
						} else {
							DalnetiaLoginActivity.this.finish();
						}
					}
				});

			}
			Log.e(TAG, "LoginRunnable Finish");
		}
	}
}
