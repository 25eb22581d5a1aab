/*
 * Reports to the backend that a REBOOT command was UNSUPPORTED and that the agent was restarted
 * instead; any reporting error is swallowed.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent

fun reportRebootUnsupported() {
    runCatching {
        Agent.api.reportCommandResult("", "REBOOT", "UNSUPPORTED",
            "no reboot permission and no root — restarted the agent instead; " +
            "install as a system app or root the box for a real reboot")
    }
}
