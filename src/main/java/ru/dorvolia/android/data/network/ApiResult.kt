package ru.dorvolia.android.data.network

sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    /**
     * A failure counts as retryable unless a caller explicitly sets retryable to false.
     */
    data class Failure(
        val message: String,
        val retryable: Boolean = true,
        val statusCode: Int? = null,
        val connectionFailure: Boolean = false,
    ) : ApiResult<Nothing>
}
