package com.melrolia.cloudagent2.node.baidu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.NetworkUtil;

/**
 * Shown instead of the sign-in when there is no network; Retry goes back to the Baidu entry
 * screen once the network is back.
 */
public class BaiduCanNotLoginPage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baidu_can_not_login);
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The network is checked again on each tap; while it is still down, the page stays
                // and only a toast is shown.
                if (NetworkUtil.isNetworkAvailable(BaiduCanNotLoginPage.this)) {
                    startActivity(new Intent(BaiduCanNotLoginPage.this, BaiduLoginMainActivity.class));
                    // Finishing keeps this page off the back stack, so Back from the entry screen
                    // does not come here again.
                    finish();
                } else {
                    Toast.makeText(BaiduCanNotLoginPage.this, R.string.toast_message_network,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
