/*
 * Asks the UI layer to restart the agent by emitting a Restart action.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.UiAction

suspend fun restartAgent() {
    Agent.uiActions.emit(UiAction.Restart)
}
