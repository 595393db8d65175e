/*
 * Shared helpers for status bar styling, toasts, fade transitions and checking whether a service
 * runs, plus the content setup in onCreate.
 */
package base

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * The screens' base: sets the content view from getLayoutResId and holds what they share.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutResId(): Int?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null id skips setContentView and leaves the subclass to set its own content.
        getLayoutResId()?.let { setContentView(it) }
    }

    /**
     * Draws the screen under a transparent status bar with dark icons; each toolbar is then padded
     * by getStatusBarHeight.
     */
    fun applyStatusBarStyle() {
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // The platform dimension is looked up by name. If it is absent, the id is 0 and the height
        // falls back to 0.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun showToast(message: String, isToast: Boolean) {
        // With isToast false the call shows nothing.
        if (isToast) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun openActivity(intent: Intent) {
        startActivity(intent)
        // Must follow startActivity so that it applies to that transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun applyExitTransition() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    @Suppress("DEPRECATION")
    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches on the fully qualified class name, and Int.MAX_VALUE asks for every running
        // entry.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
