package ru.dorvolia.android.testing

import stubs.backend.BackendStub

/** Starts the backend stand-in once per test JVM on a free localhost port and points the app at it. */
object TestBackend {
    val stub: BackendStub by lazy {
        BackendStub.start(0).also { System.setProperty("dorvolia.api.origin", it.baseUrl()) }
    }

    fun start(): String = stub.baseUrl()
}
