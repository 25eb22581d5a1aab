package com.welviren.agent.core

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Promotes the app to a privileged system app through root (silent OTA updates need it):
 * copies its own APK into /system/priv-app; the change takes effect after a reboot.
 */
object SystemAppInstaller {
    enum class Result { ALREADY_SYSTEM, INSTALLED_REBOOT, FAILED, NOT_ROOTED }

    fun isSystemApp(context: Context): Boolean =
        context.applicationInfo.flags and
            (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    fun isRootAvailable(): Boolean = RootShell.exec("id")?.contains("uid=0") == true

    fun ensure(context: Context): Result {
        if (isSystemApp(context)) return Result.ALREADY_SYSTEM
        if (!isRootAvailable()) return Result.NOT_ROOTED
        val pkg = context.packageName
        val dir = "/system/priv-app/$pkg"
        val out = RootShell.exec(
            "mount -o rw,remount /system && mkdir -p $dir && " +
                "cp \"${context.applicationInfo.sourceDir}\" $dir/$pkg.apk && " +
                "chmod 755 $dir && chmod 644 $dir/$pkg.apk && echo OK"
        )
        return if (out?.contains("OK") == true) Result.INSTALLED_REBOOT else Result.FAILED
    }

    fun reboot() {
        RootShell.exec("reboot")
    }
}
