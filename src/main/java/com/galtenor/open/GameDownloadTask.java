/*
 * Runs one component download on a worker thread: it fetches the file with at most five attempts,
 * checks its MD5, and in patch mode rebuilds the full jar from a base file and the downloaded
 * patch. It then moves the jar, any dex output and the config file into their final or staged
 * "/3rd/ready/" locations and records the result in shared preferences. Control passes from the
 * listener's onStart through DownloadComponentService's static downloadFile, then through a chain
 * of checks where each failure publishes an error and returns early. It shares static state with
 * DownloadComponentService: downloadMap, notifiedSet and the canceled, isActive and error flags,
 * with the two collections guarded by synchronized blocks. The finally block clears notifications,
 * flags and the map entry and calls onFinish on every exit, including early returns.
 */
package com.galtenor.open;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.notification.NotificationBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏下载任务
 */
final class GameDownloadTask implements Runnable {
    /**
     * Path of the downloaded file; it must contain "jar/", because the config path is cut at that
     * point.
     */
    final String sourcePath;
    final String libName;
    /**
     * Negative means no progress or completion notification is shown for this task, apart from the
     * flag bit tested near the end.
     */
    final int notificationType;
    /**
     * Starting progress for the first notification; negative values are shown as 0.
     */
    final int progress;
    final Intent intent;
    /**
     * When set, a mobile connection fails the task at once without downloading.
     */
    final boolean wifiOnly;
    final String url;
    final String gameId;
    final String version;
    final String level;
    final boolean autoDownload;
    /**
     * In patch mode the downloaded file is a patch, checked against expectedMd5 and applied to a
     * base whose MD5 is oldMd5 to give a jar whose MD5 must be newMd5.
     */
    final boolean patchMode;
    final String newMd5;
    final String expectedMd5;
    final GameUtil gameUtil;
    final String oldMd5;
    final ConfigManager configManager;
    /**
     * Bit 14 (value 16384) forces the completion notification even when notificationType is
     * negative.
     */
    final int flags;
    final String notifyTitle;
    final String notifyMsg;
    final DownloadComponentService downloadService;
    /**
     * Only stores the arguments; all of the work happens in run.
     */
    GameDownloadTask(DownloadComponentService service, String sourcePath, String libName, int notificationType, int progress, Intent intent,
            boolean wifiOnly, String url, String gameId, String version, String level, boolean autoDownload, boolean patchMode,
            String newMd5, String expectedMd5, GameUtil gameUtil, String oldMd5, ConfigManager configManager,int flags, String notifyTitle,
            String notifyMsg
            ) {
        downloadService = service;
        this.sourcePath = sourcePath;
        this.libName = libName;
        this.notificationType = notificationType;
        this.progress = progress;
        this.intent = intent;
        this.wifiOnly = wifiOnly;
        this.url = url;
        this.gameId = gameId;
        this.version = version;
        this.level = level;
        this.autoDownload = autoDownload;
        this.patchMode = patchMode;
        this.newMd5 = newMd5;
        this.expectedMd5 = expectedMd5;
        this.gameUtil = gameUtil;
        this.oldMd5 = oldMd5;
        this.configManager = configManager;
        this.flags = flags;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
    }

    @Override
    public final void run() {
        try {
            try {
                downloadService.listener.onStart(this);
                DownloadComponentService.isActive = true;
                Exception ex = null;
                // Cuts sourcePath at "jar/" and adds the config name, so
                // "/x/game_res/3rd/jar/abc.jar" gives "/x/game_res/3rd/downloading/abc.cfg". A
                // path without "jar/" makes substring throw, and the outer catch then reports a
                // download error.
                String configPath = sourcePath.substring(0, sourcePath.indexOf("jar/")) + "downloading/" + libName + ".cfg";
                if (notificationType >= 0) {
                    downloadService.updateNotification(progress < 0 ? 0 : progress, notificationType, intent);
                }
                int i = 0;
                int attempt;
                Exception lastError;
                // The retry loop allows at most five attempts. Trace with the third attempt
                // succeeding: i=0 gives attempt 1, which fails and sets i=1; attempt 2 fails and
                // sets i=2; attempt 3 succeeds and breaks with attempt=3, so the check after the
                // loop does not throw.
                while (true) {
                    attempt = i + 1;
                    // Reached only after five failures (i=5), so attempt is 6 and the last failure
                    // is carried out for the throw below.
                    if (i >= 5) {
                        lastError = ex;
                        break;
                    }
                    try {
                        Log.e("DownloadComponentService", "try download " + libName + " (" + attempt + ")");
                        if (wifiOnly && downloadService.isOnMobileNetwork()) {
                            // no download over a mobile network, handled like exhausted retries
                            attempt = 6;
                        } else {
                            // The hash passed for verification is newMd5 in patch mode and
                            // expectedMd5 otherwise.
                            DownloadComponentService.downloadFile(downloadService, url, sourcePath, gameId, version, level, autoDownload,
                                    libName, patchMode ? newMd5 : expectedMd5, notificationType, intent);
                        }
                        // After success this may still hold an earlier failure, but attempt stays
                        // at or below 5, so it is never thrown.
                        lastError = ex;
                    } catch (Exception e) {
                        lastError = e;
                        lastError.printStackTrace();
                        // On cancellation the loop breaks with attempt at or below 5, so control
                        // skips the throw and reaches the cancel branch below.
                        if (!DownloadComponentService.canceled) {
                            // retry unless the download was cancelled
                            ex = lastError;
                            i = attempt;
                            continue;
                        }
                    }
                    break;
                }

                // An attempt value above 5 means either five failures or the wifi-only refusal.
                // The network status is saved, and the outer catch turns the throw into the
                // generic download error.
                if (attempt > 5) {
                    if (lastError == null) {
                        // The wifi-only refusal on the first pass has no recorded exception, so an
                        // empty one is made just to leave through the catch.
                        lastError = new Exception();
                    }
                    downloadService.saveDownloadStatus(DownloadComponentService.networkType);
                    throw lastError;
                }
                // Removes the task from the map and updates the service state here. The finally
                // block repeats both steps, and removing an already missing key has no further
                // effect.
                if (DownloadComponentService.canceled) {
                    synchronized (DownloadComponentService.downloadMap) {
                        DownloadComponentService.downloadMap.remove(gameId);
                        if (DownloadComponentService.downloadMap.size() == 0) {
                            DownloadComponentService.updateServiceState();
                        }
                    }
                    Log.d("DownloadComponentService", "mCancelled  " + gameId);
                    DownloadComponentService.publishStopped();
                    return;
                }

                String packageName = downloadService.context.getPackageName();
                String targetPath = sourcePath;
                // Progress is set to 95 before hashing the file, which can take noticeable time
                // for a large file.
                downloadService.publishProgress(gameId,95,version,level,libName,notificationType,intent);
                String downloadedMd5 = GameUtil.getIntance().computeFileMd5(sourcePath);
                // The check is skipped when either hash is null, so a missing expected hash or a
                // failed hash computation lets the file through. On a mismatch, the file and its
                // pending config are deleted so the next run starts over.
                if ((expectedMd5 != null) && (downloadedMd5 != null) && !expectedMd5.equals(downloadedMd5)) {
                    Log.d("DownloadComponentService", "downloaded file md5 mismatch: real=" + downloadedMd5 + " expected=" + expectedMd5);
                    new File(this.sourcePath).delete();
                    new File(configPath).delete();
                    int errorId = downloadService.context.getResources().getIdentifier("lebian_MD5_mismatch", "string", packageName);
                    downloadService.publishError(gameId, downloadService.context.getResources().getString(errorId));
                    return;
                }

                // A patch needs a base copy: first the installed jar, internal path first and then
                // external storage when available. If no jar copy matches, the host app's own
                // package file is tried.
                if (patchMode) {
                    List<String> paths = new ArrayList<String>();
                    paths.add("/data/data/" + downloadService.context.getPackageName() + "/game_res/3rd/jar/");
                    if (StorageHelper.isAvailable()) {
                        paths.add(Environment.getExternalStorageDirectory().toString() + "/." + downloadService.context.getPackageName() + "/game_res/3rd/jar/");
                    }
                    String origFilePathForPatch = null;
                    String origFileMd5ForPatch = null;
                    for (String p : paths) {
                        String tmpPath = p + libName + ".jar";
                        File tmpFile = new File(tmpPath);
                        if (tmpFile.exists()) {
                            origFileMd5ForPatch = gameUtil.computeFileMd5(tmpPath);
                            Log.d("DownloadComponentService", "apk=" + tmpPath + ", apkMd5=" + origFileMd5ForPatch + ", omd5=" + oldMd5 + ", nmd5=" + newMd5);
                            // A copy whose hash equals oldMd5 becomes the base for the patch.
                            if (origFileMd5ForPatch != null && origFileMd5ForPatch.equals(oldMd5)) {
                                origFilePathForPatch = tmpPath;
                            } else if (origFileMd5ForPatch != null && origFileMd5ForPatch.equals(newMd5)) {
                                Log.d("DownloadComponentService", "already downloaded");
                                new File(sourcePath).delete();
                                String targetCfgPath = configPath.replace("/downloading/", "/config/");
                                // An existing final config wins, and the pending one is deleted
                                // instead of overwriting it.
                                if (!new File(targetCfgPath).exists()) {
                                    new File(targetCfgPath).getParentFile().mkdirs();
                                    new File(configPath).renameTo(new File(targetCfgPath));
                                } else {
                                    new File(configPath).delete();
                                }
                                PackageInfo packageInfo = gameUtil.getPackageInfo(tmpPath);
                                if (packageInfo != null && packageInfo.versionName != null) {
                                    SharedPreferences gameInfo = downloadService.getPreferences("excl_lb_gameInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                    gameInfo.edit().putString("newvername", packageInfo.versionName).commit();
                                }
                                SharedPreferences updateInfo = downloadService.getPreferences("excl_lb_updateInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                Editor updateInfoEditor = updateInfo.edit();
                                updateInfoEditor.remove("version");
                                updateInfoEditor.remove("level");
                                updateInfoEditor.commit();
                                if (!configManager.isUpgrade(gameId)) {
                                    SharedPreferences extractInfo = downloadService.getPreferences("excl_lb_extractInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                    Log.d("DownloadComponentService", "already gameId=" + gameId + ", gid=" + extractInfo.getString("gid", null) + ", gameLib=" + libName + ", targetPath=" + targetPath);
                                    final String id = extractInfo.getString("gid", null);
                                    // Extraction info is written only if no game id is recorded
                                    // yet or it is this game, so another game's record is never
                                    // replaced. "resExtracted" keeps the path up to "3rd/", so
                                    // "/x/game_res/3rd/jar/abc.jar" stores "/x/game_res/".
                                    if ((id == null) || gameId.equals(id)) {
                                        Editor extractInfoEditor = extractInfo.edit();
                                        extractInfoEditor.putString("components", libName + ".cfg");
                                        extractInfoEditor.putString("resExtracted", targetPath.substring(0, targetPath.indexOf("3rd/")));
                                        extractInfoEditor.putString("gid", gameId);
                                        extractInfoEditor.commit();
                                    }
                                }
                                downloadService.publishProgress(gameId,100,version,level,libName,notificationType,intent);
                                return;
                            }
                            // only the first existing copy is checked
                            break;
                        }
                    }
                    if (origFilePathForPatch == null) {
                        // Falls back to the host application's own package file as the patch base
                        // when its hash equals oldMd5.
                        String inMd5 = gameUtil.computeFileMd5(downloadService.context.getApplicationContext().getPackageResourcePath());
                        String inApkPath = downloadService.context.getApplicationContext().getPackageResourcePath();
                        Log.d("DownloadComponentService", "inapk=" + inApkPath + ", apkMd5=" + inMd5 + ", omd5=" + oldMd5 + ", nmd5=" + newMd5);
                        if (inMd5 != null && inMd5.equals(oldMd5)) {
                            origFilePathForPatch = inApkPath;
                        }
                    }
                    // With no usable base the patch cannot be applied, so the patch and its config
                    // are deleted and an error is published.
                    if (origFilePathForPatch == null) {
                        Log.d("DownloadComponentService", "orig file for patch " + sourcePath + " missing or md5 mismatch");
                        int errorId = downloadService.context.getResources().getIdentifier("lebian_MD5_of_original_file_mismatch", "string", packageName);
                        downloadService.publishError(gameId, downloadService.context.getResources().getString(errorId));
                        new File(this.sourcePath).delete();
                        new File(configPath).delete();
                        return;
                    }

                    File origFile = new File(origFilePathForPatch);
                    long origFileLength = origFile.length();
                    File patchFile = new File(sourcePath);
                    long patchFileLength = patchFile.length();
                    // Asks for room for the base plus the patch, for example 40 MB plus 5 MB
                    // requests 45 MB. The result is joined to "game_res/..." with no separator, so
                    // it must end with "/".
                    String generatedLocation = configManager.findDirWithSpace(origFileLength + patchFileLength);
                    Log.d("DownloadComponentService", "targetDir=" + generatedLocation);
                    if (generatedLocation == null) {
                        Log.d("DownloadComponentService", "space not enough for generating new apk file");
                        int errorId = downloadService.context.getResources().getIdentifier("lebian_space_not_enough_for_generating_new_apk_file", "string",
                                packageName);
                        downloadService.publishError(gameId, downloadService.context.getResources().getString(errorId));
                        return;
                    }
                    downloadService.publishProgress(gameId,99,version,level,libName,notificationType,intent);
                    Log.d("DownloadComponentService", "applying patch gameId=" + gameId);
                    // Marks the game as having a patch in progress; the finally block removes it
                    // again whenever patchMode is set.
                    synchronized (DownloadComponentService.notifiedSet) {
                        if (!DownloadComponentService.notifiedSet.contains(gameId)) {
                            DownloadComponentService.notifiedSet.add(gameId);
                        }
                    }
                    String newFilePath = generatedLocation + "game_res/3rd/jar/" + libName + "_new.jar";
                    targetPath = newFilePath;
                    File newFile = new File(newFilePath);
                    newFile.getParentFile().mkdirs();
                    // Clears any leftover output from an earlier run before the patch writes the
                    // new file.
                    newFile.delete();
                    if (!downloadService.upgradeByPatch(origFilePathForPatch, oldMd5, newFilePath, newMd5, sourcePath, 0)) {
                        Log.d("DownloadComponentService", "apply patch failed");
                        int errorId = downloadService.context.getResources().getIdentifier("lebian_apply_patch_failed", "string", packageName);
                        downloadService.publishError(gameId, downloadService.context.getResources().getString(errorId));
                        return;
                    }
                    String newFileMd5 = gameUtil.computeFileMd5(newFilePath);
                    // Unlike the download check, a null hash counts as a mismatch here, so an
                    // unreadable output is rejected. The output, the patch and the pending config
                    // are all removed.
                    if (newFileMd5 == null || !newFileMd5.equals(newMd5)) {
                        Log.d("DownloadComponentService", "new file md5 mismatch");
                        newFile.delete();
                        new File(this.sourcePath).delete();
                        new File(configPath).delete();
                        int errorId = downloadService.context.getResources().getIdentifier("lebian_new_file_md5_mismatch", "string", packageName);
                        downloadService.publishError(gameId, downloadService.context.getResources().getString(errorId));
                        return;
                    }
                }
                // For a game that is not an upgrade, the new jar is dex-optimised at once into
                // gameplugins/<libName>, and the crash preferences are cleared. In patch mode
                // targetPath is the new "_new.jar"; otherwise it is the downloaded sourcePath.
                if (!configManager.isUpgrade(gameId)) {
                    Log.d("DownloadComponentService", "dexopting...");
                    String gamePluginDir = "/data/data/" + downloadService.context.getPackageName() + "/gameplugins/" + libName;
                    String targetPluginDir = gamePluginDir + "/lib";
                    new File(targetPluginDir).mkdirs();
                    GameSdk.getInstance().doDexOpt(targetPath, gamePluginDir, targetPluginDir);
                    downloadService.getPreferences("excl_lb_crash", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().clear().commit();
                } else {
                    // An upgrade only counts a background check when the host app is not in front.
                    // The pending check is removed before it is posted again, so only one check
                    // waits, 300000 ms (five minutes) ahead.
                    if (configManager.isTopActivity(downloadService.context.getPackageName()) == false) {
                        ++downloadService.bgCheckCount;
                    }
                    Log.d("DownloadComponentService", "bgCheck=" + downloadService.bgCheckCount);
                    downloadService.handler.removeCallbacks(downloadService.checkRunnable);
                    downloadService.listener.onStartWithFlag(downloadService, 1);
                    downloadService.handler.postDelayed(downloadService.checkRunnable, 300000);
                }
                String newConfigPath = configPath.replace("/downloading/", "/config/");
                String targetPath1;
                String targetPath2;
                if (patchMode) {
                    new File(this.sourcePath).delete();
                    // Strips from the last "_" to turn ".../jar/abc_new.jar" into
                    // ".../jar/abc.jar" and ".../jar/abc.cfg". The config name then maps to
                    // ".../config/abc.cfg".
                    targetPath1 = targetPath.substring(0, targetPath.lastIndexOf("_")) + ".jar";
                    targetPath2 = targetPath.substring(0, targetPath.lastIndexOf("_")) + ".cfg";
                    newConfigPath = targetPath2.replace("/jar/", "/config/");
                    // Upgrades are staged under "/3rd/ready/" rather than replacing the installed
                    // jar, so both parent directories are created first.
                    if (configManager.isUpgrade(gameId)) {
                        targetPath1 = targetPath1.replace("/3rd/", "/3rd/ready/");
                        newConfigPath = newConfigPath.replace("/3rd/", "/3rd/ready/");
                        new File(targetPath1).getParentFile().mkdirs();
                        new File(newConfigPath).getParentFile().mkdirs();
                    } else {
                        // Before the installed jar is replaced, the running processes are stopped
                        // through killThirdProcesses. Any dex output named after the temporary jar
                        // is then renamed to match the final jar name.
                        gameUtil.killThirdProcesses();
                        String gamePluginDir = "/data/data/" + downloadService.context.getPackageName() + "/gameplugins/" + libName;
                        // Takes the file name with its leading slash, so ".../jar/abc_new.jar"
                        // gives "/abc_new.jar". That yields oOrig ".../abc_new.jar.dex" and oDest
                        // ".../abc.dex".
                        String jarName = targetPath.substring(targetPath.lastIndexOf("/"), targetPath.lastIndexOf(".jar") + 4);
                        String oOrig;
                        String oDest;
                        // Below API level 14 the optimised file uses the ".odex" suffix; from
                        // level 14 on it uses ".dex".
                        if (android.os.Build.VERSION.SDK_INT < 14) {
                            oOrig = gamePluginDir + jarName + ".odex";
                            oDest = gamePluginDir + targetPath1.substring(targetPath1.lastIndexOf("/"), targetPath1.lastIndexOf(".jar")) + ".odex";
                        } else {
                            oOrig = gamePluginDir + jarName + ".dex";
                            oDest = gamePluginDir + targetPath1.substring(targetPath1.lastIndexOf("/"), targetPath1.lastIndexOf(".jar")) + ".dex";
                        }
                        File of = new File(oOrig);
                        if (of.exists() && targetPath1.endsWith(".jar")) {
                            of.renameTo(new File(oDest));
                        }
                    }
                    new File(targetPath).renameTo(new File(targetPath1));
                    Log.d("DownloadComponentService", "rename from " + targetPath + " to " + targetPath1);
                    // Success is judged by whether the target file exists, not by the result of
                    // renameTo.
                    if (!(new File(targetPath1).exists())) {
                        Log.d("DownloadComponentService", "rename from " + targetPath1 + " to " + targetPath1 + "failed");
                        int errorId = downloadService.context.getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
                        downloadService.publishError(gameId, downloadService.context.getResources().getString(errorId));
                        return;
                    }
                } else {
                    // Drops the last extension from the downloaded name, so ".../jar/abc.jar.tmp"
                    // becomes ".../jar/abc.jar". The code that follows depends on this result
                    // containing ".jar".
                    targetPath1 = sourcePath.substring(0, sourcePath.lastIndexOf("."));
                    if (configManager.isUpgrade(gameId)) {
                        targetPath1 = targetPath1.replace("/3rd/", "/3rd/ready/");
                        newConfigPath = newConfigPath.replace("/3rd/", "/3rd/ready/");
                        new File(targetPath1).getParentFile().mkdirs();
                        new File(newConfigPath).getParentFile().mkdirs();
                    } else {
                        gameUtil.killThirdProcesses();
                        String gamePluginDir = "/data/data/" + downloadService.context.getPackageName() + "/gameplugins/" + libName;
                        String oOrig;
                        String oDest;
                        if (android.os.Build.VERSION.SDK_INT < 14) {
                            // With targetPath1 ".../abc.jar", this gives oOrig
                            // "<dir>/abc.jar.odex" and oDest "<dir>/abc.odex", or the same pair
                            // with ".dex" from API level 14 on.
                            oOrig = gamePluginDir + targetPath1.substring(targetPath1.lastIndexOf("/")) + ".odex";
                            oDest = gamePluginDir + targetPath1.substring(targetPath1.lastIndexOf("/"), targetPath1.lastIndexOf(".jar")) + ".odex";
                        } else {
                            oOrig = gamePluginDir + targetPath1.substring(targetPath1.lastIndexOf("/")) + ".dex";
                            oDest = gamePluginDir + targetPath1.substring(targetPath1.lastIndexOf("/"), targetPath1.lastIndexOf(".jar")) + ".dex";
                        }
                        File of = new File(oOrig);
                        // The rename only happens when the source exists and the target ends in
                        // ".jar", so a missing dex file is not an error.
                        if (of.exists() && targetPath1.endsWith(".jar")) {
                            of.renameTo(new File(oDest));
                        }
                    }
                    Log.d("DownloadComponentService", "rename jar from " + sourcePath + " to " + targetPath1);
                    new File(sourcePath).renameTo(new File(targetPath1));
                    if (!(new File(targetPath1).exists())) {
                        Log.d("DownloadComponentService", "rename from " + sourcePath + " to " + targetPath1 + " failed");
                        int errorId = downloadService.context.getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
                        downloadService.publishError(gameId, downloadService.context.getResources().getString(errorId));
                        return;
                    }
                }

                // Compares the first path segment of the two paths. A base of "/sdcard/..." with a
                // patch under "/data/..." differs, so the pending config's filePath is moved into
                // the target jar's directory while keeping the downloaded file's name.
                if ((patchMode) && (!sourcePath.startsWith(targetPath1.substring(0, targetPath1.indexOf('/', 1))))) {
                    Log.d("DownloadComponentService", "target changed");
                    ConfigEntry entry = ConfigManager.readConfig(configPath);
                    entry.filePath = targetPath1.substring(0, targetPath1.lastIndexOf('/')) + sourcePath.substring(sourcePath.lastIndexOf('/'));
                    ConfigManager.writeConfig(configPath, entry, true);
                }

                // Applied after any rewrite above, so the config that reaches newConfigPath
                // carries the corrected filePath.
                DownloadComponentService.updateCfgFile(configPath, newConfigPath);
                Log.d("DownloadComponentService", "targetPath=" + targetPath1);
                // Same guarded write of extraction info as in the already-downloaded branch, now
                // using the final jar path.
                if (!configManager.isUpgrade(gameId)) {
                    SharedPreferences extractInfo = downloadService.getPreferences("excl_lb_extractInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    Log.d("DownloadComponentService", "gameId=" + gameId + ", gid=" + extractInfo.getString("gid", null) + ", gameLib=" + libName + ", targetPath=" + targetPath1);
                    final String id = extractInfo.getString("gid", null);
                    if (id == null || gameId.equals(id)) {
                        Editor extractInfoEditor = extractInfo.edit();
                        extractInfoEditor.putString("components", libName + ".cfg");
                        extractInfoEditor.putString("resExtracted", targetPath1.substring(0, targetPath1.indexOf("3rd/")));
                        extractInfoEditor.putString("gid", gameId);
                        extractInfoEditor.commit();
                    }
                }
                if (!configManager.isUpgrade(gameId)) {
                    String gameDir;
                    String internaldir = "/data/data/" + downloadService.context.getPackageName();
                    String externaldir = Environment.getExternalStorageDirectory().toString() + "/." + downloadService.context.getPackageName();

                    // Chooses the storage root that does not hold the new jar: a jar under
                    // "/data/" leads to the external game directory, and any other jar leads to
                    // the internal one. Old copies of the component are then removed from there.
                    if (targetPath1.startsWith("/data/")) {
                        gameDir = externaldir + "/game_res/3rd/";
                    } else {
                        gameDir = internaldir + "/game_res/3rd/";
                    }
                    ConfigManager.removeOldLib(gameDir, libName);
                }
                PackageInfo newGameInfo = gameUtil.getPackageInfo(targetPath1);
                if (newGameInfo != null) {
                    if (newGameInfo.versionName != null) {
                        SharedPreferences gameInfo = downloadService.getPreferences("excl_lb_gameInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        gameInfo.edit().putString("newvername", newGameInfo.versionName).commit();
                    }
                }
                // Clearing the pending version and level marks the announced update as done.
                SharedPreferences updateInfo = downloadService.getPreferences("excl_lb_updateInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                Editor updateInfoEditor = updateInfo.edit();
                updateInfoEditor.remove("version");
                updateInfoEditor.remove("level");
                updateInfoEditor.commit();
                PackageManager pm = null;
                ApplicationInfo ai = null;
                try {
                    pm = downloadService.context.getPackageManager();
                    ai = pm.getApplicationInfo(packageName, 0);
                } catch (NameNotFoundException e) {
                }
                // The host application's package path is the source for copyMetaInfo, which
                // targets the new jar. The version code is then read back from the new jar for the
                // report.
                String orig = ai.sourceDir;
                gameUtil.copyMetaInfo(orig, targetPath1);
                final int ver = gameUtil.getVerCodeFromApk(targetPath1);
                downloadService.publishProgress(gameId,100,version,level,libName,notificationType,intent);
                // Extra data for reportDownloadResult: the component name and the host package's
                // main channel.
                Map<String, String> meta = new HashMap<String, String>();
                meta.put("pkg", libName);
                meta.put("cpmeta", gameUtil.getApkMainCh());
                // A completion notification is posted when flag bit 14 is set or notifications are
                // enabled for this task.
                if (((flags & (1 << 14)) == 1 << 14) || notificationType >= 0) {
                    Intent intent = new Intent("com.galtenor.open.platform.gameplugin.action.START_FROM_SHORTCUT");
                    intent.setPackage(downloadService.context.getPackageName());
                    // Removes the "ready" staging segment, so the extra names the path where the
                    // jar is installed after staging.
                    intent.putExtra("extra.apk.path", targetPath1.replace("/3rd/ready/", "/3rd/"));
                    intent.putExtra("extra.orig.package", libName);
                    intent.putExtra("upgrade", configManager.isUpgrade(gameId));

                    NotificationManager nm = (NotificationManager) downloadService.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationBuilder notificationBuilder = new NotificationBuilder(downloadService.context);
                    String gameName = (String) pm.getApplicationLabel(ai);
                    int appIconId = 0;
                    try {
                        PackageManager hostPm = downloadService.context.getPackageManager();
                        ApplicationInfo appInfo = hostPm.getApplicationInfo(packageName, 0);
                        appIconId = appInfo.icon;
                    } catch (Exception e) {
                    }
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its extras on each finished download.
                    PendingIntent pi = PendingIntent.getService(downloadService.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The title uses notifyTitle when it is not empty, and the application label
                    // otherwise.
                    if (this.notifyTitle != null && this.notifyTitle.length() > 0) {
                        gameName = this.notifyTitle;
                    }
                    String message = this.notifyMsg;
                    // The message uses notifyMsg first, then the packaged string resource, then a
                    // fixed built-in text, so it is never empty.
                    if ((message == null) || (message.length() == 0)) {
                        message = downloadService.context.getString(downloadService.context.getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName));
                    }
                    if ((message == null) || (message.length() == 0)) {
                        message = "下载完成，进入游戏";
                    }
                    notificationBuilder.contentIntent = pi;
                    notificationBuilder.contentText = message;
                    notificationBuilder.contentTitle = gameName;
                    notificationBuilder.setIcon(appIconId).prepare();
                    Notification notification = notificationBuilder.build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // No sound, vibration or lights while the host app is in front; all three
                    // defaults otherwise.
                    if (ConfigManager.getInstance().isTopActivity(downloadService.context.getPackageName())) {
                        notification.defaults = 0;
                    } else {
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                    }
                    nm.notify(98, notification);
                }
                ((NotificationManager) downloadService.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(99);
                // Reports the version code read from the new jar and the hash that was verified:
                // newMd5 for a patch and expectedMd5 for a full download.
                DownloadComponentService.reportDownloadResult(downloadService, ver, patchMode ? newMd5 : expectedMd5,
                        autoDownload, meta);
            } catch (Exception e) {
                // Every exception lands here, including the deliberate throw after failed retries
                // and string-index errors from malformed paths, and each reports the same generic
                // download error.
                int errorId = downloadService.context.getResources().getIdentifier("lebian_Download_Error", "string", downloadService.context.getPackageName());
                downloadService.publishError(gameId, downloadService.context.getResources().getString(errorId));
                e.printStackTrace();
            }
        } finally {
            // Without a pending cancel notice the notification with id 99 is removed. When one is
            // pending and an error occurred, it is redrawn in state 2 with progress -1.
            if (!DownloadComponentService.notifyCancel) {
                ((NotificationManager) downloadService.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(99);
            } else if (DownloadComponentService.hasError) {
                if (notificationType >= 0) {
                    downloadService.updateNotification(-1, 2, intent);
                }
            }
            DownloadComponentService.releaseResources();
            DownloadComponentService.resetFlags();
            // Releases the patch marker set before the patch was applied.
            if (patchMode) {
                synchronized (DownloadComponentService.notifiedSet) {
                    if (DownloadComponentService.notifiedSet.contains(gameId)) {
                        DownloadComponentService.notifiedSet.remove(gameId);
                    }
                }
            }
            // isActive drops only when no other download remains in the map, and the service state
            // is updated either way.
            synchronized (DownloadComponentService.downloadMap) {
                DownloadComponentService.downloadMap.remove(gameId);
                if (DownloadComponentService.downloadMap.size() == 0) {
                    DownloadComponentService.isActive = false;
                }
                DownloadComponentService.updateServiceState();
            }
            downloadService.publishStop();
            // onFinish is the last call, after the shared state has been reset, matching the
            // onStart made at the beginning of run.
            downloadService.listener.onFinish(this);
        }
    }
}
