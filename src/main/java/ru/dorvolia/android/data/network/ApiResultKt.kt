@file:JvmName("ApiResultKt")

package ru.dorvolia.android.data.network

/**
 * This is true only for retryable connection failures or 5xx responses, and a null status never
 * matches.
 */
val ApiResult.Failure.canRecoverConnection: Boolean
    get() = retryable && (connectionFailure || statusCode in 500..599)
