/*
 * Checks BinaryFileDownloader against the stub server. A download of background.png must return
 * the length of the local copy under stubs/server/files and write exactly those bytes through a
 * BinaryFileWriter. It must also report progress ending at 1.0, call onCompleted once and close
 * the output stream. A request for a missing file must throw IOException and write nothing.
 */
package ir.calrato.omidiptv.utility

import ir.calrato.omidiptv.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BinaryFileDownloaderTest {
    @Test
    fun downloadsWithProgressAndClosesBoth() {
        val reported = mutableListOf<Double>()
        var completed = 0
        var closed = false
        // Overriding close only records the call, and the buffered bytes stay readable through
        // toByteArray afterwards.
        val output = object : ByteArrayOutputStream() {
            override fun close() {
                closed = true
            }
        }
        val writer = BinaryFileWriter(output, object : ProgressCallback {
            override fun onProgress(progress: Double) {
                reported.add(progress)
            }

            override fun onCompleted() {
                completed++
            }
        })

        // use closes the downloader when the block ends, and closed is asserted after that, so
        // closing the downloader is expected to reach the output stream.
        BinaryFileDownloader(writer = writer).use { downloader ->
            val bytes = downloader.download("${StubServer.address}/files/background.png")
            assertEquals(File("stubs/server/files/background.png").length(), bytes)
        }

        assertArrayEquals(File("stubs/server/files/background.png").readBytes(), output.toByteArray())
        // A delta of 0.0 demands exactly 1.0 as the last progress value.
        assertEquals(1.0, reported.last(), 0.0)
        assertEquals(1, completed)
        assertTrue(closed)
    }

    @Test
    fun anErrorStatusFailsAndWritesNothing() {
        val output = ByteArrayOutputStream()
        val writer = BinaryFileWriter(output, object : ProgressCallback {
            override fun onProgress(progress: Double) {}
            override fun onCompleted() {}
        })
        assertThrows(IOException::class.java) {
            BinaryFileDownloader(writer = writer).use { it.download("${StubServer.address}/files/missing.png") }
        }
        // The size is checked after the throw, so the error status must stop the download before
        // any byte reaches the writer.
        assertEquals(0, output.size())
    }
}
