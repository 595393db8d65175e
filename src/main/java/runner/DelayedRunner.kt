/*
 * prepare must run before runDelayed, whose handler!! throws otherwise. start must run for
 * destroyed activities to be cleaned up.
 */
package runner

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Runs blocks on the main thread after a delay, and drops those of an activity that is destroyed
 * before they run.
 */
object DelayedRunner {
    private var handler: Handler? = null
    /**
     * For each activity, the runnables that are posted but have not run yet.
     */
    private val pending = HashMap<Activity, MutableList<Runnable>>()

    fun prepare() {
        handler = Handler(Looper.getMainLooper())
    }

    fun start(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {
                // Removes the list and every still-posted runnable in it, so none of them runs
                // after destruction.
                pending.remove(activity)?.forEach { handler?.removeCallbacks(it) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    fun runDelayed(activity: Activity, delayMillis: Long, block: () -> Unit) {
        // The list stays in the map, even when empty, until the activity is destroyed.
        val blocks = pending.getOrPut(activity) { mutableListOf() }
        val runnable = object : Runnable {
            override fun run() {
                // Leaves the list before running, so a later destroy does not try to cancel it.
                // Example: with two posted and one already run, destroy cancels only the other.
                blocks.remove(this)
                block()
            }
        }
        blocks.add(runnable)
        handler!!.postDelayed(runnable, delayMillis)
    }
}
