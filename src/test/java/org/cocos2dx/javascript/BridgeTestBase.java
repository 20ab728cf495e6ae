/*
 * Shared setup for the bridge tests. Each test gets a freshly built AppActivity and, through
 * reflection, the private Properties inside the AppConfig instance, which tests change to switch
 * channel or URLs. excute posts a call to the GL thread and waits for it. The helpers then read
 * results back from Robolectric's log: the last evaluated script, its decoded argument, or the
 * last line logged under a pay tag. resetConfig sets channel back to gc, empties the more-games
 * URL, drops the cached SmsPayFactory instance and sets both billing stubs to unpaid, so every
 * test starts from those values.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import cn.cmgame.billing.api.GameInterface;
import mm.purchasesdk.Purchase;
import welteVan.billingDemo.AppConfig;
import welteVan.billingDemo.SmsPayFactory;

/** AppActivity started as Android does; script calls handed over on the engine's GL thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    AppActivity activity;
    Properties config;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        config = (Properties) field(AppConfig.class, "properties").get(AppConfig.getInstance(activity));
    }

    @After
    public void resetConfig() throws Exception {
        config.setProperty("channel", "gc");
        config.setProperty("gc_more_games_url", "");
        field(SmsPayFactory.class, "instance").set(null, null);
        GameInterface.setTestPaid(false);
        Purchase.getInstance().setTestPaid(false);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    void useChannel(String channel) throws Exception {
        config.setProperty("channel", channel);
        // Cleared together with the channel change, so no instance made under the old channel is
        // reused.
        field(SmsPayFactory.class, "instance").set(null, null);
    }

    /** Hands the call to the bridge on the GL thread, as the engine does, then runs the UI thread. */
    void excute(String action, String msg) throws Exception {
        // Clearing the log first means messages, evaluated and paycode see only output from this
        // call.
        ShadowLog.clear();
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnGLThread(() -> {
            JsJavaConnection.excute(action, msg);
            done.countDown();
        });
        // Fails the test if the GL thread has not run the call within 10 s. Idling afterwards runs
        // anything the call posted to the UI thread, such as dialogs.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The last script the engine was asked to evaluate. */
    static String evaluated() throws InterruptedException {
        // Waits up to 200 × 25 ms = 5 s for a first script, then returns the last one logged; with
        // none, get(-1) throws.
        for (int i = 0; i < 200 && messages("Cocos2dxJS").isEmpty(); i++) {
            Thread.sleep(25);
        }
        List<String> scripts = messages("Cocos2dxJS");
        return scripts.get(scripts.size() - 1).replaceFirst("^evalString: ", "");
    }

    static String argument(String script, String function) throws Exception {
        assertTrue(script, script.startsWith("acgbridge." + function + "(\"") && script.endsWith("\")"));
        // The prefix 'acgbridge.' + function + '("' is the function's length + 12 characters (10 +
        // 2), and the closing '")' is 2, so the substring is the quoted text, which is then
        // URL-decoded. For notifyChannel (13 characters) it starts at index 25.
        return URLDecoder.decode(script.substring(function.length() + 12, script.length() - 2), "UTF-8");
    }

    static String paycode(String tag) {
        // The last message under that tag, whatever its text.
        List<String> logs = messages(tag);
        return logs.get(logs.size() - 1);
    }

    static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
