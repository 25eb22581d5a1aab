package com.welviren.agent.ota

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build

import com.welviren.agent.core.Agent
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.RootShell

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Agent self-update.
 *
 * Flow: download the APK from a URL → hand it to the system PackageInstaller
 * → report the outcome through the given callback.
 *
 * Caveat: for the installer to treat the new APK as an update (not a
 * different app), it must carry the SAME package name and signing key as the
 * build already on the device.
 */
class OtaUpdater(private val context: Context) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * @param apkUrl      URL to the APK
     * @param token       optional bearer token for the Authorization header
     * @param sessionId   command session id, stored as the pending update session
     * @param report      called with (status, detail) so the caller can publish
     */
    fun update(
        apkUrl: String,
        token: String = "",
        sessionId: String = "",
        report: (status: String, detail: String) -> Unit = { _, _ -> },
    ) {
        if (apkUrl.isBlank()) {
            AppLog.e(TAG, "UPDATE_AGENT: apkUrl missing")
            return
        }
        try {
            AppLog.i(TAG, "UPDATE_AGENT: downloading $apkUrl")
            report("DOWNLOADING", "fetching $apkUrl")

            val apk = File(context.cacheDir, "update.apk")
            // Send the bearer token when one is given.
            val req = Request.Builder().url(apkUrl).apply {
                if (token.isNotBlank()) {
                    header("Authorization", "Bearer $token")
                    header("Accept", "application/octet-stream")
                }
                // Only send the API key when the URL points at our own backend;
                // an APK can be hosted anywhere, and the key must not go to a
                // third party just because a URL was put in a command.
                if (isOurBackend(apkUrl)) header("x-api-key", Agent.config.apiKey)
            }.build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}")
                val body = resp.body ?: throw RuntimeException("empty body")
                body.byteStream().use { input -> apk.outputStream().use { input.copyTo(it, 65536) } }
            }
            AppLog.i(TAG, "UPDATE_AGENT: downloaded ${apk.length()} bytes → installing")
            report("INSTALLING", "downloaded ${apk.length()} bytes")

            // Remember the version we are updating from and the session that
            // asked for it.
            val fromVersion = Agent.metrics.appVersionName()
            Agent.config.pendingUpdateFrom = fromVersion
            Agent.config.pendingUpdateSession = sessionId

            installApk(apk)
            report("SUCCESS", "install session committed")
        } catch (e: Exception) {
            AppLog.e(TAG, "UPDATE_AGENT failed: ${e.message}")
            report("FAILED", e.message ?: "unknown error")
        }
    }

    /** True only when [url]'s host is the API this agent talks to. */
    private fun isOurBackend(url: String): Boolean = runCatching {
        val mine = Agent.config.apiUrl
        if (mine.isBlank()) return@runCatching false
        val host = URI(url).host ?: return@runCatching false
        host.equals(URI(mine).host, ignoreCase = true)
    }.getOrDefault(false)

    /**
     * Stream the APK into a PackageInstaller staging session and commit it.
     */
    private fun installApk(apk: File) {
        val appContext = context.applicationContext
        val installer = appContext.packageManager.packageInstaller

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            // Mark the install as policy-driven.
            runCatching { setInstallReason(PackageManager.INSTALL_REASON_POLICY) }
        }
        // Ask the system not to prompt when it can be avoided.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED) }
                .onFailure { AppLog.w(TAG, "could not ask for a silent install: ${it.message}") }
        }

        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("agent.apk", 0, apk.length()).use { output ->
                    input.copyTo(output, 65536)
                    session.fsync(output)
                }
            }

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    when (status) {
                        PackageInstaller.STATUS_SUCCESS ->
                            AppLog.i(TAG, "UPDATE_AGENT: install SUCCESS")
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            // The platform refused to install silently: try root first,
                            // and only fall back to the confirmation screen if that fails.
                            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                            confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            val installed = if (installWithRoot(apk)) {
                                AppLog.i(TAG, "UPDATE_AGENT: installed via root, no prompt shown")
                                true
                            } else {
                                AppLog.w(TAG, "UPDATE_AGENT: the box will not install without a person " +
                                    "pressing Install. Set this app as device owner, or root the box, " +
                                    "to make updates unattended.")
                                false
                            }
                            if (!installed) confirm?.let { c.startActivity(it) }
                        }
                        else ->
                            AppLog.w(TAG, "UPDATE_AGENT: install status=$status " +
                                "${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                    }
                    runCatching { c.unregisterReceiver(this) }
                }
            }
            val filter = IntentFilter(ACTION_INSTALLED)
            appContext.registerReceiver(
                receiver, filter,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED else 0,
            )

            // The installer fills in the status extras, so the PendingIntent
            // must be mutable.
            val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE
            else 0
            val callback = PendingIntent.getBroadcast(
                appContext, sessionId,
                Intent(ACTION_INSTALLED).setPackage(appContext.packageName),
                piFlags,
            )
            session.commit(callback.intentSender)
            AppLog.i(TAG, "UPDATE_AGENT: session committed")
        }
    }

    /**
     * Try to install through `su` when the device has it. Returns true when
     * pm exited cleanly and reported "Success".
     */
    private fun installWithRoot(apk: File): Boolean = runCatching {
        // RootShell answers null when there is no su or pm did not exit cleanly.
        val out = RootShell.exec("pm install -r -d \"${apk.absolutePath}\"").orEmpty()
        val ok = out.contains("Success", ignoreCase = true)
        if (!ok) AppLog.w(TAG, "root install refused: ${out.take(160)}")
        ok
    }.getOrDefault(false)

    companion object {
        private const val TAG = "OtaUpdater"
        private const val ACTION_INSTALLED = "com.welviren.agent.OTA_INSTALLED"
    }
}
