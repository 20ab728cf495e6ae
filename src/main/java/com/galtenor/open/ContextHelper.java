/*
 * Wraps a Context and forwards preference lookup, system-service lookup and broadcast sending to
 * it. Subclasses such as DownloadDispatcher reach the Context through these final methods.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// ContextHelper 是一个辅助类，封装了对 Context 的常用操作。
public class ContextHelper {
    /**
     * Not null-checked; each forwarding method dereferences it directly.
     */
    Context context;

    public ContextHelper(Context context){
        this.context = context;
    }
    // 得到 SharedPreferences ，若 SP 文件不存在则创建。
    public final SharedPreferences getPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    // 按名称获取系统服务。
    public final Object getSystemServiceByName(String name){
        return context.getSystemService(name);
    }

    public final void broadcast(Intent intent){
        context.sendBroadcast(intent);
    }

}
