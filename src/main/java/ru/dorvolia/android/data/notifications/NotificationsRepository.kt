package ru.dorvolia.android.data.notifications

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import java.util.concurrent.Executor

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The listener runs on the thread that completes the task.
 */
suspend fun <T> Task<T>.awaitPushTask(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener(Executor { it.run() }, OnCompleteListener { task ->
        if (!continuation.isActive) return@OnCompleteListener
        // A cancelled task has no exception, so a generic error is raised instead.
        if (task.isSuccessful) continuation.resume(task.result)
        else continuation.resumeWithException(
            task.exception ?: IllegalStateException("Ошибка регистрации уведомлений"),
        )
    })
}
