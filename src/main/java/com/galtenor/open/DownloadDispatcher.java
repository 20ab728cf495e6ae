/*
 * Turns a download request Intent into a background DownloadRunnable thread and skips requests
 * whose file name is already in progress. handleDownloadRequest reads the URL, folder, name, MD5,
 * type and version extras. It records a DownloadInfo in the static downloadMap under the file name
 * and then starts the thread. DownloadRunnable removes that entry in its finally block, so a name
 * stays blocked only while its task runs. The listener is reached by the runnable through this
 * object.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// DownloadDispatcher 用于下载
public final class DownloadDispatcher extends ContextHelper {
    /**
     * Shared by all dispatcher instances and guarded by synchronizing on the map itself. Keys are
     * file names and values are DownloadInfo records.
     */
    static final Map downloadMap = new HashMap();  // 静态成员，记录正在下载的文件
    DownloadListener listener;
    // Construct the downloader instance.
    public DownloadDispatcher(DownloadListener listener, Context context) {
        super(context);
        this.listener = listener;
    }

    // 下载任务开始 由service 触发
    public final void handleDownloadRequest(Intent intent) {
        String urlpath = intent.getStringExtra("urlpath");  // 下载地址
        String filename = intent.getStringExtra("filename");// 下载后文件名
        String filepath = intent.getStringExtra("filepath"); // 下载文件所在文件夹
        String md5 = intent.getStringExtra("md5");// 文件的 MD5值
        // String concatenation turns a null folder into the text null, so a missing filepath extra
        // gives a path like null/a.apk.
        final String filePathName = filepath + File.separator + filename; // 生成完整路径
        final String type = intent.getStringExtra("type");  // 文件类型
        final String version = intent.getStringExtra("version"); // 文件版本
        final boolean force = intent.getBooleanExtra("force",false);
        final String size = intent.getStringExtra("size");
        Log.d("DownloadService","url:" + urlpath
                          + " fileName:" + filename
                          + "  dir:"+filepath);

        // 判断是否已经在下载
        synchronized (downloadMap) {
            if (downloadMap.containsKey(filename)) {//文件名
                Log.d("DownloadService","already in map " + filename);
                return;
            }
            DownloadInfo info = new DownloadInfo(type,force,urlpath,version,size,md5);
            downloadMap.put(filename, info);
            Log.d("DownloadService","put into downloadMap " + filename);
        }

        // 开始下载
        Thread newThread =  new Thread(new DownloadRunnable(this,type,filepath,filePathName,urlpath,filename,md5,version));
        newThread.start();

    }

}
