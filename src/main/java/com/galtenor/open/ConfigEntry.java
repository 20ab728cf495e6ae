/*
 * Holds one game component's settings as mutable fields. ConfigManager.writeConfig saves each
 * non-null field under a fixed key, and ConfigManager.toEntry fills them back from a .cfg file or
 * from a server reply.
 */
package com.galtenor.open;

// 一个游戏组件的下载配置，保存为 .cfg 文件
final class ConfigEntry {
    String gameId;
    String gameLib;
    String gameName;
    String urlPath;
    String savePath;
    String filePath;
    long size;
    String version;
    String level;
    /**
     * Entries built by ConfigManager.toEntry always get "1" here, whatever the file or the server
     * says.
     */
    String status;
    String forceUpdate;
    /**
     * Stored as "true" or "false" and read back with Boolean.parseBoolean, so any other text, or a
     * missing key, reads as false; the same holds for autoDownload.
     */
    boolean patch;
    String oldMd5;
    String newMd5;
    String downloadMd5;
    boolean autoDownload;
    /**
     * Saved under the key flag; a missing key reads back as 0.
     */
    int flags;
    String title;
    String msg;

    ConfigEntry(String gameId, String gameLib, String gameName, String urlPath, String savePath, String filePath,
            long size, String version, String level, String status, String forceUpdate, boolean patch, String oldMd5,
            String newMd5, String downloadMd5, boolean autoDownload, int flags, String title, String msg) {
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.gameName = gameName;
        this.urlPath = urlPath;
        this.savePath = savePath;
        this.filePath = filePath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.status = status;
        this.forceUpdate = forceUpdate;
        this.patch = patch;
        this.oldMd5 = oldMd5;
        this.newMd5 = newMd5;
        this.downloadMd5 = downloadMd5;
        this.autoDownload = autoDownload;
        this.flags = flags;
        this.title = title;
        this.msg = msg;
    }
}
