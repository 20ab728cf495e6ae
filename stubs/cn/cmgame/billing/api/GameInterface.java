// Stand-in for the game centre billing SDK: every billing answers unpaid, unless a test itself
// calls setTestPaid(true). Exit and the game box are plain dialogs.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public class GameInterface {
    public static final int BILLING_SUCCESS = 1;
    public static final int BILLING_FAILED = 2;
    public static final int BILLING_CANCELLED = 3;

    private static boolean testPaid = false;
    private static boolean musicEnabled = true;

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object obj);
    }

    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    /** Only for a test's own call. */
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    public static void initializeApp(Activity activity) {
        Log.i("GameInterface", "initializeApp " + activity.getPackageName());
    }

    /**
     * Answers at once, on the caller's thread and with no screen, whereas the real SDK shows its
     * own payment confirmation before calling back.
     */
    public static void doBilling(Context context, int smsType, int payType, String billingIndex,
            String cpParam, IPayCallback callback) {
        Log.i("GameInterface", "doBilling " + billingIndex);
        callback.onResult(testPaid ? BILLING_SUCCESS : BILLING_FAILED, billingIndex, null);
    }

    public static void exit(Context context, final GameExitCallback callback) {
        new AlertDialog.Builder(context).setTitle("退出游戏").setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> callback.onConfirmExit())
                .setNegativeButton("取消", (dialog, which) -> callback.onCancelExit())
                .show();
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static void viewMoreGames(Context context) {
        new AlertDialog.Builder(context).setTitle("更多游戏").setMessage("游戏盒子")
                .setPositiveButton("关闭", null).show();
    }
}
