/*
 * Checks core helpers on the AgentTest base, so each test starts with a freshly initialised Agent
 * and a stub backend on loopback. Most tests call the helpers directly. The wifi-status test goes
 * through the backend: configure() gives the box and the stub the same key, and the test reads
 * back the body the stub recorded.
 */
package com.welviren.agent

import com.welviren.agent.core.Agent
import com.welviren.agent.core.ApiClient
import com.welviren.agent.core.Fingerprint
import com.welviren.agent.core.GithubUpdater
import com.welviren.agent.core.RootShell
import com.welviren.agent.core.SystemAppInstaller
import com.welviren.agent.core.TimeSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest : AgentTest() {
    @Test fun fingerprintIs32HexCharacters() {
        assertTrue(Fingerprint.get(app), Fingerprint.get(app).matches(Regex("[0-9a-f]{32}")))
    }

    @Test fun releaseTagComparesWithTheInstalledVersionName() {
        // The part after "+" and the leading "v" do not count: 0.6.39 is newer than 0.6.38, and an
        // equal release is not.
        assertTrue(GithubUpdater.isNewer("0.6.38+ga8d7bef", "v0.6.39"))
        assertFalse(GithubUpdater.isNewer("0.6.38+ga8d7bef", "v0.6.38"))
        // Parts compare as numbers: 10 beats 9, though "0.10" sorts before "0.9" as text.
        assertTrue(GithubUpdater.compareVersions("v0.10.0", "0.9.12") > 0)
    }

    @Test fun relativeMediaUrlJoinsTheBaseWithOneSlash() {
        // The base ends with a slash and the path starts with one, yet the result has a single
        // slash between them.
        assertEquals("http://h/api/v1/media/a.mp4", ApiClient("http://h/api/v1/", "k", "f").fullUrl("/media/a.mp4"))
    }

    @Test fun wifiStatusCarriesItsTimestamp() {
        configure()
        Agent.api.reportWifiStatus("SUCCESS", "office", "joined")
        val body = backend.posts("/devices/wifi-status").single()
        // ISO-8601 in UTC with the milliseconds always written as .000.
        assertTrue(body.toString(), body.getString("timestamp").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.000Z")))
    }

    @Test fun serverDateSetsTheClockOffsetAndBadHeadersKeepIt() {
        TimeSync.onServerDate("Thu, 01 Jan 2026 00:00:00 GMT")
        val synced = TimeSync.nowMillis()
        // The constant is the header's instant in epoch milliseconds; 5 s allows for the time the
        // test itself takes.
        assertTrue(synced - 1767225600000L in 0..5_000)
        TimeSync.onServerDate(null)
        // A missing header and an unparseable one both leave the offset as it was, so only elapsed
        // time moves the clock.
        TimeSync.onServerDate("yesterday")
        assertTrue(TimeSync.nowMillis() - synced in 0..5_000)
    }

    @Test fun noRootHere() {
        // The Robolectric host has no root, so shell calls give null and the installer reports
        // NOT_ROOTED.
        assertNull(RootShell.exec("id"))
        assertNull(RootShell.ssid())
        assertEquals(SystemAppInstaller.Result.NOT_ROOTED, SystemAppInstaller.ensure(app))
    }
}
