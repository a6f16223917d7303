/*
 * Base in-call activity that inflates the InCallBinding layout, keeps the screen on, shows over
 * the lock screen and starts with the system bars hidden in immersive mode. showSystemBars and
 * hideSystemBars toggle the bars, and isInPipModeActive reports picture-in-picture on API 26 and
 * later. waitingForVideosLayout is looked up by id once the content view is set.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.databinding.InCallBinding

open class InCallActivity2 : AppCompatActivity() {
    lateinit var inCallBinding: InCallBinding
    var onTouchListener: View.OnTouchListener? = null
    var waitingForVideosLayout: RelativeLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These three deprecated flags wake the device and show the activity over the keyguard
        // when the call screen opens.
        @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        inCallBinding = InCallBinding.inflate(layoutInflater, null, false)
        setContentView(inCallBinding.root)

        // Looked up only after setContentView, and null if the layout has no view with this id.
        waitingForVideosLayout = findViewById(R.id.waitingForVideos)
        inCallBinding.mainMenuButton.requestFocus()
        hideSystemBars()
    }

    fun hideSystemBars() {
        // Without an insets controller the method returns before any flags are changed.
        val windowInsetsController = ViewCompat.getWindowInsetsController(window.decorView) ?: return
        // Configure the behavior of the hidden system bars
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Hide the system bars.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
            or View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
            or View.SYSTEM_UI_FLAG_IMMERSIVE)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun isInPipModeActive(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInPictureInPictureMode
        } else {
            false
        }
    }

    fun showSystemBars() {
        // Clearing systemUiVisibility first removes the immersive flags even when no insets
        // controller is available.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        val windowInsetsController = ViewCompat.getWindowInsetsController(window.decorView) ?: return
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }
}
