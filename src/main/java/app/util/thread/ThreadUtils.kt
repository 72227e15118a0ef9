/*
 * Routes blocks to the main or disk-IO thread through ArchTaskExecutor; the post helpers always
 * hand the block off, while the run helpers may run it inline.
 */
package app.util.thread

import android.annotation.SuppressLint
import android.os.Looper

import androidx.arch.core.executor.ArchTaskExecutor

fun postToMainThread(block: () -> Unit) = executeOnMainThread {
    block()
}

fun postToIoThread(block: () -> Unit) = executeOnIoThread {
    block()
}

/**
 * 子线程 [runnable]
 * */
@SuppressLint("RestrictedApi")
fun executeOnIoThread(runnable: () -> Unit) {
    ArchTaskExecutor.getInstance().executeOnDiskIO(runnable)
}

/**
 * UI线程  [runnable]
 * */
@SuppressLint("RestrictedApi")
fun executeOnMainThread(runnable: () -> Unit) {
    ArchTaskExecutor.getInstance().executeOnMainThread(runnable)
}

fun runOnMain(block: () -> Unit) {
    // On the main looper the block runs synchronously before runOnMain returns; otherwise it is
    // queued to the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block.invoke()
    } else {
        postToMainThread(block)
    }
}

fun runOffMain(block: () -> Unit) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
        block.invoke()
    } else {
        postToIoThread(block)
    }
}
