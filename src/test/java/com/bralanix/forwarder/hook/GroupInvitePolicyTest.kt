package com.bralanix.forwarder.hook

import com.bralanix.forwarder.hook.GroupInvitePolicy.Invitation
import com.bralanix.forwarder.hook.GroupInvitePolicy.MAX_DELAY_SECONDS
import com.bralanix.forwarder.hook.GroupInvitePolicy.Settings
import com.bralanix.forwarder.hook.GroupInvitePolicy.fresh
import com.bralanix.forwarder.hook.GroupInvitePolicy.parseLink
import com.bralanix.forwarder.hook.GroupInvitePolicy.samePage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupInvitePolicyTest {
    val w = "work.weixin.qq.com/wework_admin/"
    val j = "https://${w}room/join?vcode="
    val page = "https://${w}external_room/join/exceed?vcode=v"

    @Test fun links() {
        assertEquals(Invitation("a b", "d"), parseLink("${j}a%20b&docid=d"))
        assertEquals(Invitation("v", "", page), parseLink(page))
        assertEquals(Invitation("v", ""), parseLink("https://work.weixin.qq.com:443/wework_admin/room/join/qr?x&vcode=v"))
        listOf("http://${w}room/join?vcode=v", "https://x.qq.com/wework_admin/room/join?vcode=v", "https://u@${w}room/join?vcode=v",
            "${j}v#f", "https://work.weixin.qq.com:8443/wework_admin/room/join?vcode=v", "https://${w}room/joinx?vcode=v",
            "https://${w}room/join?docid=d", "${j}v&vcode=w", "${j}v&docid=a&docid=b", j, j + "v".repeat(1025), "${j}v%0A",
            "${j}v&p=" + "x".repeat(4096), "${j}%zz", "https://$w room")
            .forEach { assertNull(it, parseLink(it)) }
        val inv = parseLink(page)!!
        assertTrue(samePage(page, inv))
        assertFalse(samePage("${page}2", inv))
        assertFalse(samePage("$page&docid=d", inv))
        assertFalse(samePage("${j}v", inv))
        assertFalse(samePage(page, Invitation("v", "")))
    }

    @Test fun freshAndSettings() {
        assertTrue(fresh(9_001, 10_000, 10_000))
        assertFalse(fresh(9_000, 10_000, 10_000))
        assertFalse(fresh(10_000, 0, 10_000))
        assertTrue(fresh(70_000, 1, 10_000))
        assertFalse(fresh(70_001, 1, 10_000))
        assertTrue(fresh(1, 1, 600_001))
        assertFalse(fresh(1, 1, 600_002))
        assertEquals(7000L, Settings(delayMinSeconds = 7, delayMaxSeconds = 7).randomDelayMs())
        Settings(delayMinSeconds = 1, delayMaxSeconds = MAX_DELAY_SECONDS)
        listOf(0 to 5, 6 to 5, 5 to 10_801).forEach { (a, b) ->
            assertThrows(IllegalArgumentException::class.java) { Settings(delayMinSeconds = a, delayMaxSeconds = b) }
        }
    }
}
