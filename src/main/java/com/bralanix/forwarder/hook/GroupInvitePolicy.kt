package com.bralanix.forwarder.hook

import java.net.URI
import java.net.URLDecoder

object GroupInvitePolicy {
    const val EXTERNAL_PATH = "/wework_admin/external_room/join/exceed"

    fun parseLink(url: String): Invitation? = try {
        parse(url)
    } catch (e: Exception) {
        null
    }

    private fun parse(url: String): Invitation? {
        val uri = URI(url)
        if (url.length > 4_096 || uri.scheme != "https" || uri.host != "work.weixin.qq.com" ||
            uri.rawUserInfo != null || uri.rawFragment != null ||
            uri.port !in listOf(-1, 443) ||
            uri.rawPath !in listOf("/wework_admin/room/join", "/wework_admin/room/join/qr", EXTERNAL_PATH)
        ) return null
        val query = uri.rawQuery.orEmpty().split('&').map {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to
                URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
        val vcodes = query.filter { it.first == "vcode" }
        val docids = query.filter { it.first == "docid" }
        if (vcodes.size != 1 || docids.size > 1 || vcodes[0].second.isBlank() ||
            vcodes[0].second.length > 1_024 ||
            docids.any { it.second.length > 1_024 } ||
            query.any { (key, value) -> "$key$value".any(Char::isISOControl) }
        ) return null
        return Invitation(
            vcodes[0].second,
            docids.firstOrNull()?.second.orEmpty(),
            url.takeIf { uri.rawPath == EXTERNAL_PATH }.orEmpty(),
        )
    }

    fun samePage(url: String, expected: Invitation): Boolean =
        parseLink(url).let {
            it?.usesPage == true && expected.usesPage && it.vcode == expected.vcode &&
                it.docid == expected.docid
        }

    fun fresh(messageMs: Long, startMs: Long, nowMs: Long): Boolean =
        startMs > 0L && messageMs >= startMs - 999 && messageMs <= nowMs + 60_000 &&
            nowMs - messageMs <= 600_000

    const val MAX_DELAY_SECONDS = 10_800

    data class Settings(
        val enabled: Boolean = false,
        val mute: Boolean = false,
        val fold: Boolean = false,
        val delayMinSeconds: Int = 5,
        val delayMaxSeconds: Int = 15,
    ) {
        init {
            require(
                delayMinSeconds in 1..MAX_DELAY_SECONDS &&
                    delayMinSeconds <= delayMaxSeconds &&
                    delayMaxSeconds in 1..MAX_DELAY_SECONDS
            )
        }

        fun randomDelayMs(): Long =
            delayMinSeconds.rangeTo(delayMaxSeconds).random() * 1_000L
    }

    data class Invitation(
        val vcode: String,
        val docid: String,
        val pageUrl: String = "",
        val senderId: Long = 0L,
        val conversationId: Long = 0L,
    ) {
        val usesPage: Boolean get() = pageUrl.isNotEmpty()
    }
}
