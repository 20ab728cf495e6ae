// Stand-in for the MM purchase SDK: orders answer unpaid, unless a test itself calls
// setTestPaid(true).
package mm.purchasesdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Purchase {
    public static final int INIT_OK = 100;
    public static final int ORDER_OK = 102;
    public static final int ORDER_FAILED = 103;
    public static final int ORDER_CANCELLED = 401;

    private static final Purchase instance = new Purchase();
    private boolean testPaid = false;
    private String appId;

    public static Purchase getInstance() {
        return instance;
    }

    /** Only for a test's own call. */
    public void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    public void setAppInfo(String appId, String appKey, int mode) {
        this.appId = appId;
    }

    public void init(Context context, OnPurchaseListener listener) {
        Log.i("Purchase", "init " + appId);
        listener.onInitFinish(INIT_OK);
    }

    /**
     * Calls back at once, on the caller's thread and without an order screen, whereas the real SDK
     * shows its own order UI and reports back later.
     */
    public void order(Context context, String paycode, OnPurchaseListener listener) {
        Log.i("Purchase", "order " + paycode);
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Paycode", paycode);
        listener.onBillingFinish(testPaid ? ORDER_OK : ORDER_FAILED, result);
    }
}
