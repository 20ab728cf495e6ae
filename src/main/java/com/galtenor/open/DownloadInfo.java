/*
 * Immutable record of one file being downloaded; size is kept as text.
 */
package com.galtenor.open;

// 正在下载的文件信息，保存在 DownloadDispatcher 的 downloadMap 中
final class DownloadInfo {
    final String type;
    final boolean force;
    final String urlpath;
    final String version;
    final String size;
    final String md5;

    DownloadInfo(String type, boolean force, String urlpath, String version, String size, String md5) {
        this.type = type;
        this.force = force;
        this.urlpath = urlpath;
        this.version = version;
        this.size = size;
        this.md5 = md5;
    }
}
