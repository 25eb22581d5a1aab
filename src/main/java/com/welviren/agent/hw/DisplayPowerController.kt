package com.welviren.agent.hw

import android.content.Context
import android.view.KeyEvent
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.RootShell

/**
 * Turns the panel on/off through root: hardware backlight nodes first, then the
 * framebuffer blank node, then wakeup/sleep key events. If none works the result
 * is "software".
 *
 * This controller reports which method was used.
 */
class DisplayPowerController(private val context: Context) {

    /** Which path the last call used. */
    @Volatile var lastMethod: String = "software"
        private set

    fun tvOn(): String = setScreen(on = true)
    fun tvOff(): String = setScreen(on = false)

    private fun setScreen(on: Boolean): String {
        // First path that succeeds wins; later ones are not tried.
        lastMethod = when {
            tryBacklight(on) -> "backlight"
            tryFramebufferBlank(on) -> "fb-blank"
            tryScreenPower(on) -> "screen-power"
            else -> "software"
        }
        // "software" means no write here succeeded and the screen state is unchanged.
        if (lastMethod == "software") {
            AppLog.i(TAG, "no privileged screen-power — software blank (${if (on) "on" else "off"})")
        } else {
            AppLog.i(TAG, "screen ${if (on) "on" else "off"} via $lastMethod")
        }
        return lastMethod
    }

    private fun tryBacklight(on: Boolean): Boolean {
        // Backlight sysfs nodes; write a sensible on/off value to each.
        val cmds = if (on) {
            listOf(
                "echo 0 > /sys/class/aml_bl/power",
                "echo 0 > /sys/class/backlight/aml-bl/bl_power",
                "cat /sys/class/backlight/aml-bl/max_brightness > /sys/class/backlight/aml-bl/brightness"
            )
        } else {
            listOf(
                "echo 1 > /sys/class/aml_bl/power",
                "echo 4 > /sys/class/backlight/aml-bl/bl_power",
                "echo 0 > /sys/class/backlight/aml-bl/brightness"
            )
        }
        var ok = false
        // Every node is written even after a success; true if any single write succeeded.
        for (c in cmds) {
            // OK is echoed only when the write succeeded; null output counts as failure.
            val out = RootShell.exec("$c 2>/dev/null && echo OK")
            if (out?.contains("OK") == true) ok = true
        }
        return ok
    }

    private fun tryFramebufferBlank(on: Boolean): Boolean {
        val out = RootShell.exec("echo ${if (on) 0 else 1} > /sys/class/graphics/fb0/blank 2>/dev/null && echo OK")
        return out?.contains("OK") == true
    }

    /** Wakeup/sleep key events through su; used only if the node writes above failed. */
    private fun tryScreenPower(on: Boolean): Boolean = try {
        // Success means su exited with status 0; a missing su answers null and yields false.
        RootShell.exec("input keyevent ${if (on) KeyEvent.KEYCODE_WAKEUP else KeyEvent.KEYCODE_SLEEP}") != null
    } catch (e: Exception) {
        AppLog.d(TAG, "screen-power unavailable: ${e.message}")
        false
    }

    companion object { private const val TAG = "DisplayPower" }
}
