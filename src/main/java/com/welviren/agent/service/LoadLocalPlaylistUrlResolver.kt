/*
 * Turns a local playlist path into a full URL through the given ApiClient, as a one-argument
 * function.
 */
package com.welviren.agent.service

import com.welviren.agent.core.ApiClient

internal class LoadLocalPlaylistUrlResolver(private val api: ApiClient) : (String) -> String {
    override fun invoke(path: String): String {
        return api.fullUrl(path)
    }
}
