package com.welviren.agent.core

/** One-shot UI events sent through [Agent.uiActions] and applied by the player. */
sealed class UiAction {
    /** Rotate the screen to [orientation] ("landscape", "portrait", "…_inverted"). */
    data class Rotate(val orientation: String) : UiAction()

    /** Cover the screen in black ([screenOff]) or uncover it: the software blank. */
    data class ScreenPower(val screenOff: Boolean) : UiAction()

    object Restart : UiAction()

    /** The panel removed this device: back to pairing. */
    object Unpaired : UiAction()

    /** Give the screen up to the stock launcher (PAUSE_KIOSK). */
    object ReleaseScreen : UiAction()
}
