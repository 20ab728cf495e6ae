/*
 * Downloads one file over HttpURLConnection into a folder, resuming from a partial local file with
 * a Range request, and reports progress, completion and errors as broadcasts. Tasks whose type is
 * null or apk get the error and progress broadcasts. A shell task is saved as shell.zip.dload,
 * checked against its MD5 and unpacked into .platformcache/tmp/shell. Its plain files are then
 * copied into .platformcache before its version is saved and an updating flag is set. Every
 * non-shell type records finished and gets the finished broadcast. The finally block removes the
 * file name from DownloadDispatcher.downloadMap and calls onFinish, pairing with onStart at the
 * top.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

// 单个文件的下载任务 实现了 Runnable 接口，用于新建线程
final class DownloadRunnable implements Runnable {
    final DownloadDispatcher dispatcher; // 分发器
    final String type;      // 下载的类型标记
    final String dir;       // 下载文件所在文件夹
    /**
     * Built by the dispatcher as dir plus separator plus fileName. Shell tasks do not use it and
     * write to a fixed name in dir instead.
     */
    final String filePath;  // 下载文件保存路径
    final String url;       // 下载地址
    final  String fileName; // 下载后文件名
    /**
     * Compared only for the shell type; for other types it is just copied into the finished
     * broadcast.
     */
    final String md5;       // 文件的 MD5值
    /**
     * Saved through GameUtil only for shell tasks; otherwise it is only passed along in the
     * finished broadcast.
     */
    final String version;   // 文件的版本号

    // 构造函数需要传入 DownloadDispatcher 对象
    DownloadRunnable(DownloadDispatcher dispatcher, String type, String filepath, String filePathName, String urlpath, String fileName, String md5, String version) {
        this.dispatcher = dispatcher;
        this.type = type;
        this.dir = filepath;
        this.filePath = filePathName;
        this.url = urlpath;
        this.fileName = fileName;
        this.md5 = md5;
        this.version = version;
    }

    // 下载任务
    @Override
    public final void run() {

        // Paired with onFinish in the finally block below.
        dispatcher.listener.onStart(this);

        // 记录下载状态。type 是类型标记
        if(this.type == null || this.type.equals("apk"))
            dispatcher.getPreferences("excl_lb_kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatusOpen", "downloading").commit();

        // Copy buffer for the network loop, so each read moves at most 1024 bytes.
        byte data[] = new byte[1024];
        String pkgname = dispatcher.context.getPackageName(); // 包名
        try {
            // 创建下载到本地的文件夹
            File downloadDir = new File(dir);
            // The mkdirs result is ignored and isDirectory decides, so a folder that already
            // exists passes.
            downloadDir.mkdirs();
            if (!downloadDir.isDirectory()) {
                if(this.type == null || this.type.equals("apk")){
                    int resId = dispatcher.context.getResources().getIdentifier("lebian_ds_error_create_dir_failed", "string", pkgname);
                    Intent intent = new Intent("com.galtenor.open.download.error");
                    intent.putExtra("error", dispatcher.context.getResources().getString(resId));
                    dispatcher.broadcast(intent);
                }
                return; // 创建下载文件夹失败
            }

            // Only an IOException from starting the process aborts the task. The chmod exit status
            // is neither waited for nor read.
            try {
                String chmod755Cmd = "chmod 755 " + dir;
                Runtime.getRuntime().exec(chmod755Cmd); // 执行命令
            } catch (IOException e) {
                e.printStackTrace();
                if(this.type == null || this.type.equals("apk")){
                    int resId = dispatcher.context.getResources().getIdentifier("lebian_ds_error_create_dir_failed", "string", pkgname);
                    Intent intent = new Intent("com.galtenor.open.download.error");
                    intent.putExtra("error", dispatcher.context.getResources().getString(resId));
                    dispatcher.broadcast(intent);
                }
                return; // 设置文件权限失败
            }

            String downloadFilePath = filePath;  // 下载文件保存路径
            // Shell packages are always saved as shell.zip.dload in dir whatever fileName is, so a
            // partial file left by one shell task is resumed by the next one in the same folder.
            if(this.type != null && this.type.equals("shell")){
                downloadFilePath = this.dir + File.separator + "shell.zip" + ".dload"; // 下载 shell
            }
            File downloadFile = new File(downloadFilePath);

            URL target = new URL(url); // java.net提供的URL


            HttpURLConnection conn = (HttpURLConnection) target.openConnection();

            // 设置链接超时时间
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            // 不使用GZIP压缩
            conn.setRequestProperty("Accept-Encoding", "identity");

            int downloadSize = 0;//已下载的大小
            // Resume case: bytes are requested from the current local length onward. For example,
            // a 40000-byte partial file sends Range: bytes=40000-.
            if (downloadFile.exists()) {
                // The int cast limits the resumable length to Integer.MAX_VALUE bytes.
                downloadSize = (int) downloadFile.length();
                conn.setRequestProperty("Range", "bytes=" + downloadSize + "-");
                // Reading the response code sends the request. Anything other than 206 means the
                // range was not honoured, so a fresh request without Range is opened to compare
                // the full length.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    // 重新建立连接
                    conn.disconnect();
                    conn = (HttpURLConnection) target.openConnection();
                    conn.setRequestProperty("Accept-Encoding", "identity");

                    // A local file already equal to the full length counts as complete: apk tasks
                    // record finished and broadcast, and every type returns here without writing,
                    // unpacking or MD5 checking.
                    if (downloadSize == conn.getContentLength()) {
                        // 完成下载的工作
                        if(this.type == null || this.type.equals("apk")){ // apk 需要有状态记录和广播
                            dispatcher.getPreferences("excl_lb_kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatusOpen", "finished").commit();
                            Intent intent = new Intent("com.galtenor.open.download.finished");
                            intent.putExtra("filepath", dir);
                            intent.putExtra("filename", this.fileName);
                            intent.putExtra("urlpath", url);
                            intent.putExtra("md5", md5);
                            intent.putExtra("type", type);
                            intent.putExtra("version", version);
                            dispatcher.broadcast(intent);
                        }
                        conn.disconnect();
                        return;
                    } else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        int resId = dispatcher.context.getResources().getIdentifier("lebian_network_error", "string", pkgname);
                        if(this.type == null || this.type.equals("apk")){
                            Intent intent = new Intent("com.galtenor.open.download.error");
                            intent.putExtra("error", dispatcher.context.getResources().getString(resId));
                            dispatcher.broadcast(intent);
                        }
                        conn.disconnect();
                        return;
                    } else { // 服务器不支持断点续传或本地文件比服务器上的大，重新下载
                        downloadFile.delete();
                        downloadSize = 0;
                    }
                }
            }

            // For a 206 reply the content length is the remaining byte count, so adding
            // downloadSize gives the full size. For example, 60000 remaining plus 40000 local
            // gives 100000. An unknown length of -1 makes this sum wrong, but progress is then
            // suppressed below.
            int totalSize = conn.getContentLength() + downloadSize; // 获取输入流大小

            // 创建输入输出流
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());//网络流
            RandomAccessFile rsFile = new RandomAccessFile(downloadFile, "rw");//本地文件流
            // Seeks so new bytes append after the existing ones; after a restart downloadSize is 0
            // and writing starts at the beginning.
            rsFile.seek(downloadSize);//跳到已下载的位置

            int count = 0, progress = 0;
            // 循环不断读取字节
            while ((count = bis.read(data)) != -1) {
                downloadSize += count;
                rsFile.write(data, 0, count);//写入本地文件流
                // 和上次进度不等，就通知接收者更新进度
                int p = (int) ((float) downloadSize / totalSize * 100);
                // Broadcasts only when the whole percent changes, so a task sends at most about
                // one hundred progress intents. It sends none when the server gave no length.
                if (p != progress && conn.getContentLength() > 0) { // 没有长度时无法计算进度
                    progress = p;
                    // A value of 100 is recorded but not broadcast; completion is reported by the
                    // finished broadcast later.
                    if(progress == 100){ // 进度为 100 时不广播

                    }else if(this.type == null || this.type.equals("apk")){
                        Log.d("DownloadService", "publishProgress entered" + " progress:" + progress);
                        Intent intent = new Intent("com.galtenor.open.download.progress");
                        intent.putExtra("progress", progress);
                        dispatcher.broadcast(intent);
                    }
                }
            }

            //输入输出流，关闭链接
            conn.disconnect();
            bis.close();
            rsFile.close();
            //更改文件权限
            String chmod755Cmd = "chmod 755 " + downloadFilePath;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(chmod755Cmd);
            if(this.type != null && this.type.equals("shell")){
                // A null md5 skips verification. A mismatch deletes the archive and returns
                // without unpacking, without the version save and without any broadcast.
                if (md5 != null && !md5.equals(GameUtil.getIntance().computeFileMd5(downloadFilePath))) {
                    new File(downloadFilePath).delete(); // MD5 不符，不解压
                    return;
                }
                String path = "/data/data/" + dispatcher.context.getPackageName()
                        + "/.platformcache";
                File chmodFile = new File(path);
                if (!chmodFile.exists() || !chmodFile.isDirectory()) {
                    chmodFile.mkdir();
                }

                String tmpshellDir = path + "/tmp/shell";
                chmodFile = new File(tmpshellDir);
                // Only plain files in tmp/shell are cleared before unpacking. Subfolders from
                // earlier runs remain, and matching entries overwrite their files.
                if (chmodFile.exists() && chmodFile.isDirectory()) {
                    File items[] = chmodFile.listFiles();
                    for (int j = 0; j < items.length; j++) {
                        if (items[j].exists() && !items[j].isDirectory()) {
                            items[j].delete();  // 删除temp目录中的文件（不包括子文件夹）
                        }
                    }
                } else {
                    chmodFile.mkdir();
                }

                // 开始解压文件
                try {
                    String targetDirTo = tmpshellDir + "/";
                    // targetDirTo already ends with a slash, so a separator is appended only on a
                    // platform whose separator differs.
                    if (!targetDirTo.endsWith(File.separator))
                        targetDirTo += File.separator;

                    ZipFile zipFile = new ZipFile(new File(downloadFilePath));
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();

                    final int BUFFER = 1024;
                    int count1;
                    byte buffer[] = new byte[BUFFER];
                    // The canonical target with a trailing separator is the prefix every entry
                    // must resolve under.
                    String canonicalTargetDir = new File(targetDirTo).getCanonicalPath() + File.separator;

                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String entryName = entry.getName();
                        // Rejects any entry that resolves outside the target folder, such as ../x.
                        // The ZipException is caught below, which deletes the archive, while
                        // entries already extracted stay in place.
                        if (!new File(targetDirTo + entryName).getCanonicalPath().startsWith(canonicalTargetDir)) {
                            zipFile.close();
                            throw new ZipException("invalid zip entry: " + entryName);
                        }
                        // Directory entries only create their folder, and mkdir makes one level.
                        // Parents of files are created separately below.
                        if (entry.isDirectory()) {
                            entryName = targetDirTo + entryName;
                            File dirFile = new File(entryName);
                            dirFile.mkdir();
                            continue;
                        }

                        // Parent folders are created for each file, so nested entries unpack even
                        // when their directory entries come later or are absent.
                        new File(targetDirTo + entry.getName()).getParentFile()
                                .mkdirs();
                        OutputStream os = new BufferedOutputStream(
                                new FileOutputStream(targetDirTo + entry.getName()));
                        InputStream is = new BufferedInputStream(
                                zipFile.getInputStream(entry));
                        while ((count1 = is.read(buffer, 0, BUFFER)) != -1) {
                            os.write(buffer, 0, count1);
                        }
                        os.flush();
                        os.close();
                        is.close();
                    }

                    zipFile.close();
                } catch (ZipException e) { // 解压异常删除文件
                    new File(downloadFilePath).delete();
                    return;
                } catch (IOException e) {
                    new File(downloadFilePath).delete();
                    return;
                }

                // 解压shell文件到真实目录， 在dex和jar之外的文件都赋予755权限
                File dirFile = new File(tmpshellDir);
                // Copies only top-level plain files other than .dex and .jar from tmp/shell into
                // .platformcache, replacing existing copies. The .dex and .jar files and all
                // subfolders stay in tmp/shell.
                if (dirFile.exists() && dirFile.isDirectory()) {
                    String directory = "/data/data/" + dispatcher.context.getPackageName()
                            + "/.platformcache/";
                    File[] files = dirFile.listFiles(); // 下载的目录下的的所有文件
                    int fileLen = files.length;
                    for (int i = 0; i < fileLen; i++) {
                        String to = directory + files[i].getName();
                        File toFile = new File(to);
                        // Every entry not ending in .dex gets 755 here, including .jar files and
                        // folders.
                        if (!files[i].getName().endsWith(".dex")) { // 不是 .dex 结尾， 需要改变权限
                            runtime.exec("chmod 755 "
                                    + files[i].getAbsolutePath());
                        }
                        if (files[i].isDirectory()) { // 如果是文件夹就跳过

                        } else if (files[i].getName().endsWith(".dex")) {

                        } else if (files[i].getName().endsWith(".jar")) {

                        } else {
                            if (toFile.exists())
                                toFile.delete();
                            GameUtil.getIntance().copyFile(
                                    files[i].getAbsoluteFile(), toFile);
                            runtime.exec("chmod 755 " + to);
                        }
                    }
                }
                GameUtil.getIntance().setContext(dispatcher.context);
                GameUtil.getIntance().saveShellVersionToFile(version);
                new File(downloadFilePath).delete();
                // On API 11 and above, MODE_MULTI_PROCESS makes other processes reload
                // excl_lb_shell. The updating flag is set only after the unpack and copy succeed.
                SharedPreferences.Editor editor = dispatcher.getPreferences("excl_lb_shell", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit();
                editor.putBoolean("updating", true);
                editor.commit();
            }
            // Every non-shell type, not only apk, records finished and sends the finished intent
            // with the same extras as the early completion path.
            if(!"shell".equals(this.type)){
                // 发送完成广播状态
                dispatcher.getPreferences("excl_lb_kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatusOpen", "finished").commit();
                Intent intent = new Intent("com.galtenor.open.download.finished");
                intent.putExtra("filepath", dir);
                intent.putExtra("filename", this.fileName);
                intent.putExtra("urlpath", url);
                intent.putExtra("md5", md5);
                intent.putExtra("type", type);
                intent.putExtra("version", version);
                dispatcher.broadcast(intent);
            }

        } catch (Exception e) {
            if (this.type == null || this.type.equals("apk")) {
                int resId = dispatcher.context.getResources().getIdentifier("lebian_ds_error_dload_failed", "string", pkgname);
                Intent intent = new Intent("com.galtenor.open.download.error");
                intent.putExtra("error", dispatcher.context.getResources().getString(resId));
                dispatcher.broadcast(intent);
            }
        } finally {
            // Removing the entry under the same lock as handleDownloadRequest lets a new request
            // for this file name start another task.
            synchronized (DownloadDispatcher.downloadMap) {
                DownloadDispatcher.downloadMap.remove(this.fileName);
            }
            dispatcher.listener.onFinish(this);
        }
    }
}
