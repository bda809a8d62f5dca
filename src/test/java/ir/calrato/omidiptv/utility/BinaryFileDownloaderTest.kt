package ir.calrato.omidiptv.utility

import ir.calrato.omidiptv.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BinaryFileDownloaderTest {
    @Test
    fun downloadsWithProgressAndClosesBoth() {
        val reported = mutableListOf<Double>()
        var completed = 0
        var closed = false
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

        BinaryFileDownloader(writer = writer).use { downloader ->
            val bytes = downloader.download("${StubServer.address}/files/background.png")
            assertEquals(File("stubs/server/files/background.png").length(), bytes)
        }

        assertArrayEquals(File("stubs/server/files/background.png").readBytes(), output.toByteArray())
        assertEquals(1.0, reported.last(), 0.0)
        assertEquals(1, completed)
        assertTrue(closed)
    }
}
