package com.welviren.agent.core

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.provider.Settings

/**
 * Takes what the app needs without a person at the screen, through the strongest route the box
 * offers: device owner first, then root.
 */
object Privileges {
    /** [route] is "device-owner", "root" or "none": how the missing permissions were granted. */
    data class Grant(val route: String)

    private fun dpm(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

    fun isDeviceOwner(context: Context) = dpm(context)?.isDeviceOwnerApp(context.packageName) == true

    private fun admin(context: Context) = ComponentName(context, AgentDeviceAdmin::class.java)

    /** Grants the runtime (dangerous) permissions the manifest asks for and the app lacks. */
    fun grantWhatWeCan(context: Context): Grant {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val requested = pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        val missing = requested.filter { p ->
            val dangerous = runCatching {
                pm.getPermissionInfo(p, 0).protectionLevel and PermissionInfo.PROTECTION_MASK_BASE ==
                    PermissionInfo.PROTECTION_DANGEROUS
            }.getOrDefault(false)
            dangerous && context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return Grant("none")
        if (isDeviceOwner(context)) {
            missing.forEach {
                dpm(context)?.setPermissionGrantState(admin(context), context.packageName, it,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
            return Grant("device-owner")
        }
        val granted = missing.count { RootShell.exec("pm grant ${context.packageName} $it") != null }
        return Grant(if (granted > 0) "root" else "none")
    }

    /** True when the app may draw over other apps, granting it through root where it can. */
    fun ensureOverlayPermission(context: Context): Boolean {
        if (Settings.canDrawOverlays(context)) return true
        RootShell.exec("appops set ${context.packageName} SYSTEM_ALERT_WINDOW allow")
        return Settings.canDrawOverlays(context)
    }

    /** Gives up the HOME role, so the stock launcher takes the screen. */
    fun releaseHomeRole(context: Context) {
        if (isDeviceOwner(context)) {
            dpm(context)?.clearPackagePersistentPreferredActivities(admin(context), context.packageName)
        }
        @Suppress("DEPRECATION")
        context.packageManager.clearPackagePreferredActivities(context.packageName)
    }
}
