/*
 * Runs BGService work on the looper it is given, choosing by msg.what. Message 1 passes a download
 * Intent to the dispatcher, 2 passes an Intent to the component service, 5 runs the cron task and
 * 6 starts the timer once. Messages 3 and 4 stop the process or broadcast an unbind request, and
 * only when the service is idle. After every message except 3 and 4 it calls finishMessage, using
 * the form that takes the message code when arg2 is 1.
 */
package com.galtenor.open;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Timer;

// 服务的消息处理Handler
final class ServiceHandler extends Handler {
    final BGService service; // 本服务

    public ServiceHandler(BGService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    // 每次收到消息时都会被调用
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {

            case 1: { // 下载文件请求
                // Only queues the thread start, because DownloadDispatcher runs the transfer on
                // its own thread and keeps this looper free.
                service.downloadDispatcher.handleDownloadRequest((Intent) msg.obj);
                break;
            }

            case 3:
            {
                if (BGService.isIdle()) {

                    Log.d("BGService", "nothing to do, quit");
                    service.stopSelf();
                    // Killing the current process right after stopSelf means nothing after this
                    // line runs when the service is idle.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            }

            case 4: { // 只发送unbind请求
                if (BGService.isIdle()) {
                    Log.d("BGService", "send unbind req");
                    Intent intent = new Intent(service.getPackageName() + ".action.unbindreq");
                    service.sendBroadcast(intent);
                }
                break;
            }

            case 2: {
                service.componentService.handleIntent((Intent) msg.obj);
                break;
            }

            case 5: {
                service.handleCronTask();
                break;
            }

            case 6: {
                // The null check makes repeated 6 messages harmless while a timer exists. The task
                // runs at once and then every 500 ms.
                if (service.timer == null) {

                    BGService.timerStopped = false;
                    service.timer = new Timer(); // 定时器线程
                    service.scheduleTimer(service.timer);
                    service.timer.scheduleAtFixedRate(new ServiceTimerTask(service), 0, 500); // 开始执行

                }
                break;
            }

            default: {
                break;
            }
        }
        Log.d("BGService", "handle msg finished, msg=" + msg.what);
        // Messages 3 and 4 skip finishMessage. An idle 3 has already killed the process by this
        // point.
        if (msg.what != 3 && msg.what != 4) {
            if (msg.arg2 == 1) {
                service.finishMessage(service, msg.what);
            } else {
                service.finishMessage(service);
            }
        }
    }
}
