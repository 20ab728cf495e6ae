/*
 * Maps a purchase action name to a numeric pay point and starts an SMS purchase for it through
 * SmsPayFactory on the UI thread, reporting the outcome to PayCenter.resultCallback as "1" for
 * success and "0" for failure or cancel. The lifecycle hooks, operate and exitSDK do nothing.
 */
package org.telrozo.pay;

import android.app.Activity;

import welteVan.billingDemo.SmsPayFactory;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.LogACG;

public class RyPayHelper extends AbstractPayHelper {

    /**
     * Set by initSDK; pay itself uses AppActivity.app instead.
     */
    private Activity currentActivity = null;



    @Override
    public void initSDK(Object ctx) {
        // A ctx that is not an Activity throws ClassCastException here.
        currentActivity = (Activity) ctx;
    }

    @Override
    public void exitSDK(Object ctx) {
    }

    /**
     * param must be a String holding a decimal price, or Float.parseFloat throws; the cents value
     * truncates toward zero, so "6" gives 600 and "1.5" gives 150, and that string is only logged.
     */
    @Override
    public void pay(String action, Object param) {
        // price in cents
        String priceStr = String.valueOf((int) (Float.parseFloat((String) param) * 100));

        // Stays 0 when no name matches, the same point Charge_First_Gift_001 gets.
        int yuanton_point = 0;

        LogACG.w("CmPayHelper action=" + action + ",price=" + priceStr);
        // Names compare exactly and a null action throws here; each match logs its own name, so
        // Charge_Prop_Frozen_001, for example, selects point 4.
        if (action.equals("Charge_Coin_001")) {
            LogACG.w("Charge_Coin_001");
            yuanton_point = 7;
        } else if (action.equals("Charge_Coin_002")) {
            LogACG.w("Charge_Coin_002");
            yuanton_point = 8;
        } else if (action.equals("Charge_Coin_003")) {
            LogACG.w("Charge_Coin_003");
            yuanton_point = 9;
        } else if (action.equals("Charge_Limit_Gift_001")) {
            LogACG.w("Charge_Limit_Gift_001");
            yuanton_point = 1;
        } else if (action.equals("Charge_Prop_Frozen_001")) {
            LogACG.w("Charge_Prop_Frozen_001");
            yuanton_point = 4;
        } else if (action.equals("Charge_Prop_DoubleCoin_001")) {
            LogACG.w("Charge_Prop_DoubleCoin_001");
            yuanton_point = 5;
        } else if (action.equals("Charge_Prop_Padma_001")) {
            LogACG.w("Charge_Prop_Padma_001");
            yuanton_point = 6;
        } else if (action.equals("Charge_Gift_001")) {
            LogACG.w("Charge_Gift_001");
            yuanton_point = 3;
        } else if (action.equals("Charge_Prop_Gift_001")) {
            LogACG.w("Charge_Prop_Gift_001");
            yuanton_point = 10;
        } else if (action.equals("Charge_Emergency_001")) {
            LogACG.w("Charge_Emergency_001");
            yuanton_point = 2;
        } else if (action.equals("Charge_First_Gift_001")) {
            LogACG.w("Charge_First_Gift_001");
            yuanton_point = 0;
        }


        // Final copies let the anonymous Runnable and listener capture these values; results are
        // reported under the original action name.
        final int paramPayPoint = yuanton_point;
        final String callbackAction = action;

        // The purchase is started on the UI thread whatever thread pay is called on, so pay
        // returns before it completes and the result arrives later through the listener.
        AppActivity.app.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        SmsPayFactory.getInstance().pay(AppActivity.app
                                , paramPayPoint, new SmsPayFactory.SmsPurchaseListener() {

                                    @Override
                                    public void onPurchaseSucceed() {
                                        PayCenter.getInstance().resultCallback(callbackAction, "1");
                                    }

                                    // Info messages report nothing; only success, failure and
                                    // cancel produce a result callback.
                                    @Override
                                    public void onPurchaseInfo(String msg) {

                                    }

                                    @Override
                                    public void onPurchaseFailed(String msg) {
                                        PayCenter.getInstance().resultCallback(callbackAction, "0");
                                    }

                                    @Override
                                    public void onPurchaseCanceld() {
                                        PayCenter.getInstance().resultCallback(callbackAction, "0");
                                    }

                                }
                                , true);
                    }
                }
        );

    }

    @Override
    public void operate(int sdkAction,Object param) {

    }


    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public void onActivityDestroy() {
    }


}
