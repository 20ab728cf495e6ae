package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

/** Umeng keeps the first application of a process: this class runs in a JVM of its own. */
public class UmengBridgeTest extends BridgeTestBase {

    /** How many events of that id Umeng has stored. */
    long umengEvents(String id) {
        // This reads Umeng's own store. A missing database or table, as before the first write,
        // throws and counts as 0 events.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("ua.db").getPath(), null, 0)) {
            return DatabaseUtils.longForQuery(db, "select count(*) from __et where __e = ?", new String[] {id});
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Test
    public void umengEventIsStoredWhenTheSdkExits() throws Exception {
        excute("requestUmengEvent", "level_start");
        excute("requestExitSDK", "");
        // This waits up to 400 times 25 ms, 10 seconds, for the background event stored on exit.
        for (int i = 0; i < 400 && umengEvents("$$_onUMengEnterBackground") == 0; i++) {
            Thread.sleep(25);
        }
        assertTrue(umengEvents("$$_onUMengEnterBackground") > 0);
        assertTrue(umengEvents("level_start") > 0);
    }
}
