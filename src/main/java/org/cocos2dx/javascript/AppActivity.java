/*
 * Cocos2d-x main activity that stores itself in a static field, starts the pay helper and Umeng
 * analytics in onCreate, and forwards each lifecycle step to PayCenter. The static helpers reach
 * the GL thread and show dialogs through that stored activity, so they work only after onCreate.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.os.Bundle;

import com.umeng.commonsdk.UMConfigure;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.telrozo.pay.PayCenter;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Set in onCreate and never cleared, so the static helpers use whichever instance was created
	 * last.
	 */
	public static AppActivity app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		PayCenter.getInstance().initSDK(this);
		PayCenter.getInstance().onActivityCreate();
		// Umeng reads its app key and channel from the manifest's UMENG_APPKEY and UMENG_CHANNEL.
		UMConfigure.preInit(this, null, null);
		UMConfigure.submitPolicyGrantResult(this, true);
		UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PayCenter.getInstance().onActivityResume();
	}

	@Override
	protected void onPause() {
		// The pay helper pauses before the engine does, the reverse of onResume, so it stops while
		// the activity is still fully active.
		PayCenter.getInstance().onActivityPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		PayCenter.getInstance().onActivityStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		PayCenter.getInstance().onActivityDestroy();
		super.onDestroy();
	}

	public static void runOnGLThreadJs(Runnable runnable) {
		// Posts the runnable to the Cocos2d-x GL thread; this throws NullPointerException if no
		// activity has been created.
		app.runOnGLThread(runnable);
	}

	public static void showAlertDialog(final String title, final String msg) {
		// Dialogs have to be built on the UI thread, so this can safely be called from the GL
		// thread.
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(app).setTitle(title).setMessage(msg)
						.setPositiveButton("确定", null).show();
			}
		});
	}
}
