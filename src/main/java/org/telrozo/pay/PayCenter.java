/*
 * Lazily created single instance that fans calls out to two helpers: initSDK creates both,
 * payment, exit and operate calls go to the RyPayHelper instance, and pause, resume and the social
 * dialog go to the KTPlay helper. Results come back through resultCallback, which hands them to
 * PayHelper.callback.
 */
package org.telrozo.pay;

import org.cocos2dx.javascript.PayHelper;

public class PayCenter implements IPay {

    private static PayCenter instance = null;

    private IPay mPayHelper = null;

    private IPay ktplayHelper = null;

    private PayCenter() {
    }

    public static PayCenter getInstance() {
        if (instance == null) {
            instance = new PayCenter();
        }
        return instance;
    }

    /**
     * Must run before the delegating methods, since the helper fields stay null until here; only
     * the KTPlay helper receives initSDK with ctx.
     */
    @Override
    public void initSDK(Object ctx) {
        mPayHelper = new RyPayHelper();
        ktplayHelper = new KTPlayHelper();
        ktplayHelper.initSDK(ctx);
    }

    @Override
    public void exitSDK(Object ctx) {
        mPayHelper.exitSDK(ctx);
    }

    @Override
    public void pay(String action, Object param) {
        mPayHelper.pay(action, param);
    }

    @Override
    public void operate(int action, Object param) {
        mPayHelper.operate(action, param);
    }

    @Override
    public void resultCallback(String action, String result) {
        PayHelper.callback(action, result);
    }

    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityPause() {
        ktplayHelper.onActivityPause();
    }

    @Override
    public void onActivityResume() {
        ktplayHelper.onActivityResume();
    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public void onActivityDestroy() {

    }

    public void showSocialDialog() {
        ktplayHelper.operate(0, 0);
    }
}
