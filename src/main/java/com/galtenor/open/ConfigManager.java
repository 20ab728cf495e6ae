/*
 * Reads and writes component configurations as Properties files, asks the update server for the
 * game list, and tracks the game id that another process records as running. queryGames downloads
 * a JSON array and turns each object into a ConfigEntry through the same toEntry path that
 * readConfig uses. It keeps the entries whose version differs from the matching local .cfg. Paths
 * hang off an internal or external root from getRoot; its game_res/3rd/ folder holds the jar/ and
 * config/ subfolders that removeOldLib deletes from. Methods that need a Context read it from the
 * GameUtil singleton, so GameUtil.setContext must be called first.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

// 游戏组件配置的读写、更新查询和运行状态
public final class ConfigManager {
    private static ConfigManager instance = null;
    /**
     * Cached copy of the running game id; refresh replaces it, and isUpgrade refreshes before each
     * comparison.
     */
    private String runningGameId = null;

    private ConfigManager() {
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    private static Context getContext() {
        return GameUtil.getIntance().context;
    }

    // 从 .cfg 文件读取配置
    static ConfigEntry readConfig(String path) throws java.io.IOException {
        Properties properties = new Properties();
        // A file that cannot be opened or read throws to the caller, unlike writeConfig, which
        // logs the error and goes on.
        InputStream is = new FileInputStream(path);
        try {
            properties.load(is);
        } finally {
            is.close();
        }
        // savePath comes from the file itself here, whereas queryGames passes in a path that it
        // builds.
        return toEntry(properties, properties.getProperty("savePath"));
    }

    // 把配置写入 .cfg 文件；overwrite 为 false 时已存在的文件保持不变
    static void writeConfig(String path, ConfigEntry entry, boolean overwrite) {
        File file = new File(path);
        // With overwrite false, an existing file is left as it is and nothing is written.
        if (!overwrite && file.exists()) {
            return;
        }
        // Parent folders are created so that FileOutputStream can open the file.
        file.getParentFile().mkdirs();
        Properties properties = new Properties();
        String[][] values = {{"gameid", entry.gameId}, {"gamelib", entry.gameLib}, {"gamename", entry.gameName},
                {"urlpath", entry.urlPath}, {"savePath", entry.savePath}, {"filePath", entry.filePath},
                {"size", String.valueOf(entry.size)}, {"version", entry.version}, {"level", entry.level},
                {"status", entry.status}, {"forceUpdate", entry.forceUpdate}, {"patch", String.valueOf(entry.patch)},
                {"omd5", entry.oldMd5}, {"nmd5", entry.newMd5}, {"dmd5", entry.downloadMd5},
                {"autodl", String.valueOf(entry.autoDownload)}, {"flag", String.valueOf(entry.flags)},
                {"notifytitle", entry.title}, {"notifymsg", entry.msg}};
        for (String[] value : values) {
            // Properties rejects null values, so null fields are left out. toEntry reads them back
            // as null, or as 0 and false for the number and boolean keys.
            if (value[1] != null) {
                properties.setProperty(value[0], value[1]);
            }
        }
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                properties.store(os, null);
            } finally {
                os.close();
            }
        } catch (java.io.IOException e) {
            Log.e("ConfigManager", "writeConfig " + path + " failed: " + e);
        }
    }

    private static ConfigEntry toEntry(Properties values, String savePath) {
        String size = values.getProperty("size");
        String flag = values.getProperty("flag");
        // Numbers are parsed strictly: a size of "abc" throws NumberFormatException, while a
        // missing size gives 0.
        return new ConfigEntry(values.getProperty("gameid"), values.getProperty("gamelib"), values.getProperty("gamename"),
                values.getProperty("urlpath"), savePath, values.getProperty("filePath"), size == null ? 0L : Long.parseLong(size),
                values.getProperty("version"), values.getProperty("level"), "1", values.getProperty("forceUpdate"),
                Boolean.parseBoolean(values.getProperty("patch")), values.getProperty("omd5"), values.getProperty("nmd5"),
                values.getProperty("dmd5"), Boolean.parseBoolean(values.getProperty("autodl")),
                flag == null ? 0 : Integer.parseInt(flag), values.getProperty("notifytitle"), values.getProperty("notifymsg"));
    }

    private static String getRoot(boolean external) {
        String packageName = getContext().getPackageName();
        // The external root is a hidden folder named after the package on shared storage, as in
        // <external>/.<pkg>/, and the internal root is /data/data/<pkg>/. Both end with a slash,
        // so callers append subpaths directly.
        if (external) {
            return Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
        }
        return "/data/data/" + packageName + "/";
    }

    // 向服务器查询可更新的游戏，返回本地没有或版本不同的组件；出错时返回 null
    List<ConfigEntry> queryGames(int dir, int platform) {
        Context context = getContext();
        try {
            // The host comes from the manifest meta-data spare_domain; if that is absent, string
            // concatenation puts the text null in the host part.
            String url = "http://" + GameUtil.getSpareDomain(context) + "/gameupdate.php?pkg="
                    + URLEncoder.encode(context.getPackageName(), "UTF-8") + "&dir=" + dir + "&platform=" + platform;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The connect and the read each time out after one minute.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // HttpURLConnection.getInputStream throws for HTTP error codes of 400 and up, so such
            // a reply ends in the catch and returns null.
            InputStream is = connection.getInputStream();
            try {
                GameUtil.copy(is, body);
            } finally {
                is.close();
                connection.disconnect();
            }
            JSONArray games = new JSONArray(body.toString("UTF-8"));
            // A dir of 3 selects the external root; any other value selects the internal one.
            String root = getRoot(dir == 3) + "game_res/3rd/";
            List<ConfigEntry> result = new ArrayList<ConfigEntry>();
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.getJSONObject(i);
                Properties values = new Properties();
                Iterator<String> keys = game.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns every JSON value into text, so numeric size and flag become
                    // strings for toEntry to parse. A non-numeric size makes toEntry throw, and
                    // the whole query then returns null.
                    values.setProperty(key, game.optString(key));
                }
                // For gamelib "abc" on the internal root, savePath becomes
                // /data/data/<pkg>/game_res/3rd/jar/abc.jar.tmp.
                ConfigEntry entry = toEntry(values, root + "jar/" + game.getString("gamelib") + ".jar.tmp");
                File cfg = new File(root + "config/" + entry.gameLib + ".cfg");
                // A game is listed when there is no local .cfg, when the server gives no version,
                // or when the versions differ as strings; for example, "1.2" and "1.2.0" count as
                // different. A local .cfg that cannot be read throws, and the query returns null.
                if (!cfg.exists() || entry.version == null || !entry.version.equals(readConfig(cfg.getPath()).version)) {
                    result.add(entry);
                }
            }
            Log.d("ConfigManager", "queryGames " + games.length() + " listed, " + result.size() + " to update");
            return result;
        } catch (Exception e) {
            Log.d("ConfigManager", "queryGames failed: " + e);
            return null;
        }
    }

    // 重新读取运行中的游戏（由其他进程写入）
    void refresh() {
        // On API 11 and up, MODE_MULTI_PROCESS makes SharedPreferences reload from disk, so a
        // value written by another process is seen. Older versions use MODE_PRIVATE.
        runningGameId = getContext().getSharedPreferences("excl_lb_gameInfo",
                Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
                .getString("runningGameId", null);
    }

    // 是否是正在运行的游戏的更新
    boolean isUpgrade(String gameId) {
        refresh();
        // A null id is never an upgrade, even when no game is running.
        return gameId != null && gameId.equals(runningGameId);
    }

    // 该包的进程是否在前台
    boolean isTopActivity(String packageName) {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The process name must match exactly, so a package's ":sub" processes do not
                // count.
                if (process.processName.equals(packageName)
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    String getUid() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // 第一个有 size 字节可用空间的根目录（先内部存储，后外部存储），以 / 结尾
    String findDirWithSpace(long size) {
        // Internal storage is always tried first; external storage is tried second, and only when
        // it is mounted.
        boolean[] roots = StorageHelper.isAvailable() ? new boolean[] {false, true} : new boolean[] {false};
        for (boolean external : roots) {
            File dir = new File(getRoot(external));
            dir.mkdirs();
            // getUsableSpace gives 0 for a path that does not exist, which is why the folder is
            // made first. A hit returns, for example, /data/data/<pkg>/, because getPath drops the
            // trailing slash and one is added back.
            if (GameUtil.getFreeSpace(dir) >= size) {
                return dir.getPath() + "/";
            }
        }
        // Null when neither root has size bytes free.
        return null;
    }

    // 删除旧的组件和它的配置
    static void removeOldLib(String gameDir, String lib) {
        // gameDir must end with a slash; the delete results are ignored, so a missing file is not
        // an error.
        new File(gameDir + "jar/" + lib + ".jar").delete();
        new File(gameDir + "config/" + lib + ".cfg").delete();
    }
}
