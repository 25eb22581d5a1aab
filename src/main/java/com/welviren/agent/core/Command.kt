/*
 * Holds a named action and its parameters, which default to none.
 */
package com.welviren.agent.core

data class Command(val action: String, val params: Map<String, Any> = emptyMap())
