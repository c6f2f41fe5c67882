/*
 * Runs the runtime-permission request on behalf of a caller and reports the outcome through the
 * activity result. onCreate clears any notification posted under
 * PermissionUtil.ID_PERMISSION_NOTIFICATION and then calls permissionCheck. That method asks
 * PermissionUtil which permissions are still missing and either shows an explanation dialog before
 * the system prompt or requests the permissions directly. onRequestPermissionsResult turns the
 * answer into RESULT_OK or RESULT_CANCELED. When PermissionUtil reports that every requested
 * permission was set to never ask, it first offers the app's settings page.
 */
package com.melrolia.cloudagent2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.PermissionUtil;

public class PermissionDialogActivity extends Activity {
	private final static String TAG = "PermissionDialogActivity";

	/**
	 * The two request codes take the same path in onRequestPermissionsResult; the code only shows
	 * up in log lines.
	 */
	private static final int REQUEST_PERMISSION = 10;
	private static final int REQUEST_PERMISSION_AGAIN = 11; // pop dialog
															// and ask permission
															// again

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		this.setContentView(R.layout.permission_dialog_activity);
		// The notification is cleared before any dialog or prompt appears, so it goes away
		// whatever the user then answers.
		NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		nm.cancel(PermissionUtil.ID_PERMISSION_NOTIFICATION);

		permissionCheck();
	}

	private void permissionCheck() {
		// When nothing is missing the activity answers RESULT_OK at once and closes.
		String[] needGrantList = PermissionUtil.needPermissionGrant(this);
		if (needGrantList.length > 0) {
			// When PermissionUtil says a rationale is due, the dialog comes first, and only its
			// okay button sends the request, using REQUEST_PERMISSION_AGAIN.
			if (PermissionUtil.shouldShowRequestPermissionRationale(this,
					needGrantList)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.permission_dialog_msg_ask_permission)
						.setCancelable(false)
						.setPositiveButton(
								R.string.okay_action,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										ActivityCompat.requestPermissions(
												PermissionDialogActivity.this,
												needGrantList,
												REQUEST_PERMISSION_AGAIN);
									}
								});
				// If the dialog is cancelled, the activity ends with RESULT_CANCELED and never
				// sends a request.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				AlertDialog alert = builder.show();
				// Together with setCancelable(false), this leaves the okay button as the way out
				// of the dialog.
				alert.setCanceledOnTouchOutside(false);
			}else{
				ActivityCompat.requestPermissions(
						PermissionDialogActivity.this,
						needGrantList,
						REQUEST_PERMISSION);
			}
		} else {
			Log.w(TAG, "Already have permission");
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.e("MILO","onRequestPermissionsResult");
		switch (requestCode) {
		case REQUEST_PERMISSION:
		case REQUEST_PERMISSION_AGAIN: {
			// Android delivers empty result arrays when a request is interrupted, so that case
			// counts as a refusal rather than being scanned.
			if (permissions == null || permissions.length == 0
					|| grantResults == null || grantResults.length == 0) {
				Log.e(TAG, "onRequestPermissionsResult(" + requestCode
						+ "): error size: "
						+ ((permissions == null) ? "null" : permissions.length));
				// error
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			// The loop does not stop at the first denial, so each denied permission gets its own
			// log line; for grants {GRANTED, DENIED}, grantAll ends false and only permissions[1]
			// is logged.
			boolean grantAll = true;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Log.w(TAG,
							"onRequestPermissionsResult("
									+ requestCode
									+ "): User not grant permission"
									+ permissions[i]);
					grantAll = false; // not grant all permission
				}
			}

			if (grantAll) {
				Log.d(TAG, "onRequestPermissionsResult(" + requestCode
						+ "): all permission granted");
				setResult(RESULT_OK);
				finish();
			} else {
				Log.i(TAG, "onRequestPermissionsResult(" + requestCode
						+ "): not grant all permission");
				// The full requested list, granted entries included, goes to PermissionUtil; only
				// when it answers true does the user get a choice between the settings page and
				// cancel.
				if (PermissionUtil
						.isAllPermissionNeverAskChecked(this, permissions)) {
					new AlertDialog.Builder(PermissionDialogActivity.this)
							.setMessage(R.string.permission_dialog_msg_user_never_ask)
							.setPositiveButton(R.string.okay_action,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The intent opens this app's details page through a
											// "package" URI built from getPackageName(); the
											// result is still RESULT_CANCELED because nothing has
											// been granted yet.
											Intent intent = new Intent();
											intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.fromParts("package",
													getPackageName(), null);
											intent.setData(uri);
											startActivity(intent);
											setResult(RESULT_CANCELED);
											finish();
										}

									})
							.setNegativeButton(R.string.cancel_action,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											setResult(RESULT_CANCELED);
											finish();
										}

									}).setCancelable(false).show()
							.setCanceledOnTouchOutside(false);
				} else {
					// user not grant permission
					setResult(RESULT_CANCELED);
					finish();
				}
			}

		}
			break;
		default:
			break;
		}
	}
}
