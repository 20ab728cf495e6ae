/*
 * Exercises BGService's update check and its timers. A bare ACTION_GAMEVERCHK makes the service
 * fetch the served gameupdate.php list, compare it with local configs and start component jobs for
 * new entries. Other tests cover staging a component while its game runs, killing that game after
 * background checks, the idle quit, the timed check and the reaction to deleting the shell version
 * file. Timed steps are advanced by idling the Robolectric main looper.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public class UpdateJobsTest extends ServiceTestBase {
    static final String GAME_DIR = DATA + "game_res/3rd/";

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 rounds of 50 ms, then asserts once more so that a timeout fails the
        // test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    JSONObject listed(String gameId, String lib, String version, int flag) throws Exception {
        // The payload seed is the name's length, so libA and libB get the same 5000 bytes.
        byte[] content = DownloadJobsTest.bytes(5000, lib.length());
        serve(lib + ".jar", content);
        // Builds one entry of the update list with the served jar's size and digest. The mobile
        // network test shows that flag 4 gets an entry queued on a mobile network while 0 does
        // not.
        return new JSONObject().put("gameid", gameId).put("gamelib", lib).put("gamename", lib)
                .put("urlpath", base + lib + ".jar").put("version", version).put("level", "1").put("flag", flag)
                .put("size", content.length).put("dmd5", GameUtil.getIntance().computeFileMd5(served + "/" + lib + ".jar"));
    }

    SharedPreferences gameInfo() {
        return app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_MULTI_PROCESS);
    }

    /** The game's two processes, in front or not. */
    RunningAppProcessInfo[] setProcesses(int importance) {
        // Only the main process gets the given importance; the plugin process keeps its default,
        // and both pids are returned for the kill checks.
        RunningAppProcessInfo game = new RunningAppProcessInfo(PKG, 4001, null);
        game.importance = importance;
        RunningAppProcessInfo plugin = new RunningAppProcessInfo(PKG + ":platform.gameplugin", 4002, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(game, plugin));
        return new RunningAppProcessInfo[] {game, plugin};
    }

    Intent updateCheck() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameUtil.getIntance().saveShellVersionToFile("1");
        // The intent carries no gameid, unlike the component intents.
        return new Intent(BGService.ACTION_GAMEVERCHK);
    }

    @Test
    public void updateCheckDownloadsWhatIsMissingOrOlder() throws Exception {
        Intent check = updateCheck();
        // libB is already installed at version 1, the same as the listed version, while libA has
        // no config, so only gA should be started.
        ConfigManager.writeConfig(GAME_DIR + "config/libB.cfg", new ConfigEntry("gB", "libB", null, null, null, null,
                0, "1", null, "1", null, false, null, null, null, false, 0, null, null), true);
        serve("gameupdate.php", new JSONArray().put(listed("gA", "libA", "2", 0)).put(listed("gB", "libB", "1", 0))
                .toString().getBytes("UTF-8"));
        send(check);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals("gA", started.getStringExtra("gameid"));
        // A config under downloading marks the queued job before it runs.
        assertTrue(new File(GAME_DIR + "downloading/libA.cfg").exists());
        // The check only starts the service with the job, and delivering that intent here runs the
        // download.
        deliverStartedServices();
        awaitBroadcast(ComponentJobsTest.STOP);
        assertEquals("2", ConfigManager.readConfig(GAME_DIR + "config/libA.cfg").version);
        // The saved config points at the final jar, not at the .tmp download path.
        assertEquals(GAME_DIR + "jar/libA.jar", ConfigManager.readConfig(GAME_DIR + "config/libA.cfg").savePath);
        assertTrue(new File(GAME_DIR + "jar/libA.jar").exists());
        assertFalse(DownloadComponentService.pendingMap.containsKey("gB"));
    }

    @Test
    public void onAMobileNetworkOnlyFlaggedEntriesAreQueued() throws Exception {
        Intent check = updateCheck();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        serve("gameupdate.php", new JSONArray().put(listed("gM", "libM", "2", 0)).put(listed("gF", "libF", "2", 4))
                .toString().getBytes("UTF-8"));
        send(check);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // gM has flag 0 and gF has flag 4; on the mobile network only gF is started, and gM is not
        // left pending.
        assertEquals("gF", shadowOf(app).getNextStartedService().getStringExtra("gameid"));
        assertFalse(DownloadComponentService.pendingMap.containsKey("gM"));
    }

    @Test
    public void runningGameIsStagedAndKilledAfterThreeChecksInBackground() throws Exception {
        // g7 is recorded as running with its processes in the background, so its component is
        // staged under ready/jar and not under jar.
        gameInfo().edit().putString("runningGameId", "g7").commit();
        RunningAppProcessInfo[] processes = setProcesses(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        byte[] content = DownloadJobsTest.bytes(3000, 7);
        serve("lib7.jar", content);
        Intent intent = new Intent(BGService.ACTION_GAMEVERCHK);
        intent.putExtra("gameid", "g7");
        intent.putExtra("gamelib", "lib7");
        intent.putExtra("urlpath", base + "lib7.jar");
        intent.putExtra("savePath", GAME_DIR + "jar/lib7.jar.tmp");
        send(intent);
        awaitBroadcast(ComponentJobsTest.STOP);
        assertTrue(new File(GAME_DIR + "ready/jar/lib7.jar").exists());
        assertFalse(new File(GAME_DIR + "jar/lib7.jar").exists());
        // Right after staging, the background count is already 1.
        assertEquals(1, service.componentService.bgCheckCount);
        // in front: the count starts again
        setProcesses(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Each 5-minute idle of the main looper runs one scheduled check; with the game in front
        // the count goes back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(0, service.componentService.bgCheckCount);
        setProcesses(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        // Two more background checks leave the game recorded and alive; the third clears
        // runningGameId, sets selfKill and kills both processes.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            assertEquals("g7", gameInfo().getString("runningGameId", null));
            assertFalse(ShadowProcess.wasKilled(processes[0].pid));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(gameInfo().getString("runningGameId", null));
        assertTrue(gameInfo().getBoolean("selfKill", false));
        assertTrue(ShadowProcess.wasKilled(processes[0].pid) && ShadowProcess.wasKilled(processes[1].pid));
    }

    @Test
    public void serviceQuitsWhenIdleAndSendsTheUnbindRequest() throws Exception {
        // After this handler message the unbind request is broadcast at once, but the service
        // stops itself only once QUIT_DELAY has passed on the main looper.
        service.handler.sendMessage(Message.obtain(service.handler, 7, 0, 1));
        awaitBroadcast(PKG + ".action.unbindreq");
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BGService.QUIT_DELAY));
        await(() -> shadowOf(service).isStoppedBySelf());
        // Quitting also kills the service's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cronRunsTheUpdateCheckAndTheTimerStops() throws Exception {
        SharedPreferences updateInfo = app.getSharedPreferences("excl_lb_updateInfo", 0);
        // create sets up the timer; handler message 5 runs the check, which stores lastCheckTime
        // in excl_lb_updateInfo, and onDestroy sets the timer back to null.
        await(() -> service.timer != null);
        service.handler.sendEmptyMessage(5);
        await(() -> updateInfo.getLong("lastCheckTime", 0) > 0);
        service.onDestroy();
        await(() -> service.timer == null);
    }

    @Test
    public void deletingTheShellVersionFileKillsTheAppsProcesses() throws Exception {
        RunningAppProcessInfo[] processes = setProcesses(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The file is saved first so that the service sees it being deleted, and both the game and
        // the plugin processes are then killed.
        GameUtil.getIntance().saveShellVersionToFile("1");
        new File(DATA + ".platformcache/" + GameUtil.SHELL_VERSION_FILE).delete();
        await(() -> ShadowProcess.wasKilled(processes[0].pid) && ShadowProcess.wasKilled(processes[1].pid));
    }
}
