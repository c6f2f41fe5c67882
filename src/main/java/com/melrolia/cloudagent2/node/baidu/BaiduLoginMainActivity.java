/*
 * Shows the cloud sign-in entry screen in one of two forms and reports the user's choice to the
 * caller through result codes. onCreate reads the device-provisioned flag and the intent extras to
 * pick either the regular layout from initUI or the portrait-only setup wizard layout from
 * initSetupWizardUI. mProvisioned stays set for the later lifecycle callbacks. Both layouts send
 * clicks to the shared mListener, which either finishes with a result code or starts BaiduLogin, a
 * Wi-Fi setup screen or a browser. onActivityResult turns the child screens' answers into this
 * activity's own result.
 */
package com.melrolia.cloudagent2.node.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.NetworkUtil;

public class BaiduLoginMainActivity extends Activity {
    private String TAG = "BaiduLoginMainActivity";

    private Button btn_login_baidu_cloud;
    private Button btn_not_now;
    private Button btn_register_baidu;
    private Button btn_setup_wizard_login_baidu;
    private Button btn_next;
    private Button btn_back;
    
    private Context mContext;
    
    /**
     * Copy of the global DEVICE_PROVISIONED setting, read once in onCreate. onConfigurationChanged
     * rebuilds the layout only when it is non-zero, and onResume reapplies hideNavigatorMask only
     * when it is zero.
     */
    private int mProvisioned;
    // immersive sticky, hidden navigation bar, status bar expansion disabled
    private int hideNavigatorMask = 70146;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
		mProvisioned = Settings.Global.getInt(this.getContentResolver(),
				Settings.Global.DEVICE_PROVISIONED, 0);
        
        // When any extras are present, the extra alone decides the layout and the provisioned flag
        // is ignored. Only the value 100 selects the wizard; a missing key reads as 0 and so falls
        // to the regular UI.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	int setupWizard = bundle.getInt("intent_extra_key_setup_wizard", 0);
        	if(setupWizard == 100) {
        		Log.v(TAG, "Launch from setup wizard");
        		initSetupWizardUI(getResources().getConfiguration());
        	} else {
        		initUI(getResources().getConfiguration());
        	}
        } else {
			// With no extras at all, an unprovisioned device (flag 0) is taken to be in setup and
			// gets the wizard layout.
			if (mProvisioned == 0) {
			    Log.v(TAG, "Launch from setup wizard due to provisioned is 0");
	        	initSetupWizardUI(getResources().getConfiguration());
			} else {
	        	Log.v(TAG, "bundle is null");
	        	initUI(getResources().getConfiguration());
			}
        }
  
    }
    
    /**
     * Inflates the landscape or portrait layout to match the given configuration. Each layout has
     * its own button ids, so the fields are re-bound after every setContentView, and mListener's
     * switch lists both sets of ids.
     */
    private void initUI(Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.land_baidu_login_main_activity);
            btn_login_baidu_cloud  = (Button) findViewById(R.id.btn_land_login_baidu_cloud);
            btn_not_now = (Button) findViewById(R.id.btn_land_not_now);
            btn_register_baidu  = (Button) findViewById(R.id.btn_land_register_baidu);
        } else {
            setContentView(R.layout.baidu_login_main_activity);    
            btn_login_baidu_cloud  = (Button) findViewById(R.id.btn_login_baidu_cloud);
            btn_not_now = (Button) findViewById(R.id.btn_not_now);
            btn_register_baidu  = (Button) findViewById(R.id.btn_register_baidu);
        }

        btn_login_baidu_cloud.setOnClickListener(mListener);
        btn_not_now.setOnClickListener(mListener);
        btn_register_baidu.setOnClickListener(mListener);
    }
    
    private void initSetupWizardUI(Configuration configuration) {
		// requestWindowFeature must run before any setContentView or the platform throws, which
		// holds here because onCreate calls this method before setting any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindowManager().getDefaultDisplay();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// setFlags writes only the bits in the mask, so FLAG_LAYOUT_IN_SCREEN is set and
		// FLAG_LAYOUT_INSET_DECOR is cleared.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
    	setContentView(R.layout.baidu_setup_wizard);
        btn_setup_wizard_login_baidu  = (Button) findViewById(R.id.btn_setup_wizard_login_baidu);
    	Typeface typeface = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Regular.ttf");
    	btn_next = (Button)findViewById(R.id.btn_next);
    	btn_next.setTypeface(typeface);
    	btn_back = (Button)findViewById(R.id.btn_back);
    	btn_back.setTypeface(typeface);
    	
        btn_setup_wizard_login_baidu.setOnClickListener(mListener);
        btn_next.setOnClickListener(mListener);
        btn_back.setOnClickListener(mListener);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		final View localView = getWindow().getDecorView();
		// When the new visibility has the hide-navigation bit, the listener writes
		// hideNavigatorMask back to the decor view to restore the whole mask. A visibility without
		// that bit is only logged.
		localView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
					Log.i(TAG, "onSystemUiVisibilityChange != 0");
					localView.setSystemUiVisibility(hideNavigatorMask);
				} else {
					Log.i(TAG, "onSystemUiVisibilityChange == 0");
				}
			}
		});
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding re-inflates the layout for the new orientation and re-binds the buttons. When
        // mProvisioned is 0 nothing is redone, whichever layout is showing.
        if (mProvisioned != 0) {
            initUI(newConfig);
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Sets the mask on every resume so the hidden bars are restored each time the activity
		// returns to the foreground; the gate is the zero flag, the opposite of
		// onConfigurationChanged.
		if (mProvisioned == 0) {
    		View decor = getWindow().getDecorView();
    		decor.setSystemUiVisibility(hideNavigatorMask);	
		}	
	}

    /**
     * Dispatches by view id, with the portrait and landscape ids of the same button sharing one
     * case. The result codes set here (102 for Back, 103 for Not now, Register and Next) go to
     * whoever started this activity for a result.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        public void onClick(View v) {
        	switch (v.getId()) {
	            case R.id.btn_login_baidu_cloud:
	            case R.id.btn_land_login_baidu_cloud:
	            	// With a connection, BaiduLogin starts under request code 0 and its answer
	            	// comes back in onActivityResult. Without one, the can't-login page replaces
	            	// this screen and no result is set.
	            	if(NetworkUtil.isNetworkAvailable(mContext)) {
	            		Intent intent = new Intent();
	            		intent.setClass(mContext, BaiduLogin.class);
	            		startActivityForResult(intent, 0);
	            	} else {
						Intent intent = new Intent();
						intent.setClass(mContext, BaiduCanNotLoginPage.class);
						startActivity(intent);
						BaiduLoginMainActivity.this.finish();
	            	}
		            break;
	            case R.id.btn_not_now:
		        case R.id.btn_land_not_now:
		        	setResult(103);
		        	BaiduLoginMainActivity.this.finish();
		        	break;
	            case R.id.btn_register_baidu:
		        case R.id.btn_land_register_baidu:
	            	// Opens the registration page in whichever app handles ACTION_VIEW for the
	            	// URI, then finishes with 103 at once without waiting for that app.
	            	Intent intent = new Intent();
	            	intent.setAction(Intent.ACTION_VIEW); 
	            	Uri uri = Uri.parse("https://passport.baidu.com/v2/?reg&u=http%3A%2F%2Fyun.baidu.com&regType=1"); 
	            	intent.setData(uri); 
	            	startActivity(intent); 
	            	setResult(103);
	            	BaiduLoginMainActivity.this.finish();
		            break;
	            case R.id.btn_setup_wizard_login_baidu:
	            	// In the wizard, a missing connection opens the Wi-Fi setup screen under
	            	// REQUEST_CODE_PICKER instead of the can't-login page. onActivityResult then
	            	// opens BaiduLogin if that screen returns RESULT_OK.
	            	if(NetworkUtil.isNetworkAvailable(mContext)) {
	            		Intent start = new Intent();
	            		start.setClass(mContext, BaiduLogin.class);
	            		startActivityForResult(start, 0);
	            	} else {
						final Intent enableNetwork = new Intent(
								"com.android.net.wifi.SETUP_WIFI_NETWORK");
						enableNetwork.putExtra("theme", "holo_light");
						enableNetwork.putExtra("allowSkip", true);
						startActivityForResult(enableNetwork,
								REQUEST_CODE_PICKER);
	            	}
	            	break;
	            case R.id.btn_back:
	            	setResult(102);
	            	BaiduLoginMainActivity.this.finish();
	            	break;
	            case R.id.btn_next:
	            	setResult(103);
	            	BaiduLoginMainActivity.this.finish();
	            	break;
	            default:
	            	break;
        	}
        }
    };
    
    /**
     * Request code for the Wi-Fi setup screen. It must differ from 0 and 1, which onActivityResult
     * treats as login results.
     */
    private static final int REQUEST_CODE_PICKER = 200;
    @Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
    	// Request codes 0 and 1 carry the BaiduLogin outcome. Child result 0 becomes 101 and
    	// finishes; 1 sets 104 and shows the failure toast but keeps the screen open for another
    	// try; 102 only shows the toast. Any other child result is ignored and the screen stays.
    	switch(requestCode) {
    	case 0:
    	case 1:
    		if(resultCode == 0) {
    			setResult(101);
    			finish();
    		} else if(resultCode == 1) {
    			setResult(104);
    			Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.toast_message_login_fail), Toast.LENGTH_SHORT);
    			toast.show();
    		} else if(resultCode == 102) {
    			Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.toast_message_login_fail), Toast.LENGTH_SHORT);
    			toast.show();
    			Log.v(TAG, "result code 102");
    		}
    		break;
    	// After the Wi-Fi screen, RESULT_OK retries by starting BaiduLogin under request code 0,
    	// so its answer returns through the case above. A cancel leaves the wizard screen showing.
    	case REQUEST_CODE_PICKER:
    		if(resultCode == RESULT_CANCELED) {
    			Log.d(TAG, "RESULT_CANCELED");
    		} else if(resultCode == RESULT_OK) {
    	    	Intent intent = new Intent();
        		intent.setClass(mContext, BaiduLogin.class);
            	startActivityForResult(intent, 0);
    		}
    		break;
    	default:
    		break;
    	}
	}
    
	protected void onDestroy() {
		super.onDestroy();
	} 

}
