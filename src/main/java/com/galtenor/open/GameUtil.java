/*
 * Helpers shared by the service, the config code and the plugin loader: manifest meta-data lookup,
 * stream and file copying, file MD5, apk version code, the shell version file and killing this
 * package's processes. The singleton carries the Context that setContext stores, and instance
 * methods and ConfigManager rely on it; static helpers take a Context or need none. copyMetaInfo
 * copies channel and asset config entries from the host apk into a plugin apk. It rebuilds the
 * plugin zip in a side file and renames that file over the original.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

// 工具类：设置项、文件、进程和 apk 信息
public final class GameUtil {
    // shell 版本文件，在 /data/data/<pkg>/.platformcache/ 下
    public static final String SHELL_VERSION_FILE = "shellversion";
    private static GameUtil instance = null;
    /**
     * Null until setContext is called; instance methods that use it throw NullPointerException
     * before then.
     */
    Context context;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized GameUtil getIntance() {
        if (instance == null) {
            instance = new GameUtil();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static String getPlatformCacheDir(Context context) {
        // Hard-coded path with a trailing slash, so callers can append file names or use it as a
        // parent folder.
        return "/data/data/" + context.getPackageName() + "/.platformcache/";
    }

    private static String getMetaData(Context context, String name) {
        try {
            // Reads the meta-data of the application element; the result is null if the key is
            // absent or the package is not found.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // a number-like value is stored as a number
            Object value = metaData == null ? null : metaData.get(name);
            // toString turns numeric values into digits, so a value stored as the number 1001
            // comes back as "1001".
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // 更新、下载和统计服务器的地址（manifest 的 spare_domain）
    static String getSpareDomain(Context context) {
        return getMetaData(context, "spare_domain");
    }

    // 主渠道号（manifest 的 main_chid）
    String getApkMainCh() {
        return getMetaData(context, "main_chid");
    }

    static long getFreeSpace(File file) {
        // Bytes usable by this app on that volume; 0 for a path that does not exist.
        return file.getUsableSpace();
    }

    void copyFile(File from, File to) throws IOException {
        // The destination is created or truncated, and both streams are closed even if the copy
        // fails.
        InputStream is = new FileInputStream(from);
        try {
            OutputStream os = new FileOutputStream(to);
            try {
                copy(is, os);
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream, and each partial read writes exactly the bytes
        // read. Neither stream is closed here; the caller owns both.
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
    }

    // 文件的 MD5（十六进制），不可读时返回 null
    String computeFileMd5(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // DigestInputStream updates the digest as bytes pass through, so reading to the end is
            // all the loop has to do.
            InputStream is = new DigestInputStream(new FileInputStream(path), digest);
            try {
                byte[] buffer = new byte[8192];
                while (is.read(buffer) != -1) {
                }
            } finally {
                is.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lower-case hex digits per byte give 32 characters; for example, the byte
                // 0x0a becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    PackageInfo getPackageInfo(String path) {
        // Parses an apk file that need not be installed; flags of 0 ask only for the basic fields.
        return context.getPackageManager().getPackageArchiveInfo(path, 0);
    }

    int getVerCodeFromApk(String path) {
        PackageInfo info = getPackageInfo(path);
        // 0 when the file cannot be parsed as an apk.
        return info == null ? 0 : info.versionCode;
    }

    void saveShellVersionToFile(String version) throws IOException {
        File dir = new File(getPlatformCacheDir(context));
        dir.mkdirs();
        OutputStream os = new FileOutputStream(new File(dir, SHELL_VERSION_FILE));
        try {
            // String.valueOf writes a null version as the text "null". The file is created or
            // overwritten; sdkExists checks for it and BGService watches it for deletion.
            os.write(String.valueOf(version).getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }

    private void killProcesses(boolean all) {
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // When no process list is returned, nothing is killed.
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The ":platform.gameplugin" process is always a target. With all set, the main
            // process and every other ":" process of the package are targets too, which can
            // include the caller's own process.
            if (process.processName.equals(packageName + ":platform.gameplugin")
                    || all && (process.processName.equals(packageName) || process.processName.startsWith(packageName + ":"))) {
                Log.d("GameUtil", "killProcess " + process.processName);
                Process.killProcess(process.pid);
            }
        }
    }

    // 结束游戏插件进程
    void killThirdProcesses() {
        killProcesses(false);
    }

    // 结束本包的所有进程
    void killAllProcesses() {
        killProcesses(true);
    }

    // 把宿主 apk 中的渠道和资源配置条目复制到插件 apk
    void copyMetaInfo(String hostApk, String pluginApk) {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        // Keys are entry names in the host apk and values are the names they get in the plugin.
        // AssetConfigMap entries override ChannelConfigMap ones that share a key.
        Map<String, String> names = new HashMap<String, String>(new ChannelConfigMap());
        names.putAll(new AssetConfigMap());
        try {
            ZipFile host = new ZipFile(hostApk);
            try {
                for (Map.Entry<String, String> name : names.entrySet()) {
                    ZipEntry entry = host.getEntry(name.getKey());
                    if (entry != null) {
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        InputStream is = host.getInputStream(entry);
                        try {
                            copy(is, bytes);
                        } finally {
                            is.close();
                        }
                        entries.put(name.getValue(), bytes.toByteArray());
                    }
                }
            } finally {
                host.close();
            }
            // If none of the names is found in the host, the plugin is left untouched.
            if (entries.isEmpty()) {
                return;
            }
            File plugin = new File(pluginApk);
            File tmp = new File(pluginApk + ".meta");
            ZipFile source = new ZipFile(plugin);
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
            try {
                Enumeration<? extends ZipEntry> all = source.entries();
                while (all.hasMoreElements()) {
                    ZipEntry entry = all.nextElement();
                    // Plugin entries that are being replaced are skipped so that no name appears
                    // twice. Every kept entry is rewritten under a fresh ZipEntry, so it is
                    // compressed again with ZipOutputStream defaults.
                    if (!entries.containsKey(entry.getName())) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        InputStream is = source.getInputStream(entry);
                        try {
                            copy(is, out);
                        } finally {
                            is.close();
                        }
                    }
                }
                // Replacement entries come after all the kept ones.
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    out.putNextEntry(new ZipEntry(entry.getKey()));
                    out.write(entry.getValue());
                }
            } finally {
                source.close();
                out.close();
            }
            // The plugin file changes only here, so an error while building the side file leaves
            // the original apk as it was.
            tmp.renameTo(plugin);
        } catch (Exception e) {
            Log.d("GameUtil", "copyMetaInfo " + hostApk + " -> " + pluginApk + ": " + e);
        }
    }
}
