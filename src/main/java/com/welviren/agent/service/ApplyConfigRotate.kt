/*
 * Passes an orientation string unchanged to the UI layer by emitting a Rotate action on the shared
 * UI action flow.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.UiAction

suspend fun applyConfigRotate(orient: String) {
    Agent.uiActions.emit(UiAction.Rotate(orient))
}
