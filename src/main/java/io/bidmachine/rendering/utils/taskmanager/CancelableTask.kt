/*
 * Cancellation only sets a flag that nothing clears, so once an instance is cancelled, every later
 * run() is a no-op.
 */
package io.bidmachine.rendering.utils.taskmanager

/**
 * A task whose run() does its work unless cancel() came first.
 */
abstract class CancelableTask : Runnable {
    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    override fun run() {
        // @Volatile lets a cancel from another thread be seen here, but a cancel that arrives
        // after this check cannot stop a runTask already under way.
        if (!cancelled) {
            runTask()
        }
    }

    protected abstract fun runTask()
}
