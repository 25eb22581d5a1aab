/*
 * Tests AgentService.itemsNow as a plain function, without Robolectric: given a playlist, a
 * weekday number, a time and a date, it returns the items that play now. The playlist has a night
 * slot that wraps past midnight and a day slot with prioritised, dated and weekday-bound items.
 */
package com.welviren.agent

import com.welviren.agent.core.Playlist
import com.welviren.agent.core.PlaylistItem
import com.welviren.agent.core.ScheduleSlot
import com.welviren.agent.service.AgentService
import org.junit.Assert.assertEquals
import org.junit.Test

/** Which items play now: slot by time, items by validity dates and weekdays, by priority. */
class ScheduleRulesTest {
    /**
     * Positional PlaylistItem arguments. Only the media id, priority, validity bounds and weekday
     * list vary between items.
     */
    private fun item(id: String, priority: Int = 0, from: String = "", until: String = "", days: List<Int> = emptyList()) =
        PlaylistItem("c", "http://h/$id.mp4", id, 10, null, priority, from, until, days, "/m/$id.mp4")

    private val playlist = Playlist("v", "", "d", "UTC", listOf(
        ScheduleSlot("22:00", "06:00", listOf(item("night"))),
        ScheduleSlot("06:00", "22:00", listOf(
            item("low", priority = 1), item("high", priority = 9),
            item("dated", from = "2026-12-01T10:00:00Z", until = "2026-12-17"),
            item("weekend", days = listOf(6, 7)),
        )),
    ))

    /**
     * Reduces itemsNow's result to media ids, keeping its order.
     */
    private fun ids(day: Int, hhmm: String, date: String) = AgentService.itemsNow(playlist, day, hhmm, date).map { it.mediaId }

    @Test fun slotWrapsPastMidnightAndEndIsExclusive() {
        assertEquals(listOf("night"), ids(4, "23:30", "2026-12-17"))
        assertEquals(listOf("night"), ids(4, "05:59", "2026-12-17"))
        // 05:59 still falls in the night slot and 06:00 does not, so a slot's end is exclusive.
        // Items come by descending priority (9, 1, 0), and "weekend" is left out on day 4.
        assertEquals(listOf("high", "low", "dated"), ids(4, "06:00", "2026-12-17"))
    }

    @Test fun validityDatesCompareOnTheirDatePart() {
        // "dated" is valid through 2026-12-17, as the earlier test showed, so 12-18 drops it.
        // 11-30 drops it too, being before its start date.
        assertEquals(listOf("high", "low"), ids(4, "12:00", "2026-12-18"))
        assertEquals(listOf("high", "low"), ids(1, "12:00", "2026-11-30"))
        // On its start date at 12:00 the item is in, with its start bound compared to the given
        // date.
        assertEquals(listOf("high", "low", "dated"), ids(2, "12:00", "2026-12-01"))
    }

    @Test fun weekdayListKeepsAnItemToItsDays() {
        // Day 7 is in the weekend item's list, so it plays, after the higher priorities.
        assertEquals(listOf("high", "low", "weekend"), ids(7, "12:00", "2027-01-03"))
    }

    @Test fun noSlotForTheTimeMeansNothingToPlay() {
        val gap = Playlist("v", "", "d", "", listOf(ScheduleSlot("08:00", "09:00", listOf(item("a")))))
        // A time outside every slot gives an empty list; no other slot is used in its place.
        assertEquals(emptyList<PlaylistItem>(), AgentService.itemsNow(gap, 1, "10:00", "2026-12-17"))
    }
}
