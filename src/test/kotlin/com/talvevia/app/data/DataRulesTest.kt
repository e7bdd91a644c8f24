package com.talvevia.app.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the data layer that the lead list, calls, follow-ups and AI chat rest on. */
class DataRulesTest {
    private val utc = ZoneOffset.UTC
    private val today = LocalDate.of(2026, 3, 10)

    @Test
    fun leadFiltersQuery() {
        val f = LeadFilters(statuses = setOf("won", "new"), sources = setOf("Web form"), assignee = "me",
            date = DatePreset.Yesterday)
        val from = today.minusDays(1).atStartOfDay(utc).toEpochSecond()
        assertEquals("&status=new%2Cwon&source=Web+form&assigned=me&from=$from&to=${from + 86399}",
            f.query(today, utc))
        // A custom range with only a start day stays open at the top.
        assertEquals("&from=${today.atStartOfDay(utc).toEpochSecond()}",
            LeadFilters(date = DatePreset.Custom, fromDay = today).query(today, utc))
        assertEquals("", LeadFilters().query(today, utc))
    }

    @Test
    fun phoneNumbers() {
        assertNull(PhoneUtils.clean("12345"))                       // a service shortcode
        assertEquals("+12345678", PhoneUtils.clean("tel:+12 345 678 / 999"))
        assertEquals("91987654321", PhoneUtils.whatsappNumber("0987654321", "+91"))
        assertEquals("4412345678", PhoneUtils.whatsappNumber("004412345678", "91"))
        assertNull(PhoneUtils.whatsappNumber("+1234", "91"))
        assertEquals("https://wa.me/919876543210?text=Hi%20there",
            PhoneUtils.whatsappUrl("98765 43210", "91", "Hi there"))
    }

    @Test
    fun followUpTimes() {
        val evening = ZonedDateTime.of(2026, 3, 10, 18, 30, 0, 0, utc)
        val late = FollowUpTimes.later(evening, dueAt = null)
        // "In 2 hours" would fall at 20:30, outside the day window: not offered.
        assertEquals(listOf("1d", "2d", "7d"), late.map { it.tag })
        assertEquals(evening.plusDays(1).withHour(11).withMinute(0).toEpochSecond(), late[0].atSec)
        // A due time inside the window keeps its time of day.
        val due = ZonedDateTime.of(2026, 3, 9, 15, 45, 0, 0, utc).toEpochSecond()
        assertEquals(evening.plusDays(1).withHour(15).withMinute(45).toEpochSecond(),
            FollowUpTimes.later(evening, due).first { it.tag == "1d" }.atSec)
        assertEquals(listOf("1d", "3d", "7d"), FollowUpTimes.next(evening).map { it.tag })
    }

    @Test
    fun followUpFromNoteText() {
        val now = LocalDateTime.of(2026, 3, 10, 16, 0)
        assertEquals(LocalDateTime.of(2026, 3, 11, 17, 0), ChatLogic.followUpFromText("call tomorrow 5pm", now))
        assertEquals(LocalDateTime.of(2026, 3, 11, 11, 0), ChatLogic.followUpFromText("baat kal karenge", now))
        // A time alone that has passed today means tomorrow.
        assertEquals(LocalDateTime.of(2026, 3, 11, 10, 30), ChatLogic.followUpFromText("at 10:30 am", now))
        assertNull(ChatLogic.followUpFromText("interested in 2bhk", now))
    }

    @Test
    fun sseParserSplitsFramesAcrossReads() {
        val p = SseParser()
        assertTrue(p.chunk("event: delta\r").isEmpty())
        assertTrue(p.chunk("\ndata: a\ndata: b\r").isEmpty())
        // The LF completing the CRLF is not a blank line; the next blank line dispatches.
        assertEquals(listOf(SseEvent("delta", "a\nb")), p.chunk("\n\n: ping\n"))
        assertTrue(p.chunk("id: 7\ndata:  x").isEmpty())
        assertEquals(SseEvent("message", " x", "7"), p.finish())
    }

    @Test
    fun markdownOfAiAnswers() {
        fun item(text: String, children: Markdown.Block.MdList? = null) = Markdown.ListItem(listOf(Markdown.Span(text)), children)
        // Each item's nested list keeps its own kind and start; a spaced rule after the list is a rule.
        assertEquals(
            listOf(
                Markdown.Block.MdList(false, 1, listOf(
                    item("a", Markdown.Block.MdList(true, 3, listOf(item("x")))),
                    item("b", Markdown.Block.MdList(false, 1, listOf(item("y")))),
                )),
                Markdown.Block.Rule,
            ),
            Markdown.parse("- a\n   3. x\n- b\n   - y\n* * *"),
        )
        assertEquals(listOf(Markdown.Span("both", bold = true, italic = true)), Markdown.inline("***both***"))
    }

    @Test
    fun offlinePolicyKeepsOnlyFirstPagesAndReads() {
        assertTrue(OfflinePolicy.keeps("GET", "/api/leads?limit=50&offset=0&status=new"))
        assertFalse(OfflinePolicy.keeps("GET", "/api/leads?limit=50&offset=50"))
        assertFalse(OfflinePolicy.keeps("POST", "/api/projects"))
        assertEquals("/api/today", OfflinePolicy.keyOf("/api/today?utc_offset=330"))
        assertTrue(Api.touchesReminders("PATCH", "/api/leads/3", org.json.JSONObject().put("remind_at", 5)))
        assertFalse(Api.touchesReminders("GET", "/api/reminders?done=0", null))
    }
}
