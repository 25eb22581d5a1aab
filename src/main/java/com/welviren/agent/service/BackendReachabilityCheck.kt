/*
 * Wraps AgentService's backend reachability check as a no-argument Boolean function, so it can go
 * wherever a lambda is expected.
 */
package com.welviren.agent.service

internal class BackendReachabilityCheck(private val service: AgentService) : () -> Boolean {
    override fun invoke(): Boolean {
        return service.verifyBackendReachable()
    }
}
