/*
 * Models a network call's outcome as a value or a described failure, and decides whether a failure
 * is worth retrying as a connection problem.
 */
@file:JvmName("ApiResultKt")

package ru.dorvolia.android.data.network

sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    data class Failure(
        val message: String,
        val retryable: Boolean = true,
        val statusCode: Int? = null,
        val connectionFailure: Boolean = false,
    ) : ApiResult<Nothing> {
        // The spelling some callers use for retryable.
        constructor(message: String, retriable: Boolean) : this(message, retryable = retriable)
    }
}

/**
 * Example: a retryable 503 gives true; a 404 gives false.
 */
val ApiResult.Failure.canRecoverConnection: Boolean
    get() = retryable && (connectionFailure || statusCode in 500..599)
