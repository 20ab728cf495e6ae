/*
 * Once BGService.timerStopped is set, cancels the service's Timer and clears the reference so
 * later checks see no timer.
 */
package com.galtenor.open;

import java.util.TimerTask;

// 定时检查服务是否要求停止定时器
final class ServiceTimerTask extends TimerTask {
    final BGService service;

    ServiceTimerTask(BGService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (BGService.timerStopped && service.timer != null) {
            service.timer.cancel();
            service.timer = null;
        }
    }
}
