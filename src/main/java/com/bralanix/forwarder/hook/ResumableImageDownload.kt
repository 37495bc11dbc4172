/*
 * Downloads an image into a file, resuming partial downloads and checking the result against an
 * expected size and a lowercase SHA-256 hex digest. download loops: a file of full length is
 * hashed and accepted or deleted, otherwise a GET is built (ranged when bytes already exist) and
 * run through attempt, which hands the response to readResponse to validate it and write the
 * bytes. Retryable failures return false, so download backs off and tries again; other problems
 * escape as IllegalStateException. Every loop pass and every read chunk goes through remaining,
 * which stops everything once current returns false or the expiry passes.
 */
package com.bralanix.forwarder.hook

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object ResumableImageDownload {

    /**
     * Requires a positive expectedSize and exactly 64 lowercase hex characters for sha256. request
     * is invoked on every pass, so it must return a fresh builder each time. Returns only after
     * the file hashes correctly.
     */
    fun download(
        client: OkHttpClient,
        request: () -> Request.Builder,
        file: File,
        expectedSize: Long,
        sha256: String,
        expiresAtMillis: Long,
        current: () -> Boolean,
        initialBackoffMillis: Long = 1000L,
    ) {
        require(expectedSize > 0L) { "image_manifest_invalid" }
        require(Pattern.compile("[a-f0-9]{64}").matcher(sha256).matches()) {
            "image_manifest_invalid"
        }
        // A file longer than the expected size cannot be a prefix of the image, so it is discarded
        // and the download starts over.
        if (file.length() > expectedSize) file.delete()
        var integrityRetried = false
        var transientFailures = 0
        while (true) {
            // Checked before any hashing or request, so a stale identity or expired message stops
            // the loop first; the value also caps the whole call's timeout.
            val callTimeout = remaining(current, expiresAtMillis)
            if (file.length() == expectedSize) {
                if (verifyHash(file, sha256, current, expiresAtMillis)) return
                file.delete()
                // Only one full re-download is allowed after a hash mismatch; a second mismatch is
                // fatal.
                if (integrityRetried) throw IllegalStateException("image_file_integrity_mismatch")
                integrityRetried = true
            }
            // After a deletion this is 0, so the next request is a full, unranged download.
            val offset = file.length()
            val requestBuilder = request.invoke()
            requestBuilder.header("Accept-Encoding", "identity")
            if (offset > 0) {
                // Resume only if the server still serves the same content (hash used as entity tag)
                requestBuilder.header("Range", "bytes=$offset-")
                // If the server's entity tag no longer matches, it sends the full body with 200,
                // which readResponse writes from offset 0.
                requestBuilder.header("If-Range", "\"$sha256\"")
            }
            requestBuilder.method("GET", null)
            val call = client.newCall(requestBuilder.build())
            call.timeout().timeout(callTimeout, TimeUnit.MILLISECONDS)
            // A true result loops back so the finished file is hashed at the top. The failure
            // counter is never reset.
            if (attempt(
                    call = call,
                    file = file,
                    expectedSize = expectedSize,
                    sha256 = sha256,
                    expiresAt = expiresAtMillis,
                    identityStillCurrent = current,
                    offset = offset,
                )
            ) continue
            // Exponential backoff, capped at 8 s and at the time left before expiry
            val delay = minOf(
                initialBackoffMillis * (1L shl minOf(transientFailures, 3)),
                8000L,
                remaining(current, expiresAtMillis),
            )
            // With the default 1000 ms, successive failures wait 1000, 2000, 4000, then 8000 ms,
            // and 8000 from then on, because the shift stops at 3.
            transientFailures += 1
            if (delay > 0) Thread.sleep(delay)
        }
    }

    /**
     * Returns milliseconds left before expiresAt and throws instead of returning zero or less.
     */
    private fun remaining(identityStillCurrent: () -> Boolean, expiresAt: Long): Long {
        if (!identityStillCurrent.invoke()) throw IllegalStateException("image_identity_changed")
        val remaining = expiresAt - System.currentTimeMillis()
        if (remaining <= 0L) throw IllegalStateException("image_message_expired")
        return remaining
    }

    private fun verifyHash(
        file: File,
        sha256: String,
        identityStillCurrent: () -> Boolean,
        expiresAt: Long,
    ): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Checked for each 64 KiB chunk, so hashing a large file stops promptly on expiry.
                remaining(identityStillCurrent, expiresAt)
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, the same form the pattern in download demands.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual == sha256
    }

    /** Returns true when the body was written completely, false when the attempt should be retried. */
    private fun attempt(
        call: Call,
        file: File,
        expectedSize: Long,
        sha256: String,
        expiresAt: Long,
        identityStillCurrent: () -> Boolean,
        offset: Long,
    ): Boolean {
        val response = try {
            // A network failure before any response is treated as retryable.
            call.execute()
        } catch (e: IOException) {
            return false
        }
        return try {
            response.use {
                readResponse(it, file, expectedSize, sha256, expiresAt, identityStillCurrent, offset)
            }
        } catch (e: RetryableHttp) {
            false
        } catch (e: IOException) {
            false
        }
    }

    private fun readResponse(
        response: Response,
        file: File,
        expectedSize: Long,
        sha256: String,
        expiresAt: Long,
        identityStillCurrent: () -> Boolean,
        offset: Long,
    ): Boolean {
        when (response.code) {
            // These statuses are retried; any other status besides 200 and 206 is fatal.
            408, 429, 500, 502, 503, 504 -> throw RetryableHttp()
            200, 206 -> Unit
            else -> throw IllegalStateException("image_download_http_${response.code}")
        }
        // A missing header is null and also fails this check.
        if (response.header("X-Image-Sha256") != sha256) {
            throw IllegalStateException("image_download_header_mismatch")
        }
        val appendOffset = if (response.code == 206) {
            val contentRange = response.header("Content-Range") ?: ""
            val match = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                .matchEntire(contentRange)
                ?: throw IllegalStateException("image_download_range_invalid")
            val first = match.groupValues[1].toLongOrNull()
            val last = match.groupValues[2].toLongOrNull()
            val total = match.groupValues[3].toLongOrNull()
            // For example, offset 1000 and expectedSize 5000 require exactly "bytes
            // 1000-4999/5000".
            if (first != offset || last != expectedSize - 1 || total != expectedSize) {
                throw IllegalStateException("image_download_range_invalid")
            }
            offset
        } else {
            0L
        }
        val body = checkNotNull(response.body) { "image_download_body_missing" }
        val contentLength = body.contentLength()
        // A contentLength of -1 means unknown and skips this check; overflow is still caught while
        // reading.
        if (contentLength >= 0L && contentLength != expectedSize - appendOffset) {
            throw IllegalStateException("image_download_size_mismatch")
        }
        RandomAccessFile(file, "rw").use { output ->
            if (appendOffset == 0L) output.setLength(0)
            output.seek(appendOffset)
            body.byteStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var written = appendOffset
                while (true) {
                    remaining(identityStillCurrent, expiresAt)
                    val read = input.read(buffer)
                    if (read < 0) break
                    written += read
                    if (written > expectedSize) throw IllegalStateException("image_download_too_large")
                    output.write(buffer, 0, read)
                }
                // A body that ends early is retryable, unlike one that overflows at 176.
                if (written != expectedSize) throw IOException("incomplete body")
            }
        }
        return true
    }

    /**
     * Extends IOException so the catch in attempt turns these statuses into a retry.
     */
    class RetryableHttp : IOException()
}
