/*
 * Extracts the native libraries of a plugin apk for the first device ABI that has any, then
 * returns a DexClassLoader over that apk whose parent is the class loader that loaded this class.
 * The lazily created singleton holds no state, so getInstance only gives callers a shared object.
 * sdkExists is a static check for the shell version file that GameUtil.saveShellVersionToFile
 * writes in the platform cache directory.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galtenor.open.GameUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

// 平台 SDK：shell 是否已安装，游戏插件的 dexopt
public final class GameSdk {
    private static GameSdk instance = null;

    /**
     * Synchronized so that two threads calling it at once cannot each create an instance.
     */
    public static synchronized GameSdk getInstance() {
        if (instance == null) {
            instance = new GameSdk();
        }
        return instance;
    }

    // shell 版本文件存在即 SDK 已安装
    public static boolean sdkExists(Context context) {
        return new File(GameUtil.getPlatformCacheDir(context), GameUtil.SHELL_VERSION_FILE).exists();
    }

    // 把 apk 中本机 abi 的 so 解压到 libDir，并在 optDir 中为 apk 建立类加载器
    public ClassLoader doDexOpt(String apk, String optDir, String libDir) {
        try {
            ZipFile zip = new ZipFile(apk);
            try {
                // Build.SUPPORTED_ABIS is in order of preference, and the loop stops at the first
                // ABI whose lib folder has at least one .so. For example, on a device listing
                // arm64-v8a then armeabi-v7a, an apk with only armeabi-v7a libraries gets those.
                for (String abi : Build.SUPPORTED_ABIS) {
                    String prefix = "lib/" + abi + "/";
                    boolean found = false;
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String name = entry.getName();
                        // Only files directly under lib/<abi>/ are taken, because no slash may
                        // follow the prefix. So lib/arm64-v8a/sub/x.so is skipped, and
                        // lib/arm64-v8a/libgame.so is written as libDir/libgame.so.
                        if (name.startsWith(prefix) && name.endsWith(".so") && name.indexOf('/', prefix.length()) < 0) {
                            found = true;
                            InputStream is = zip.getInputStream(entry);
                            try {
                                // libDir must already exist, since FileOutputStream creates no
                                // folders; a file of the same name is overwritten.
                                OutputStream os = new FileOutputStream(new File(libDir, name.substring(prefix.length())));
                                try {
                                    GameUtil.copy(is, os);
                                } finally {
                                    os.close();
                                }
                            } finally {
                                is.close();
                            }
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            } finally {
                zip.close();
            }
        } catch (Exception e) {
            Log.d("GameSdk", "extract libs of " + apk + " failed: " + e);
        }
        return new DexClassLoader(apk, optDir, libDir, GameSdk.class.getClassLoader());
    }
}
