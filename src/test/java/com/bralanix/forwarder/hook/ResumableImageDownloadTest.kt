package com.bralanix.forwarder.hook

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import java.io.File
import java.security.MessageDigest

class ResumableImageDownloadTest {
    val body = ByteArray(3000) { it.toByte() }
    val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    val server = MockWebServer()
    val file: File = File.createTempFile("img", null)

    @After fun end() { server.shutdown(); file.delete() }

    fun ok(code: Int = 200, b: ByteArray = body) = MockResponse().setResponseCode(code).setHeader("X-Image-Sha256", sha).setBody(Buffer().write(b))
    fun run(vararg r: MockResponse) {
        r.forEach(server::enqueue)
        ResumableImageDownload.download(OkHttpClient(), { Request.Builder().url(server.url("/i")) }, file, 3000, sha, System.currentTimeMillis() + 5000, { true }, 1)
    }
    fun fails(message: String, vararg r: MockResponse, requests: Int) {
        assertEquals(message, assertThrows(IllegalStateException::class.java) { run(*r) }.message)
        assertEquals(requests, server.requestCount)
    }

    @Test fun resumesWith206AndRewritesOn200() {
        file.writeBytes(body.copyOf(1000))
        run(ok(206, body.copyOfRange(1000, 3000)).setHeader("Content-Range", "bytes 1000-2999/3000"))
        val h = server.takeRequest().headers
        assertEquals(listOf("bytes=1000-", "\"$sha\"", "identity"), listOf(h["Range"], h["If-Range"], h["Accept-Encoding"]))
        assertArrayEquals(body, file.readBytes())
        file.writeBytes(ByteArray(1000))
        run(ok())
        assertArrayEquals(body, file.readBytes())
    }

    @Test fun hashMismatchRetriesOnceThenFails() {
        val bad = ok(b = body.reversedArray())
        fails("image_file_integrity_mismatch", bad, bad, requests = 2)
    }

    @Test fun retryableAndFatalStatuses() {
        run(MockResponse().setResponseCode(503), ok())
        assertEquals(2, server.requestCount)
        file.delete()
        fails("image_download_http_404", MockResponse().setResponseCode(404), requests = 3)
        fails("image_download_header_mismatch", ok().removeHeader("X-Image-Sha256"), requests = 4)
    }
}
