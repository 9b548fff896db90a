/*
 * Tracks which activities are currently resumed in a shared set and drives the foreground timer
 * from it. The timer is paused only once the set becomes empty.
 */
package ru.dorvolia.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ru.dorvolia.android.data.usage.ForegroundStatistics

internal class ForegroundLifecycleCallbacks(
    private val active: MutableSet<Activity>,
    private val timer: ForegroundStatistics,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    /**
     * Every resume calls resumed(), even if another activity is already in the set.
     */
    override fun onActivityResumed(activity: Activity) {
        active += activity
        timer.resumed()
    }

    /**
     * Example: with A and B resumed, the set is {A, B}; pausing A leaves {B} with no pause, then
     * pausing B empties it and calls paused().
     */
    override fun onActivityPaused(activity: Activity) {
        active -= activity
        if (active.isEmpty()) timer.paused()
    }

    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
    /**
     * The destroyed activity is removed here too; if the set is then empty, paused() is called.
     */
    override fun onActivityDestroyed(activity: Activity) {
        active -= activity
        if (active.isEmpty()) timer.paused()
    }
}
