/*
 * A Handler bound to the main looper; the service argument is not kept.
 */
package com.galtenor.open;

import android.os.Handler;
import android.os.Looper;

// 主线程 Handler，用于延时执行 DownloadComponentService 的回调
final class DownloadHandler extends Handler {
    DownloadHandler(DownloadComponentService service) {
        super(Looper.getMainLooper());
    }
}
