/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.android): the sign-in result callback.
 */
package com.ixsalix.android;

import android.os.Bundle;

public interface VDiskDialogListener {
    void onComplete(Bundle values);
}
