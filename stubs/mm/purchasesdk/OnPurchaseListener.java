// Stand-in for the MM purchase SDK's listener (see Purchase).
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
    void onInitFinish(int code);

    void onBillingFinish(int code, HashMap<String, String> result);
}
