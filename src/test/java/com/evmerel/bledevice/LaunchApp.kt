/*
 * Launches the app's launcher activity under Robolectric, which runs it through create, start and
 * resume. It then prints the application and activity class names and every visible text on the
 * screen, walking down the view tree from the window's decor view.
 */
package com.evmerel.bledevice

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.evmerel.bledevice.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the launcher under Robolectric, created through the manifest's
 * application, and what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("== ${splash.application.javaClass.simpleName} started ${splash.javaClass.simpleName} ==")
        printTexts(splash.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view hides its whole subtree, so returning here skips all of its descendants as
        // well.
        if (view.visibility != View.VISIBLE) return
        // Button extends TextView, so its branch must come first or buttons would print without
        // their brackets.
        when (view) {
            is Button -> println("[ ${view.text} ]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
