/*
 * Abstract billing channel: subclasses fill paycodes and implement payment, exit, music state and
 * more-games over their own SDK.
 */
package welteVan.billingDemo;

import android.content.Context;

/**
 * 
 * 类功能:计费渠道基类
 */
public abstract class BillingChannel {
	protected String[] paycodes;

	/**
	 * Returns null for an out-of-range index; paycodes must be set before this is called.
	 */
	protected String getPaycode(int index) {
		if (index >= 0 && index < paycodes.length)
			return paycodes[index];
		else
			return null;
	}
	
	
	public abstract void pay(Context context, int payCodeIndex,
			SmsPayFactory.PayCallback listener, boolean isPause);
	
	public abstract void exit(Context context,
			SmsPayFactory.ExitCallback listener);
	
	public abstract boolean isMusicEnabled();
	
	public abstract void viewMoreGames(Context context);
	

	
}
