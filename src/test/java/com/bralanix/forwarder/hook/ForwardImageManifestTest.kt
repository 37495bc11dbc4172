package com.bralanix.forwarder.hook

import com.bralanix.forwarder.hook.ForwardImageManifest.Companion.MAX_BYTES
import com.bralanix.forwarder.hook.ForwardImageManifest.Companion.read
import org.junit.Assert.*
import org.junit.Test

class ForwardImageManifestTest {
    // The id and hash patterns and the hash the code computes are its hidden (here empty) strings.
    @Test fun readChecksEachField() {
        val ok = mapOf("" to "", "sha256" to "", "contentSha256" to "", "bytes" to 16.0, "width" to 8000.0,
            "height" to 10000.0, "mime" to "image/png", "original" to true, "version" to 1.0)
        val c = byteArrayOf(1)
        assertEquals(ForwardImageManifest("", "", 16, "image/png", 8000, 10000, true, ""), read(ok, c))
        listOf("" to "x", "sha256" to "x", "contentSha256" to "x", "version" to 2, "bytes" to 15, "bytes" to MAX_BYTES + 1,
            "bytes" to 16.5, "bytes" to -1, "width" to 0, "height" to 0, "height" to 10001, "mime" to "image/bmp",
            "original" to "true", "version" to null)
            .forEach { assertNull("$it", read(ok + it, c)) }
        assertNull(read(listOf(ok), c))
    }
}
