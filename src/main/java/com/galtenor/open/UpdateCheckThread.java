/*
 * Refreshes ConfigManager in a background thread, asks it for games to update, queues each one
 * that has a download URL into DownloadComponentService.pendingMap, then calls
 * startPendingDownload. On the first run, when lastCheckTime is absent, it converts records once
 * and stamps the time. Background checks of type 6 restamp lastCheckTime, while other background
 * checks stop early if any download is in DownloadComponentService.downloadMap. listener.onStart
 * and onFinish bracket every run, including that early return.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.util.Iterator;
import java.util.List;

final class UpdateCheckThread extends Thread {
    final DownloadComponentService service;
    final ConfigManager configManager;
    final boolean background;
    final int checkType;
    final boolean skipCheck;
    final boolean useExternalStorage;
    final boolean forceAll;

    // 构造函数
    UpdateCheckThread(DownloadComponentService service, ConfigManager configManager, boolean background, int checkType
            ,boolean skipCheck,boolean useExternalStorage,boolean forceAll) {
        super();
        this.service = service;
        this.configManager = configManager;
        this.background = background;
        this.checkType = checkType;
        this.skipCheck = skipCheck;
        this.useExternalStorage = useExternalStorage;
        this.forceAll = forceAll;
    }

    // 执行线程
    @Override
    public final void run() {
        service.listener.onStart(UpdateCheckThread.this);
        SharedPreferences preferences = service.getPreferences("excl_lb_updateInfo", Context.MODE_PRIVATE);
        long lastCheckTime = preferences.getLong("lastCheckTime",0);
        // A value of 0 is the default for a missing key and marks the first run;
        // convertRecord2Init runs before the timestamp is written.
        if(lastCheckTime == 0){
        	service.convertRecord2Init();
        	preferences.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
        }
        // Sampled once; every entry in this pass is filtered against this value.
        boolean isOnMobileNetwork = service.isOnMobileNetwork(); // 是否在使用移动网络

        this.configManager.refresh();

        if (background) {
        	if(checkType == 6){
        		preferences.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
        	}else{
        		synchronized (DownloadComponentService.downloadMap) {
                    if (DownloadComponentService.downloadMap.size() > 0) {
                        Log.d("DownloadComponentService", "still alive");
                        service.listener.onFinish(UpdateCheckThread.this);
                        return;
                    }
                }
        	}
        }

        if (!skipCheck) { // 可以进行更新检查
            service.saveDeviceInfo();

            // 不使用外部存储或外部存储已挂载，并且SDK已经存在
            if((!useExternalStorage || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            		&&GameSdk.sdkExists(service.context) ) {

                // dir is 3 when StorageHelper reports availability and 1 otherwise. platform is 0
                // for external storage, otherwise 1 with forceAll and 2 without. For example,
                // internal storage, no forceAll and storage available gives queryGames(3, 2).
                int dir = 1, platform = 1;
                if (StorageHelper.isAvailable()) {
                    dir = 3;
                }
                if (useExternalStorage) {
                    platform = 0;
                } else {
                    if (forceAll) {
                        platform = 1;
                    } else {
                        platform = 2;
                    }
                }
                List<ConfigEntry> updateList = // 获取到需要更新的游戏列表
                        configManager.queryGames(dir, platform);
                // A null or empty list clears queryUpdating and queryUpdateResult. On API 11 and
                // above, MODE_MULTI_PROCESS lets other processes see the removal.
                if(updateList == null || updateList.size() == 0){
                	//没有需要更新的游戏，清除查询更新的状态
                    service.context.getSharedPreferences("excl_lb_gameInfo",
                            Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
            			 	.edit().remove("queryUpdating").commit();
                    service.context.getSharedPreferences("excl_lb_gameInfo",
                            Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
        			 			.edit().remove("queryUpdateResult").commit();
                }
                if (updateList != null) {
                    Iterator<ConfigEntry> iterator = updateList.iterator(); // 遍历需要更新的列表
                    while (iterator.hasNext()) {
                        ConfigEntry entry = iterator.next(); // 单个下载对象
                        // Entries without a download URL are skipped.
                        if (entry.urlPath != null) { // 下载对象的下载地址不为空
                        	Log.d("DownloadComponentService","startDownload:"+service.getPreferences("excl_lb_gameInfo",
                        	        Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
            			        			                                                       .getBoolean("startDownload", false));
                            // On a mobile network only entries whose flags pass isFlagSet are
                            // queued; the rest wait for a later pass.
                            if (isOnMobileNetwork && !DownloadComponentService
                                    .isFlagSet(entry.flags)) {
                                continue;
                            }
                            // Locks pendingMap and then downloadMap; other code that takes both
                            // locks must use the same order to avoid deadlock. A game already
                            // downloading is not queued, and a gameId already pending is replaced
                            // by the newer entry.
                            synchronized (DownloadComponentService.pendingMap) {
                                synchronized (DownloadComponentService.downloadMap) {
                                    if (!DownloadComponentService.downloadMap.containsKey(entry.gameId)) {
                                        DownloadComponentService.pendingMap.put(entry.gameId, entry); // 加入等待队列
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Runs whenever skipCheck is false, even when the storage or SDK test failed, so
            // entries queued by earlier passes can still start.
            DownloadComponentService.startPendingDownload(service); // 发起下载
        }

        service.listener.onFinish(UpdateCheckThread.this);
    }
}
