/*
 * Packages MediaCatalogApi.workAvailability as a function reference object bound to a receiver, so
 * the call can be passed around and invoked later with a list of Long values.
 */
package ru.dorvolia.android.ui.library

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.dorvolia.android.data.media.MediaCatalogApi
import ru.dorvolia.android.data.media.MediaWorkAvailability
import ru.dorvolia.android.data.network.ApiResult

/**
 * Arity 2 counts the list plus the coroutine Continuation seen in the JVM signature string; the
 * receiver is kept untyped.
 */
internal class WorkAvailabilityRef(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        MediaCatalogApi::class.java,
        "workAvailability",
        "workAvailability(Ljava/util/List;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ) {

    /**
     * The cast happens at call time, so a receiver that is not a MediaCatalogApi throws
     * ClassCastException here.
     */
    suspend operator fun invoke(p1: List<Long>): ApiResult<MediaWorkAvailability> =
        (this.receiver as MediaCatalogApi).workAvailability(p1)
}
