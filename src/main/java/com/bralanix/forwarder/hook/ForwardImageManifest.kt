package com.bralanix.forwarder.hook

import java.security.MessageDigest

internal data class ForwardImageManifest(
    val id: String,
    val sha256: String,
    val bytes: Long,
    val mime: String,
    val width: Int,
    val height: Int,
    val original: Boolean,
    val contentSha256: String,
) {
    companion object {
        const val MAX_BYTES = 20_971_520L
        const val MAX_AGE_MS = 600_000L

        fun read(manifest: Any?, content: ByteArray): ForwardImageManifest? {
            val map = manifest as? Map<*, *> ?: return null
            val id = map[""] as? String ?: return null
            val sha = map["sha256"] as? String ?: return null
            val contentSha = map["contentSha256"] as? String ?: return null
            val bytes = map.number("bytes") ?: return null
            val width = map.number("width") ?: return null
            val height = map.number("height") ?: return null
            val mime = map["mime"] as? String ?: return null
            val original = map["original"] as? Boolean ?: return null
            val version = map.number("version") ?: return null
            if (version != 1L ||
                !Regex("").matches(id) ||
                !Regex("").matches(sha) ||
                contentSha != sha256(content)
            ) return null
            if (bytes !in 16..MAX_BYTES ||
                width !in 1..80_000_000 ||
                height !in 1..80_000_000 ||
                width * height > 80_000_000L ||
                mime !in listOf("image/jpeg", "image/png", "", "image/gif")
            ) return null
            return ForwardImageManifest(
                id,
                sha,
                bytes,
                mime,
                width.toInt(),
                height.toInt(),
                original,
                contentSha,
            )
        }

        private fun Map<*, *>.number(key: String): Long? {
            val value = this[key] as? Number ?: return null
            val double = value.toDouble()
            return if (
                double.isFinite() &&
                double >= 0.0 &&
                double <= Long.MAX_VALUE.toDouble() &&
                double == double.toLong().toDouble()
            ) double.toLong() else null
        }

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
                "".format(it)
            }
    }
}
