/*
 * Reports whether external storage is mounted for reading and writing, which decides whether
 * ConfigManager.findDirWithSpace tries the external root.
 */
package com.galtenor.open;

import android.os.Environment;

// 外部存储状态
final class StorageHelper {
    // 外部存储已挂载
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
