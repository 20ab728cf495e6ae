/*
 * MM purchase channel kept as one shared instance. getInstance stores the activity in a static
 * field. The first call builds the channel: it reads paycodes, app id and key from AppConfig and
 * registers them and the listener with Purchase. pay then orders the paycode for an index.
 */
package welteVan.billingDemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * 
 * 类功能:mm计费
 * 
 */
public class CmccMmChannel extends BillingChannel {
	private static CmccMmChannel instance;
	/**
	 * Static so the constructor can read it; getInstance must set it before construction.
	 */
	private static Activity activity;
	private String appId;
	private String appKey;

	private CmccMmChannel(OnPurchaseListener listener) {
		paycodes = AppConfig.getInstance(activity).getMmPaycodes();
		appId = AppConfig.getInstance(activity).getMmAppId();
		Log.e("================", appId);
		appKey = AppConfig.getInstance(activity).getMmAppKey();
		// Each SDK step has its own try, so a failing setAppInfo still lets init run.
		try {
			Purchase.getInstance().setAppInfo(appId, appKey, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Purchase.getInstance().init(activity, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static CmccMmChannel getInstance(Activity activity,
			OnPurchaseListener listener) {
		// Overwritten on every call, though SDK setup runs only on the first.
		CmccMmChannel.activity = activity;
		if (instance == null) {
			instance = new CmccMmChannel(listener);
		}
		return instance;
	}

	@Override
	public void pay(Context context, int payCodeIndex, SmsPayFactory.PayCallback listener,
			boolean isPause) {
		Log.e("***** SmsPayCMCC_MM *****", "paycode: " + getPaycode(payCodeIndex));

		Purchase.getInstance()
				.order(context, getPaycode(payCodeIndex), listener);
	}

	/**
	 * 退出计费
	 */
	@Override
	public void exit(Context context, SmsPayFactory.ExitCallback listener) {
		listener.exitGame();
	}

	@Override
	public boolean isMusicEnabled() {
		return true;
	}

	@Override
	public void viewMoreGames(Context context) {
		String url = AppConfig.getInstance().getMmMoreGamesUrl();
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}


}
