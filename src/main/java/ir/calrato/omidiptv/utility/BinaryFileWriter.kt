/*
 * Copies an input stream into the given output stream in chunks of up to 1 MB, reporting progress
 * after each chunk and signalling completion at the end. write closes only the input stream; close
 * closes the output stream.
 */
package ir.calrato.omidiptv.utility

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * This is an utility class that writing the content of an InputStream to an
 * OutputStream.
 */
class BinaryFileWriter internal constructor(
    private val outputStream: OutputStream,
    private val progressCallback: ProgressCallback
) : AutoCloseable {
    private val CHUNK_SIZE = 1 * 1024 * 1024 //1 MB

    @Throws(IOException::class)
    fun write(inputStream: InputStream?, length: Double): Long {
        var fileSizeDownloaded: Long = 0
        BufferedInputStream(inputStream).use { bis ->
            val data = ByteArray(CHUNK_SIZE)
            var read: Int

            while (bis.read(data).also { read = it } != -1) {
                fileSizeDownloaded += read.toLong()
                outputStream.write(data, 0, read)
                // Progress is the bytes so far divided by the expected length, e.g. 512 KB read of
                // a 2 MB length gives 0.25.
                this.progressCallback.onProgress(fileSizeDownloaded / length)
            }
            progressCallback.onCompleted()
        }
        return fileSizeDownloaded
    }

    override fun close() {
        outputStream.close()
    }
}
