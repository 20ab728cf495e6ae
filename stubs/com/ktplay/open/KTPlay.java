// Stand-in for the KTPlay social SDK: its community window is a plain dialog.
package com.ktplay.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class KTPlay {
    private static Activity activity;

    public static void startWithAppKey(Activity context, String appKey, String appSecret) {
        activity = context;
        Log.i("KTPlay", "started " + appKey);
    }

    public static void show() {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle("KTPlay 社区")
                .setPositiveButton("关闭", null).show());
    }

    public static void onPause(Activity context) {
        Log.i("KTPlay", "onPause");
    }

    public static void onResume(Activity context) {
        Log.i("KTPlay", "onResume");
    }
}
