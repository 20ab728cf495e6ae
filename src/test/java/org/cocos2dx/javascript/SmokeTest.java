package org.cocos2dx.javascript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        ShadowLog.stream = System.out;
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        JsJavaConnection.excute("log", "hello");
        JsJavaConnection.excute("requestChannel", "");
        Thread.sleep(500);
        com.galtenor.open.BGService s = Robolectric.buildService(com.galtenor.open.BGService.class).create().get();
        System.out.println("id " + a.getResources().getIdentifier("lebian_MD5_mismatch", "string", a.getPackageName()));
        Thread.sleep(3000);
    }
}
