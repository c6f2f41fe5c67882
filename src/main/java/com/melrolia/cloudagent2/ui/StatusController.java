/*
 * Turns a numeric status into a localized error message; a status not listed in the switch, such
 * as 404, yields null, so callers must handle a null message.
 */
package com.melrolia.cloudagent2.ui;

import android.content.Context;

import com.melrolia.cloudagent2.R;

public class StatusController {
	public static String getErrorMessage(Context context, int status) {
		String message = null;
		switch (status) {
		case 507:
			message = context.getString(R.string.error_msg_file_too_large);
			break;
		// Codes 200 and 201 map to the network-error text here, not to a success message.
		case 200:
		case 201:
			message = context.getString(R.string.error_msg_network_error);
			break;
		case 500:
		case 501:
			message = context.getString(R.string.error_msg_login_fail);
			break;
		case 502: // operation cancelled
			message = context.getString(R.string.error_msg_cancel);
			break;
		case 102:
			message = context.getString(R.string.error_msg_file_not_on_server);
			break;
		case 504:
			message = context
					.getString(R.string.error_msg_file_already_on_server);
			break;
		case 100:
			message = context.getString(R.string.error_msg_file_not_found);
			break;
		default:
			break;
		}
		return message;
	}
}
