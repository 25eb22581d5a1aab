/*
 * Forwards a screen power request to the UI layer as a ScreenPower action.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.UiAction

suspend fun emitScreenPower(on: Boolean) {
    Agent.uiActions.emit(UiAction.ScreenPower(!on))
}
