package app.media

import android.os.SystemClock

/**
 * 节流器：在 [intervalMs] 间隔内重复调用 [tryAcquire] 只允许一次触发。
 *
 * 用法：
 * ```
 * val throttle = Throttle(intervalMs = 500)
 * if (throttle.tryAcquire()) { doSomething() }
 * ```
 */
class Throttle(private var intervalMs: Int = 500) {
    /**
     * Starts at construction time, so calls within intervalMs of creation are refused.
     */
    private var lastTriggerTime: Long = SystemClock.elapsedRealtime()

    /**
     * 现在是否可以执行。成功时自动刷新触发时间。
     */
    fun tryAcquire(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Strictly greater: a call exactly intervalMs later is still refused. elapsedRealtime is
        // unaffected by wall-clock changes.
        if (now - lastTriggerTime > intervalMs) {
            lastTriggerTime = now
            return true
        }
        return false
    }
}
