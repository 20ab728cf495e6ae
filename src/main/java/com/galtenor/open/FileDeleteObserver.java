/*
 * Watches one directory for DELETE events and, when the named file inside it is removed, kills
 * processes through GameUtil according to the type given at construction. Type 1 calls
 * killThirdProcesses, type 2 calls killAllProcesses, and any other value only logs. FileObserver
 * reports events only after startWatching has been called on the instance.
 */
package com.galtenor.open;

import android.os.FileObserver;
import android.util.Log;

// 监视目录下指定文件的删除状态
public final class FileDeleteObserver extends FileObserver {
    private String targetFile = null;
    private int targetType = 0; // 文件删除后执行的操作类型

    public FileDeleteObserver(String parentDir, String file, int type) {
        super(parentDir, FileObserver.DELETE);
        targetFile = file;
        targetType = type;
        Log.d("FileListener", "path=" + parentDir + " file:" + file + " type:" + type);
    }

    @Override
    public final void onEvent(int event, String path) {
        // Masks off extra flag bits so the switch compares the bare event code.
        event &= FileObserver.ALL_EVENTS;
        Log.d("FileListener", "onEvent event:" + event + " path:" + path);
        switch (event) {
            case FileObserver.DELETE:
                Log.d("FileListener",
                        "FileObserver.DELETE" + " path=" + path);
                // FileObserver passes the name relative to the watched directory, so targetFile
                // must be a bare file name, not a full path.
                if (path.equals(targetFile)) { // 文件被删除
                    Log.d("FileListener",
                            "FileObserver.DELETE" + " targetFile deleted");

                    switch (targetType) {
                        case 1: {
                            GameUtil.getIntance().killThirdProcesses();
                            break;
                        }

                        case 2: {
                            GameUtil.getIntance().killAllProcesses();
                            break;
                        }
                    }
                }
                break;
        }
    }
}
