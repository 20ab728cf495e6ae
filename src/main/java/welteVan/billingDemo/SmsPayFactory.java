/*
 * Sends the game's pay, exit, more-games and music queries to one billing channel, which is chosen
 * on first use from the configured channel key and kept for the life of the process. Each caller
 * passes its own listener. pay wraps it in a PayCallback and exitGame wraps it in an ExitCallback,
 * and these turn the SDK callbacks into succeed, cancel, fail or info calls. The factory itself is
 * a lazily created singleton.
 */
package welteVan.billingDemo;

import android.app.Activity;

import org.cocos2dx.javascript.AppActivity;

import java.util.HashMap;

import cn.cmgame.billing.api.GameInterface;
import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * 类功能:计费入口，经配置的计费渠道（gc 或 mm）计费、退出和打开更多游戏
 */
public class SmsPayFactory {
	private static SmsPayFactory instance;
	private BillingChannel channel;

	public interface SmsPurchaseListener {
		void onPurchaseSucceed();

		void onPurchaseInfo(String msg);

		void onPurchaseFailed(String msg);

		void onPurchaseCanceld();
	}

	public interface SmsExitGameListener {
		void onExitGameConfirmExit();

		void onExitGameCancelExit();
	}

	/** 把两个 SDK 的计费结果转成 SmsPurchaseListener 的调用 */
	public static class PayCallback implements GameInterface.IPayCallback, OnPurchaseListener {
		private final SmsPurchaseListener listener;

		public PayCallback(SmsPurchaseListener listener) {
			this.listener = listener;
		}

		@Override
		public void onResult(int resultCode, String billingIndex, Object obj) {
			// Success and cancellation each get their own listener call; any other result code is
			// reported as a failure that carries the billing index and the raw code.
			if (resultCode == GameInterface.BILLING_SUCCESS) {
				listener.onPurchaseSucceed();
			} else if (resultCode == GameInterface.BILLING_CANCELLED) {
				listener.onPurchaseCanceld();
			} else {
				listener.onPurchaseFailed("billing " + billingIndex + " failed: " + resultCode);
			}
		}

		@Override
		public void onInitFinish(int code) {
			if (listener != null) {
				listener.onPurchaseInfo("init finished: " + code);
			}
		}

		@Override
		public void onBillingFinish(int code, HashMap<String, String> result) {
			// Same three-way mapping as onResult, here for the MM order codes.
			if (code == Purchase.ORDER_OK) {
				listener.onPurchaseSucceed();
			} else if (code == Purchase.ORDER_CANCELLED) {
				listener.onPurchaseCanceld();
			} else {
				listener.onPurchaseFailed("order failed: " + code);
			}
		}
	}

	/** 退出回调 */
	public static class ExitCallback implements GameInterface.GameExitCallback {
		private final SmsExitGameListener listener;

		public ExitCallback(SmsExitGameListener listener) {
			this.listener = listener;
		}

		public void exitGame() {
			listener.onExitGameConfirmExit();
		}

		@Override
		public void onConfirmExit() {
			exitGame();
		}

		@Override
		public void onCancelExit() {
			listener.onExitGameCancelExit();
		}
	}

	public static SmsPayFactory getInstance() {
		if (instance == null) {
			instance = new SmsPayFactory();
		}
		return instance;
	}

	// 第一次使用时按配置创建计费渠道
	private BillingChannel getChannel(Activity activity) {
		if (channel == null) {
			// A null activity, as passed by isMusicEnabled, falls back to the static
			// AppActivity.app.
			Activity context = activity != null ? activity : AppActivity.app;
			// Only the exact value "mm" selects the MM channel. Any other value selects the GC
			// channel, including the empty string from a missing key or an unreadable file. The
			// choice is cached in channel, so later config changes or other activities do not
			// alter it.
			if (AppConfig.CHANNEL_MM.equals(AppConfig.getInstance(context).getChannel())) {
				channel = CmccMmChannel.getInstance(context, new PayCallback(null));
			} else {
				channel = CmccGcChannel.getInstance(context, null);
			}
		}
		return channel;
	}

	public void pay(Activity activity, int point, SmsPurchaseListener listener, boolean isPause) {
		// Each payment gets a new PayCallback carrying that caller's listener.
		getChannel(activity).pay(activity, point, new PayCallback(listener), isPause);
	}

	public void exitGame(Activity activity, SmsExitGameListener listener) {
		getChannel(activity).exit(activity, new ExitCallback(listener));
	}

	public void viewMoreGames(Activity activity) {
		getChannel(activity).viewMoreGames(activity);
	}

	public boolean isMusicEnabled() {
		return getChannel(null).isMusicEnabled();
	}
}
