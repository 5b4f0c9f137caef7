/*
 * Streams a content Uri as an octet-stream request body, copying 8 KB chunks into the sink. After
 * each chunk it publishes a Transfer progress value on the model. The given length sets both the
 * declared content length and the percentage, and zero or less means unknown.
 */
package sk.privelix.reg

import android.content.ContentResolver
import android.net.Uri

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink

class HeatModelUploadBody(
    private val len: Long,
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val model: HeatModel,
) : RequestBody() {
    override fun contentType() = "application/octet-stream".toMediaType()

    /**
     * Returning -1 marks the length as unknown, so OkHttp sends the body chunked.
     */
    override fun contentLength() = if (len > 0) len else -1L

    override fun writeTo(sink: BufferedSink) {
        // A null stream aborts writing with an IllegalStateException.
        val input = resolver.openInputStream(uri) ?: error("súbor sa nedá čítať")

        var sent = 0L

        input.use {
            val buf = ByteArray(8192)

            while (true) {
                val n = it.read(buf)

                if (n < 0) break

                sink.write(buf, 0, n)
                sent += n

                // Progress is only known when the length is known.
                val f = if (len > 0) sent.toFloat() / len else null
                // For example, 4096 of 16384 bytes gives a fraction of 0.25 and 25 %.
                val pc = if (len > 0) (sent * 100 / len).toInt() else null

                model._transfer.value =
                    Transfer(
                        if (pc != null) {
                            "Odosielam firmvér $pc %"
                        } else {
                            "Odosielam firmvér"
                        },
                        f?.coerceIn(0f, 1f),
                        true,
                    )
            }
        }
    }
}
