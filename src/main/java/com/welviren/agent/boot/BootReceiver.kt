package com.welviren.agent.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welviren.agent.MainActivity
import com.welviren.agent.core.Agent
import com.welviren.agent.service.AgentService

/**
 * Boot + package-replace: restart the service (and the player, if configured).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_LOCKED_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            Agent.init(context)
            AgentService.start(context)
            // Launch the player only once the device has been configured.
            if (Agent.config.isConfigured) {
                val launch = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launch)
            }
        }
    }
}
