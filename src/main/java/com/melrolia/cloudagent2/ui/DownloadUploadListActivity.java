package com.melrolia.cloudagent2.ui;

import android.app.Activity;
import android.os.Bundle;

import com.melrolia.cloudagent2.CloudAgent;

/**
 * Opened from the download and upload notifications; shows the matching transfer list.
 */
public class DownloadUploadListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment restarts this activity itself (see DownloadUploadFragment).
        if (savedInstanceState == null) {
            // Any other action, or none, shows the download list.
            DownloadUploadFragment.TYPE type = CloudAgent.ACTION_UPLOAD_LIST.equals(getIntent().getAction())
                    ? DownloadUploadFragment.TYPE.UPLOAD : DownloadUploadFragment.TYPE.DOWNLOAD;
            // replace keeps a single fragment in the content view.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DownloadUploadFragment(type)).commit();
        }
    }
}
