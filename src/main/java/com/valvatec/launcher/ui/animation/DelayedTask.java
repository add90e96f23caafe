/*
 * Runs a callback once on a Handler after a deadline. A later scheduleIn only moves the deadline,
 * and the pending run re-posts itself until the deadline passes.
 */
package com.valvatec.launcher.ui.animation;

import android.os.Handler;

/**
 * 可重复使用的延迟任务辅助类。到达截止时间后执行一次回调，
 * 然后标记为非活动状态。
 */
public final class DelayedTask implements Runnable {

    /**
     * 回调接口，当延迟时间到达时调用。
     */
    public interface Callback {
        /**
         * 延迟时间已到。
         */
        void onExpired();
    }

    private Callback callback;
    private boolean active = false;
    private long deadline;
    private boolean scheduled;
    /**
     * Created with the constructing thread's Looper, so the callback runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * 设置回调。
     * @param callback 当延迟过期时执行的回调
     */
    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 安排在给定延迟后执行回调。
     * @param delay 运行前的延迟时间（毫秒）
     */
    public final void scheduleIn(long delay) {
        // Example: scheduleIn(500) at t=0, then scheduleIn(500) at t=300. No second post is made.
        // The run at t=500 re-posts for 300 ms and fires at t=800.
        long now = System.currentTimeMillis();
        active = true;
        deadline = now + delay;
        if (!scheduled) {
            handler.postDelayed(this, deadline - now);
            scheduled = true;
        }
    }

    /**
     * 取消延迟回调。
     */
    public final void cancel() {
        // The pending post is left in the queue. A deadline of 0 makes that run do nothing.
        deadline = 0;
        active = false;
    }

    @Override
    public final void run() {
        scheduled = false;
        if (deadline != 0) {
            long now = System.currentTimeMillis();
            if (deadline > now) {
                handler.postDelayed(this, Math.max(0, deadline - now));
                scheduled = true;
            } else {
                active = false;
                if (callback != null) callback.onExpired();
            }
        }
    }

    /**
     * 延迟回调是否处于活动状态。
     * @return 活动状态时为 true
     */
    public final boolean isActive() {
        return active;
    }
}
