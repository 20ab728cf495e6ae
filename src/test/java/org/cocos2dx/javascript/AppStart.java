/*
 * Drives the app in one Robolectric run from system properties and prints what results, with no
 * assertions. It fakes a connected Wi-Fi network and, optionally, the game's processes, then
 * builds AppActivity and BGService. After that it feeds in script calls, service intents and
 * already scheduled alarms, in that order. run() pumps the main looper for the wait time, hands
 * each startService intent straight to the one BGService instance and presses alert dialog
 * buttons. Each simulated minute of device time gets a shorter run. print() then lists broadcasts,
 * notifications, dialogs, started activities, finishing and stopped state and killed processes,
 * with the Flex views' images last.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.LinearLayout;

import com.galtenor.open.BGService;
import com.zalnodor.view.FlexBackupView;
import com.zalnodor.view.FlexView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start: AppActivity created and resumed, BGService created, then the input of the
 * command line handed to them as Android and the engine would, and what comes back printed.
 * -Dscript="action=msg|..."            script calls to JsJavaConnection.excute, on the GL thread
 * -Dintent="ACTION key=value ...|..."  intents for BGService; key:int=1, key:bool=true for typed extras
 * -Dalarms=true                        fires the alarms that the app has scheduled
 * -Dflex=true                          the Flex controls attached to the window
 * -Dwait=SECONDS                       how long background work may run (default 10)
 * -Dgame=ID                            the game's process runs game ID, in the background (-Dfront=true: in front)
 * -Dpress=positive|negative            that button pressed on each alert dialog shown
 * -Dminutes=N                          N minutes of device time pass after the input
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The single BGService built in start. Robolectric only records started services, so every
     * intent (from -Dintent, from alarms or from startService calls the app makes) is delivered by
     * calling onStartCommand on this instance directly.
     */
    private BGService service;
    /**
     * Stays null unless -Dflex=true; the closing print loop relies on that to skip the Flex
     * output.
     */
    private LinearLayout window;
    private AppActivity activity;
    /**
     * Dialogs already pressed. run() walks the shown-dialog list on every pass, and add returning
     * false for a known dialog keeps each alert dialog to one press.
     */
    private final Set<Dialog> pressed = new HashSet<Dialog>();
    private final String game = System.getProperty("game");
    private final String press = System.getProperty("press");

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to stdout, so the app's logs appear among the printed
        // results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Code that checks connectivity sees an active, connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (game != null) {
            // what the game's own process does: it names the running game and is listed as running
            app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_MULTI_PROCESS).edit()
                    .putString("runningGameId", game).commit();
            int importance = Boolean.getBoolean("front") ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    : RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
            // The pids are the test's own pid + 1 and + 2, so they never equal Process.myPid() and
            // print can tell their kills apart from this process's. For example, pid 100 gives 101
            // for the main process and 102 for the ':platform.gameplugin' one.
            RunningAppProcessInfo main = new RunningAppProcessInfo(app.getPackageName(), Process.myPid() + 1, null);
            RunningAppProcessInfo plugin = new RunningAppProcessInfo(app.getPackageName() + ":platform.gameplugin",
                    Process.myPid() + 2, null);
            main.importance = importance;
            plugin.importance = importance;
            // Both processes share one importance, so -Dfront moves the game's two processes to
            // the foreground together.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(main, plugin));
        }
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // before any input arrives. BGService gets only onCreate, and no onStartCommand until the
        // input below.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        service = Robolectric.buildService(BGService.class).create().get();
        if (Boolean.getBoolean("flex")) {
            window = new LinearLayout(activity);
            window.setOrientation(LinearLayout.VERTICAL);
            // Replaces the activity's content with a vertical window holding one FlexView above
            // one FlexBackupView. The final print casts each window child to ViewGroup and each of
            // their children to ImageView.
            activity.setContentView(window);
            window.addView(new FlexView(activity));
            window.addView(new FlexBackupView(activity));
        }
        // Calls split on '|', and each call splits on the first '=' only: 'log=a=b' gives action
        // 'log' and message 'a=b', and a call without '=' gets an empty message. Empty pieces,
        // from '||' or an unset property, are skipped. The calls are posted to the GL thread and
        // not awaited, so they run while run() below waits.
        for (String call : System.getProperty("script", "").split("\\|")) {
            if (!call.isEmpty()) {
                String[] parts = call.split("=", 2);
                activity.runOnGLThread(() -> JsJavaConnection.excute(parts[0], parts.length > 1 ? parts[1] : ""));
            }
        }
        // Each line is trimmed and parsed by parse(). Every intent is passed with flags 0 and
        // start id 1, so the service sees the same id each time.
        for (String line : System.getProperty("intent", "").split("\\|")) {
            if (!line.trim().isEmpty()) {
                service.onStartCommand(parse(line.trim()), 0, 1);
            }
        }
        // Only alarms the app has scheduled by this point are fired, once each. The intent saved
        // in each alarm's PendingIntent is handed to BGService, whatever kind of PendingIntent it
        // is.
        if (Boolean.getBoolean("alarms")) {
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
            }
        }
        // Wall-clock milliseconds; the default of 10 gives 10000 ms.
        run(app, 1000L * Integer.getInteger("wait", 10));
        // Each step advances the main looper's clock by one minute, running whatever comes due,
        // then allows 300 ms of real time for the work that set off. For example, -Dminutes=3
        // prints three markers and adds about 0.9 s.
        for (int minute = 1; minute <= Integer.getInteger("minutes", 0); minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            System.out.println("--- minute " + minute + " has passed");
            run(app, 300);
        }
        print(app);
        // window is null without -Dflex, which ends the loop at once.
        for (int i = 0; window != null && i < window.getChildCount(); i++) {
            android.view.ViewGroup flex = (android.view.ViewGroup) window.getChildAt(i);
            for (int j = 0; j < flex.getChildCount(); j++) {
                android.widget.ImageView image = (android.widget.ImageView) flex.getChildAt(j);
                // Prints the drawable's intrinsic size. For a BitmapDrawable that size depends on
                // screen density, so it need not equal the bitmap size that FlexViewTest checks.
                System.out.println(flex.getClass().getSimpleName() + " shows " + image.getDrawable().getIntrinsicWidth()
                        + "x" + image.getDrawable().getIntrinsicHeight() + " " + image.getDrawable());
            }
        }
    }

    /** Lets background work run for that long, delivering started services and pressing dialog buttons. */
    private void run(Application app, long millis) throws InterruptedException {
        // A wall-clock loop. idle() runs only work already due and does not move the looper's
        // clock, so background threads get millis of real time while each 100 ms pass runs posted
        // main-thread work.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every startService made since the last pass. A service that a handled intent
            // starts in turn is picked up in the same drain.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("startService: " + started + " " + started.getExtras());
                service.onStartCommand(started, 0, 1);
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Presses only while -Dpress is set, and only on showing alert dialogs not pressed
                // before. Any value other than 'positive' presses the negative button.
                if (press != null && dialog instanceof AlertDialog && dialog.isShowing() && pressed.add(dialog)) {
                    System.out.println("press " + press + " on " + shadowOf(dialog).getTitle());
                    ((AlertDialog) dialog).getButton(press.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                            : AlertDialog.BUTTON_NEGATIVE).performClick();
                    // Idles right after the click, so the button's handlers run before the next
                    // dialog is looked at.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * Turns 'ACTION k=v k:int=1 k:bool=true' into an intent aimed at the app's package. The first
     * word is the action. Each later word splits on its first '=', and its key on the first ':'.
     * For example, 'START id:int=7 on:bool=yes name=a' gives id=7, on=false (parseBoolean is false
     * for anything but 'true') and name='a'. An unknown type such as 'k:long=5' stores the string
     * "5" under 'k'. Words split on whitespace, so values cannot hold spaces, and every word after
     * the action needs an '='.
     */
    private static Intent parse(String line) {
        String[] words = line.split("\\s+");
        Intent intent = new Intent(words[0]);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 1; i < words.length; i++) {
            String[] keyValue = words[i].split("=", 2);
            String[] keyType = keyValue[0].split(":", 2);
            String type = keyType.length > 1 ? keyType[1] : "";
            if (type.equals("int")) {
                intent.putExtra(keyType[0], Integer.parseInt(keyValue[1]));
            } else if (type.equals("bool")) {
                intent.putExtra(keyType[0], Boolean.parseBoolean(keyValue[1]));
            } else {
                intent.putExtra(keyType[0], keyValue[1]);
            }
        }
        return intent;
    }

    /**
     * Read-out after all input, in fixed sections. Started activities are taken off Robolectric's
     * queue as they are printed.
     */
    private void print(Application app) {
        System.out.println("--- broadcasts");
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            Bundle extras = intent.getExtras();
            System.out.println(intent.getAction() + " " + (extras == null ? "" : extras));
        }
        System.out.println("--- notifications");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            System.out.println(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        System.out.println("--- dialogs");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println(shadowOf(dialog).getTitle() + (dialog instanceof android.app.AlertDialog
                    ? ": " + shadowOf((android.app.AlertDialog) dialog).getMessage() : ""));
        }
        System.out.println("--- activities started");
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println(started.getAction() + " " + started.getDataString());
        }
        System.out.println("AppActivity finishing: " + activity.isFinishing());
        // True only if the service itself called stopSelf.
        System.out.println("BGService stopped itself: " + shadowOf(service).isStoppedBySelf());
        if (game != null) {
            // Reads back the preference that start wrote, so a change by the app shows up as a
            // different id or as null.
            System.out.println("runningGameId: " + app.getSharedPreferences("excl_lb_gameInfo",
                    Context.MODE_MULTI_PROCESS).getString("runningGameId", null));
        }
        System.out.println("--- processes killed");
        // ShadowProcess records kills instead of ending the JVM, so this reports whether the app
        // killed its own pid.
        if (ShadowProcess.wasKilled(Process.myPid())) {
            System.out.println("pid " + Process.myPid() + " (this process)");
        }
        for (RunningAppProcessInfo process : ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses()) {
            // With -Dgame the list holds the two fake processes from start, so a kill of pid+1 or
            // pid+2 prints here with its process name.
            if (process.pid != Process.myPid() && ShadowProcess.wasKilled(process.pid)) {
                System.out.println("pid " + process.pid + " " + process.processName);
            }
        }
    }
}
