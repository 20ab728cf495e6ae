/*
 * Runs downloads and update checks on a HandlerThread: onStartCommand turns the two known actions
 * into messages 2 and 1 for ServiceHandler. The DownloadListener callbacks count running tasks in
 * a static counter that isIdle reads. When a message finishes and no task is running,
 * finishMessage queues message 3 after one minute; the variant taking what sends message 4 first.
 * onCreate also queues message 6 and watches the shell version file in the platform cache
 * directory for deletion. scheduleTimer posts message 5 every hour, and handleCronTask starts a
 * version check once the saved next-check time has passed.
 */
package com.galtenor.open;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

// 后台服务：下载、更新游戏组件，定时检查更新
public class BGService extends Service implements DownloadListener {
    static final String ACTION_GAMEVERCHK = "com.galtenor.open.action.gameverchk";
    static final String ACTION_DOWNLOAD = "com.galtenor.open.action.download";
    static final long QUIT_DELAY = 60000; // 空闲一分钟后退出
    static final long CRON_PERIOD = 3600000; // 每小时检查一次
    /**
     * Volatile because onDestroy sets it on the main thread while ServiceTimerTask reads it on a
     * Timer thread.
     */
    static volatile boolean timerStopped = false;
    /**
     * Static and changed only through the synchronized countTask, so starts and finishes reported
     * from different threads lose no updates. It goes up on onStart and down on onFinish, with or
     * without a flag.
     */
    private static int runningTasks = 0; // 正在运行的任务数
    DownloadDispatcher downloadDispatcher;
    DownloadComponentService componentService;
    Timer timer;
    ServiceHandler handler;
    FileDeleteObserver shellObserver;

    // 没有正在运行的任务
    static synchronized boolean isIdle() {
        return runningTasks == 0;
    }

    private static synchronized void countTask(int change) {
        runningTasks += change;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Messages are handled on this background thread, so downloads and checks do not block the
        // main thread.
        HandlerThread thread = new HandlerThread("BGService");
        thread.start();
        handler = new ServiceHandler(this, thread.getLooper());
        downloadDispatcher = new DownloadDispatcher(this, this);
        componentService = new DownloadComponentService(this, this);
        // Set here because ConfigManager and the instance helpers of GameUtil read their Context
        // from this singleton.
        GameUtil.getIntance().setContext(this);
        handler.sendEmptyMessage(6);
        // shell 版本文件被删除时结束本包的所有进程
        String cacheDir = GameUtil.getPlatformCacheDir(this);
        // The cache folder is made before the observer is created, so the watched path exists even
        // before the shell version file is written.
        new File(cacheDir).mkdirs();
        shellObserver = new FileDeleteObserver(cacheDir, GameUtil.SHELL_VERSION_FILE, 2);
        shellObserver.startWatching();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, like any action other than the two known ones.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_GAMEVERCHK.equals(action)) {
            handler.obtainMessage(2, intent).sendToTarget();
        } else if (ACTION_DOWNLOAD.equals(action)) {
            handler.obtainMessage(1, intent).sendToTarget();
        }
        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // This only raises the flag; the Timer itself is cancelled by ServiceTimerTask on its next
        // run.
        timerStopped = true;
        super.onDestroy();
    }

    // 消息处理完成后，空闲时延时退出
    void finishMessage(BGService service) {
        // Quits only if no download or check is counted as running at this moment.
        if (isIdle()) {
            service.handler.sendEmptyMessageDelayed(3, QUIT_DELAY);
        }
    }

    // 以 arg2 == 1 发送的消息处理完成后，空闲时先发送 unbind 请求再延时退出
    void finishMessage(BGService service, int what) {
        if (isIdle()) {
            Log.d("BGService", "msg " + what + " finished, idle");
            service.handler.sendEmptyMessage(4);
            finishMessage(service);
        }
    }

    // 定时任务：到了下次检查时间就在后台检查更新
    void handleCronTask() {
        // If the saved next time is still in the future, nothing happens until a later tick.
        long next = DownloadComponentService.getNextTimeOpen(componentService);
        if (System.currentTimeMillis() > next) {
            Intent intent = new Intent(ACTION_GAMEVERCHK);
            intent.setPackage(getPackageName());
            // These extras mark the request as a timed check rather than one that came through
            // onStartCommand.
            intent.putExtra("alarmcheck", true);
            intent.putExtra("alarmid", 6);
            componentService.handleIntent(intent);
        }
    }

    // 在定时器上安排定时任务（消息 5）
    void scheduleTimer(Timer timer) {
        // The first run comes one period (an hour) after scheduling, and then every hour.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it only posts message 5 to the handler thread
                // instead of doing the check here.
                handler.sendEmptyMessage(5);
            }
        }, CRON_PERIOD, CRON_PERIOD);
    }

    @Override
    public void onStart(Object l) {
        countTask(1);
    }

    @Override
    public void onStartWithFlag(Object l, int flag) {
        countTask(1);
    }

    @Override
    public void onFinish(Object l) {
        countTask(-1);
    }

    @Override
    public void onFinishWithFlag(Object l, int flag) {
        countTask(-1);
    }
}
