package ru.dorvolia.android.testing

import org.robolectric.RobolectricTestRunner

/**
 * Robolectric with the backend stand-in started first, so the application that Robolectric creates
 * before each test (DorvoliaApplication, as the manifest names it) already talks to it.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        TestBackend.start()
    }
}
