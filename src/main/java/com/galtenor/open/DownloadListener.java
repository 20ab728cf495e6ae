package com.galtenor.open;

/**
 * Listener notified when a task starts or finishes.
 */
public interface DownloadListener {

    /**
     * The flag variants carry an int chosen by the caller; UpdateCallback passes 1.
     */
    void onStart(Object l);

    void onStartWithFlag(Object l,int flag);

    void onFinish(Object l);

    void onFinishWithFlag(Object l,int flag);

}
// End of interface DownloadListener.
