/*
 * Periodic check run through the service handler that counts its own runs. From the third run on,
 * if the platform package is not the top activity, it clears the running game id, updates game
 * status and kills the main and :platform.gameplugin processes. It then sets selfKill and
 * refreshes the config. Otherwise it updates status when the package is on top and posts
 * service.checkRunnable again for 300000 ms, five minutes.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.List;

final class UpdateCallback implements Runnable {
    final DownloadComponentService service;

    // 构造函数中需要传入Service
    UpdateCallback(DownloadComponentService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // The count is not reset here, so from the third run onward only the top-activity test
        // decides the branch.
        service.bgCheckCount++;
        // Removing first leaves at most one pending copy of checkRunnable, because the else branch
        // posts it again.
        service.handler.removeCallbacks(service.checkRunnable); // 移除已排队的回调

        Log.d("DownloadComponentService", "mUpdateCallBack enter, bgCheck=" + service.bgCheckCount);
        
        if (service.bgCheckCount >= 3 &&
                !ConfigManager.getInstance().isTopActivity(service.context.getPackageName())) {

            Log.d("DownloadComponentService", "mUpdateCallBack is not topActivity");

            service.getPreferences("excl_lb_gameInfo"
                   ,Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
                           .edit().remove("runningGameId").commit();

            service.updateGameStatus();
            ActivityManager activityManager = (ActivityManager) service.getSystemServiceByName(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Matches the main process and the :platform.gameplugin process by exact name;
                // other processes of the package are not killed.
                if (appProcess.processName.equals(service.context.getPackageName() + ":platform.gameplugin") ||
                		appProcess.processName.equals(service.context.getPackageName())) { // 是平台的进程
                    Log.d("DownloadComponentService", "mUpdateCallBack killProcess processName:"+appProcess.processName);
                    Process.killProcess(appProcess.pid);
                }
            }
            service.getPreferences("excl_lb_gameInfo"
                    ,Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
                    .edit().remove("runningGameId").commit();
            service.getPreferences("excl_lb_gameInfo"
                    ,Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
                    .edit().putBoolean("selfKill", true).commit();
            ConfigManager.getInstance().refresh();
            service.listener.onFinishWithFlag(service,1);
        } else {
            if(ConfigManager.getInstance().isTopActivity(service.context.getPackageName())
               ){
                service.updateGameStatus();
            }
            // The listener sees onStartWithFlag and onFinishWithFlag with flag 1 around the
            // repost, while the kill branch reports only the finish.
            service.listener.onStartWithFlag(service,1);
            service.handler.postDelayed(service.checkRunnable, 300000);
            service.listener.onFinishWithFlag(service,1);
        }
    }

}
