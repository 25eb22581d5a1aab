package com.welviren.agent.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.welviren.agent.MainActivity
import kotlin.system.exitProcess

/**
 * Two independent recovery layers so the Player comes back on its own:
 *
 *  1. [installCrashHandler] — an uncaught exception anywhere in the agent process
 *     schedules the Player to relaunch ~1.5 s later, then lets the process die.
 *  2. [arm] — a 45 s alarm, re-armed by [WatchdogReceiver] on every tick, that
 *     relaunches the Player if it's not in the foreground.
 *
 * Exact alarms fall back to less precise ones when they can't be set.
 */
object Watchdog {
    private const val TAG = "Watchdog"
    const val ACTION_CHECK = "com.welviren.agent.WATCHDOG_CHECK"
    private const val CHECK_MS = 45_000L
    /**
     * Request codes are fixed, so each new alarm with the same PendingIntent replaces the pending
     * one instead of stacking.
     */
    private const val RC_RESTART = 1001
    private const val RC_CHECK = 1002

    fun installCrashHandler(context: Context) {
        val app = context.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Restart is scheduled before the previous handler runs, since that handler may end the
        // process and skip anything after it.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { AppLog.e(TAG, "uncaught in ${thread.name} — scheduling restart", e) }
            runCatching { scheduleRestart(app, 1500) }
            runCatching { prev?.uncaughtException(thread, e) }
            // Kill and exit so the process always dies, even when the previous handler returns or
            // is absent.
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(10)
        }
    }

    fun scheduleRestart(context: Context, delayMs: Long) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val at = System.currentTimeMillis() + delayMs
        val pi = activityPI(context)
        runCatching {
            // setExactAndAllowWhileIdle exists only from API 23; older devices get setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setExact(AlarmManager.RTC_WAKEUP, at, pi)
        }.onFailure { runCatching { am.set(AlarmManager.RTC_WAKEUP, at, pi) } }
    }

    fun arm(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // One-shot alarm 45 s ahead; it fires once unless re-armed.
        val at = System.currentTimeMillis() + CHECK_MS
        val pi = checkPI(context)
        // runCatching catches any Throwable, so each refusal falls back to a less precise alarm,
        // ending with plain set.
        runCatching {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }.onFailure {
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
                .onFailure { runCatching { am.set(AlarmManager.RTC_WAKEUP, at, pi) } }
        }
    }

    /**
     * Reads only Agent.playerVisible; the context is ignored.
     */
    fun isPlayerForeground(@Suppress("UNUSED_PARAMETER") context: Context): Boolean = Agent.playerVisible

    /** Raw launch attempt; never throws. Caller decides how to log. */
    fun launchPlayer(context: Context): Result<Unit> = runCatching {
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun piFlags(): Int {
        var f = PendingIntent.FLAG_UPDATE_CURRENT
        // FLAG_IMMUTABLE exists from API 23; without it the flags are update-only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) f = f or PendingIntent.FLAG_IMMUTABLE
        return f
    }

    private fun activityPI(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context, RC_RESTART,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            piFlags()
        )

    private fun checkPI(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, RC_CHECK,
            Intent(context, WatchdogReceiver::class.java).setAction(ACTION_CHECK),
            piFlags()
        )
}
