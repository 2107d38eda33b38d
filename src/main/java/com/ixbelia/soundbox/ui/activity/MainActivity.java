/*
 * Hosts the song box list as the root fragment, shows a tip overlay on the first launch only, and
 * listens for a device broadcast that can send the user back to the login screen. onCreate records
 * the first-launch flag, styles the window, pushes SongBoxListFragment into the container named by
 * getFragmentContainerId and registers the receiver. onDestroy dismisses the logout dialog and
 * unregisters the receiver. Results for REQUEST_CODE are passed on to the list fragment, and each
 * onStart starts a new user favour search.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.SongBoxListFragment;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import io.vov.vitamio.Vitamio;

import java.util.ArrayList;

public class MainActivity extends HTBaseActivity {
	private static final String TAG = "MainActivity";

	private static final String TAG_CONTENT_FRAGMENT = "tag_content_fragment";

	public static boolean isCanLogout = false;

	/**
	 * Time of the last exit() hint in milliseconds; starting at 0 makes the first call always show
	 * the hint.
	 */
	private long clickTime = 0;

	public static final int REQUEST_CODE = 6007;

	private RelativeLayout rlFirstTip;
	private SharedPreferences preferences;
	public static final String SHARE_APPKEY = "YOUR_SHARESDK_APPKEY";

	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isCanLogout = false;
		setContentView(R.layout.activity_main);

		rlFirstTip = (RelativeLayout) findViewById(R.id.rl_first_tip);
		preferences = getSharedPreferences("first", MODE_PRIVATE);
		// A missing key reads as true, so the tip shows once; the flag is then stored as false
		// with commit(), which writes before returning.
		boolean isFirst = preferences.getBoolean("first", true);
		if (isFirst) {
			rlFirstTip.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("first", false);
			editor.commit();
		}
		exitFullScreen();
		// FLAG_TRANSLUCENT_STATUS exists from API 19 on, so older devices keep the default status
		// bar.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		initFragment();
		ShareSDK.initSDK(this, SHARE_APPKEY);
		// Tapping the overlay hides it; onBackPressed also hides it before doing anything else.
		rlFirstTip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rlFirstTip.setVisibility(View.GONE);
			}
		});
		
		IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.ixbelia.fplaydevice.broadcast");
 
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.ixbelia.fplaydevice.broadcast")) {
                	String msg = intent.getStringExtra("msg");
                	int cmd = intent.getIntExtra("cmd", -1);
                	LogUtils.i(MainActivity.class, "mLastSocketError   cmd == " + cmd);
                	// these device commands mean the session is gone: ask the user to log in again
                	if (cmd == 34952 || cmd == 4097) {
						showDialog();
						try {
							// Dropping the receiver after the first matching command keeps later
							// broadcasts from reopening the dialog. The empty catch absorbs the
							// exception Android throws when the receiver is already unregistered.
							MainActivity.this.unregisterReceiver(MainActivity.this.receiver);
						} catch (Exception e) {

						}
					}
                }
            }
        };
        registerReceiver(receiver, iFilter);
	}

	public void stopRequestPosition() {

	}

	@Override
	protected String getCloseWarning() {
		return null;
	}

	@Override
	protected int getFragmentContainerId() {
		return R.id.frame;
	}

	private void initFragment() {
		pushFragmentToBackStack(SongBoxListFragment.class, null);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<String> imageList = new ArrayList<String>();

		// Only results whose resultCode is not 1 are handled, and only requestCode 6007 is
		// forwarded, to the SongBoxListFragment looked up by class. Other request codes are
		// ignored.
		if (resultCode != 1) {
			switch (requestCode) {
			case REQUEST_CODE:
				SongBoxListFragment fragment = (SongBoxListFragment) getFragment(SongBoxListFragment.class);
				fragment.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new request is made on every start, so coming back from another activity repeats the
		// search.
		IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(this);
		get.startSearch();
	}
	
	private Dialog mDialog;
	/**
	 * The dialog is built once and reused. It cannot be dismissed by touching outside, and its
	 * confirm button opens LoginActivity and finishes this activity.
	 */
	private void showDialog() {
		if (mDialog == null) {
			mDialog = new Dialog(this, R.style.draw_dialog);
			mDialog.setContentView(R.layout.dialog_logout);
			TextView tvConfrim = (TextView) mDialog.findViewById(R.id.tv_confirm);
			tvConfrim.setOnClickListener(listener);
			mDialog.setCanceledOnTouchOutside(false);
		}
		mDialog.show();
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MainActivity.this.startActivity(new Intent(MainActivity.this, LoginActivity.class));
			finish();
		}
	};	
	
	/**
	 * Safe to call more than once: if onReceive has already unregistered the receiver, the
	 * exception raised here is swallowed.
	 */
	public void unregisterReceiver() {
		try {
			MainActivity.this.unregisterReceiver(MainActivity.this.receiver);
		} catch (Exception e) {

		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a showing dialog before the activity goes away keeps its window from leaking.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
		unregisterReceiver();
	}

	public void exit() {
		// Double-press exit with a 2000 ms window. For example, a press at 10000 ms shows
		// R.string.leave and stores 10000; a press at 11500 ms differs by 1500 and opens the home
		// screen. Going home leaves this activity alive rather than finishing it.
		if ((System.currentTimeMillis() - clickTime) > 2000) {
			ToastSNS.show(this, R.string.leave);
			clickTime = System.currentTimeMillis();
		} else {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
		}
	}

	@Override
	public void onBackPressed() {
		// While the tip is showing, back only hides it.
		if (rlFirstTip.getVisibility() == View.VISIBLE) {
			rlFirstTip.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Queries the Vitamio init state off the main thread and logs it.
	 */
	private void initVovLibs() {
		new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Boolean doInBackground(Object... params) {
				boolean isInitialized = Vitamio.isInitialized(MainActivity.this);

				LogUtils.d(MainActivity.class, "vitamio init state: " + isInitialized);

				return isInitialized;
			}

			@Override
			protected void onPostExecute(Boolean result) {

			}

		}.execute();
	}
}
