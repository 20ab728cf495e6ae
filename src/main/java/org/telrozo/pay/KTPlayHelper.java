/*
 * Connects the KTPlay SDK to the IPay contract: initSDK starts KTPlay with the given activity and
 * the two constant strings, and operate 0 opens its window. Pause and resume pass that same
 * activity to KTPlay. Payment, exit and the other lifecycle hooks do nothing.
 */
package org.telrozo.pay;

import android.app.Activity;

import com.ktplay.open.KTPlay;

public class KTPlayHelper extends AbstractPayHelper {

    private static final String KTPLAY_APP_KEY = "ktplay_app_key";
    private static final String KTPLAY_APP_SECRET = "ktplay_app_secret";

    private Activity activity = null;

    @Override
    public void initSDK(Object ctx) {
        // ctx must be an Activity, or the cast throws ClassCastException. initSDK must run first,
        // because onActivityPause and onActivityResume pass this field, which is null until then.
        activity = (Activity) ctx;
        KTPlay.startWithAppKey(activity, KTPLAY_APP_KEY, KTPLAY_APP_SECRET);
    }

    @Override
    public void exitSDK(Object ctx) {
    }

    @Override
    public void pay(String action, Object param) {
    }

    // Operation 0 shows the community window.
    @Override
    public void operate(int action, Object param) {
        // Any other action code is ignored.
        if (action == 0) {
            KTPlay.show();
        }
    }

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityPause() {
        KTPlay.onPause(activity);
    }

    @Override
    public void onActivityResume() {
        KTPlay.onResume(activity);
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityDestroy() {
    }
}
