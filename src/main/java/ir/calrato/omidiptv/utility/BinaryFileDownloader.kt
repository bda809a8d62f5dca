package ir.calrato.omidiptv.utility

import java.io.IOException
import java.util.Objects
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * This is an utility class can be used to download a file and report the progress.
 */
class BinaryFileDownloader(
    private val client: OkHttpClient = OkHttpClient(),
    private val writer: BinaryFileWriter
) : AutoCloseable {
    /**
     * Download the specified resource.
     *
     * @param url The resource location
     * @return Number of bytes copied
     */
    fun download(url: String): Long {
        // Only the URL is set, so OkHttp sends a plain GET.
        val request = Request.Builder()
            .url(url)
            .build()
        // execute() blocks until the response arrives, so call download off the main thread.
        val response = client.newCall(request).execute()
        // An error status such as 404 carries the server's message, not the file.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Download failed with HTTP ${response.code}.")
        }
        val responseBody = response.body
            ?: throw IllegalStateException("Response doesn't contain a file.")
        val fileLength = getResponseLength(response)
        return writer.write(responseBody.byteStream(), fileLength)
    }

    private fun getResponseLength(response: Response): Double {
        // Without Content-Length the length is 1, so progress reports raw bytes, not a fraction. A
        // non-numeric header throws NumberFormatException.
        return Objects.requireNonNull(response.header("Content-Length", "1"))!!.toDouble()
    }

    override fun close() {
        writer.close()
    }
}
