/*
 * Tests JsJavaConnection.excute through the base class. Each action's result is checked where it
 * shows: in the log for the log action, in the script handed to the engine stub for charge items,
 * channel bundle and payment results, in an alert dialog, or in the activity started. The channel
 * starts as gc, and tests that call useChannel rely on the base's resetConfig to set it back.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import cn.cmgame.billing.api.GameInterface;
import mm.purchasesdk.Purchase;
import welteVan.billingDemo.AppConfig;

public class ScriptBridgeTest extends BridgeTestBase {
    @Test
    public void logCallIsLogged() throws Exception {
        excute("log", "hello from js");
        assertTrue(messages("LogACG").contains("print js log:hello from js"));
    }

    @Test
    public void chargeItemsAreSentInOrder() throws Exception {
        excute("requestChargeItem", "");
        // The argument of notifyChargeItem is a JSON object whose ChargeItem array must list the
        // eleven ids below in exactly this order.
        JSONArray items = new JSONObject(argument(evaluated(), "notifyChargeItem")).getJSONArray("ChargeItem");
        String[] ids = {"Charge_Coin_001", "Charge_Coin_002", "Charge_Coin_003", "Charge_Prop_Frozen_001",
                "Charge_Prop_DoubleCoin_001", "Charge_Prop_Padma_001", "Charge_Prop_Gift_001", "Charge_First_Gift_001",
                "Charge_Limit_Gift_001", "Charge_Gift_001", "Charge_Emergency_001"};
        assertEquals(ids.length, items.length());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], items.getJSONObject(i).getString("chargeID"));
        }
        assertEquals("金币充值", items.getJSONObject(0).getString("chargeTitle"));
    }

    @Test
    public void channelBundleIsSent() throws Exception {
        excute("requestChannel", "");
        JSONObject bundle = new JSONObject(argument(evaluated(), "notifyChannel"));
        assertEquals("Ry", bundle.getString("CHANNEL"));
        // Must match the stub's music flag, which is true.
        assertEquals(GameInterface.isMusicEnabled(), bundle.getBoolean("CUSTOM_SOUND"));
        assertFalse(bundle.getBoolean("CUSTOM_MORE_GAME"));
        assertTrue(bundle.getBoolean("CUSTOM_EXIT_GAME"));
    }

    @Test
    public void exitGameFinishesOnlyWhenConfirmed() throws Exception {
        excute("requestExitGame", "");
        // The negative button comes first and must leave the activity running; the second call's
        // dialog is then the latest one.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        excute("requestExitGame", "");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreGamesOpensTheConfiguredPage() throws Exception {
        // GC without a URL: the SDK's own game box
        excute("requestMoreGame", "");
        assertEquals("更多游戏", shadowOf(latestDialog()).getTitle().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // With a URL set under gc, the same call opens a VIEW intent for that exact URL instead of
        // the dialog.
        config.setProperty("gc_more_games_url", "http://127.0.0.1:8080/gc.html");
        excute("requestMoreGame", "");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/gc.html", browser.getDataString());
        // Under mm the page comes from AppConfig's MM more-games URL, not from gc_more_games_url.
        useChannel("mm");
        excute("requestMoreGame", "");
        assertEquals(AppConfig.getInstance().getMmMoreGamesUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void serviceStatementDialogShows() throws Exception {
        excute("requestServiceStatement", "");
        assertEquals("客服声明", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("版权"));
    }

    @Test
    public void socialShowsTheCommunityWindow() throws Exception {
        excute("showsocial", "");
        assertEquals("KTPlay 社区", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void paymentGoesThroughTheConfiguredChannel() throws Exception {
        // The second argument of actionFromJava is '0' while the stub answers unpaid and '1' after
        // setTestPaid(true). The pay tag's last log line shows which paycode the channel used for
        // this charge.
        excute("Charge_Coin_001", "8");
        assertEquals("acgbridge.actionFromJava(\"Charge_Coin_001\",\"0\")", evaluated());
        assertEquals("paycode: 008", paycode("***** SmsPayCMCC_GC *****"));
        GameInterface.setTestPaid(true);
        excute("Charge_Coin_001", "8");
        assertEquals("acgbridge.actionFromJava(\"Charge_Coin_001\",\"1\")", evaluated());
        // Under mm the charge goes to the Purchase stub, whose paid flag is separate from
        // GameInterface's, so the first mm order is unpaid again.
        useChannel("mm");
        excute("Charge_Emergency_001", "0.1");
        assertEquals("acgbridge.actionFromJava(\"Charge_Emergency_001\",\"0\")", evaluated());
        assertEquals("paycode: 30000000000003", paycode("***** SmsPayCMCC_MM *****"));
        Purchase.getInstance().setTestPaid(true);
        excute("Charge_Emergency_001", "0.1");
        assertEquals("acgbridge.actionFromJava(\"Charge_Emergency_001\",\"1\")", evaluated());
    }
}
