/*
 * Billing channel over GameInterface, kept as one shared instance. Its first creation loads
 * paycodes from AppConfig and initializes the SDK. pay maps an index to a paycode for doBilling,
 * and the other methods defer to the SDK or follow AppConfig settings.
 */
package welteVan.billingDemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

/**
 * 类功能:游戏基地计费
 * 
 */
public class CmccGcChannel extends BillingChannel {

	private static CmccGcChannel instance;

	private CmccGcChannel() {
	}

	private CmccGcChannel(Activity activity,
			final SmsPayFactory.PayCallback listener) {
		paycodes = AppConfig.getInstance(activity).getGcPaycodes();
		GameInterface.initializeApp(activity);
	}

	/**
	 * Only the first call's activity is used; arguments on later calls are ignored.
	 */
	public static CmccGcChannel getInstance(Activity activity,
			SmsPayFactory.PayCallback listener) {

		if (instance == null) {
			instance = new CmccGcChannel(activity, listener);
		}
		return instance;

	}

	@Override
	public void pay(Context context, int payCodeIndex,
			SmsPayFactory.PayCallback listener, boolean isPause) {
		Log.e("***** SmsPayCMCC_GC *****", "paycode: " + getPaycode(payCodeIndex));
		GameInterface.doBilling(context, 2, 2, getPaycode(payCodeIndex),null,listener);
	}

	/**
	 * 游戏退出计费
	 * 
	 * @param context
	 * @param exitListener
	 */
	@Override
	public void exit(Context context, final SmsPayFactory.ExitCallback exitListener) {
		// When exit is disabled in AppConfig, the callback is told to exit directly instead of
		// going through GameInterface.exit.
		if (AppConfig.getInstance().isExitEnabled()) {
			GameInterface.exit(context, exitListener);
		} else {
			exitListener.exitGame();
		}
	}

	/**
	 * 该方法返回当前音乐开关的状态信息。
	 * 
	 * @return true 音乐打开，false 音乐关闭。
	 */
	@Override
	public boolean isMusicEnabled() {
		return GameInterface.isMusicEnabled();
	}

	/**
	 * 移动基地的游戏盒子接口
	 */
	@Override
	public void viewMoreGames(Context context) {
		String url = AppConfig.getInstance().getGcMoreGamesUrl();
		// An empty URL falls back to the SDK's own view; any other URL opens through an
		// ACTION_VIEW intent.
		if (url.equals("")) {
			GameInterface.viewMoreGames(context);
		} else {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		}

	}


}
