/*
 * Exercises Downloader against a MockWebServer. The cases are a first download that writes a file
 * and reports progress, a second answered from the cache, a re-download after the file is deleted,
 * the cases that end without success, and how file names are formed. Each Downloader gets a fresh
 * Builder from builder(), all sharing one activity whose external files folder holds the
 * downloads.
 */
package ir.zalrevik.app.downloader

import android.app.Activity
import android.os.Looper

import ir.zalrevik.app.idleUntil

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {

    private val server = MockWebServer()
    private lateinit var activity: Activity

    @Before
    fun startActivity() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopServer() = server.shutdown()

    private fun builder(url: String) = Downloader.Builder().also {
        it.activity = activity
        it.url = url
    }

    @Test
    fun downloadsToAFileWithItsListenersThenTheCacheSkipsTheNetwork() {
        server.enqueue(MockResponse().setBody("abcdef"))
        val url = server.url("/music/song.mp3").toString()
        val downloaded = mutableListOf<Pair<Long, Long>>()
        val saved = mutableListOf<Pair<Long, Long>>()
        val succeeded = mutableListOf<Pair<File, String>>()
        Downloader(builder(url))
            .setOnDownloadListener { current, total -> downloaded += current to total }
            .setOnSaveFileListener { current, total -> saved += current to total }
            .setOnSuccessListener { file, fromUrl -> succeeded += file to fromUrl }
            .start()
        idleUntil { succeeded.isNotEmpty() }
        val file = File(activity.getExternalFilesDir(null), "song.mp3")
        assertEquals(file to url, succeeded[0])
        assertEquals("abcdef", file.readText())
        // The body is 6 bytes, so both progress listeners end with 6 of 6.
        assertEquals(6L to 6L, downloaded.last())
        assertEquals(6L to 6L, saved.last())

        Downloader(builder(url)).setOnSuccessListener { cached, fromUrl -> succeeded += cached to fromUrl }.start()
        idleUntil { succeeded.size == 2 }
        assertEquals(file to url, succeeded[1])
        // Still one request: the second Downloader reported the existing file without going to the
        // network.
        assertEquals(1, server.requestCount)

        // A deleted file is downloaded again, not reported from the cache.
        file.delete()
        server.enqueue(MockResponse().setBody("ghi"))
        Downloader(builder(url)).setOnSuccessListener { again, fromUrl -> succeeded += again to fromUrl }.start()
        idleUntil { succeeded.size == 3 }
        assertEquals("ghi", file.readText())
        assertEquals(2, server.requestCount)
    }

    @Test
    fun emptyUrlDoesNothingAndANon2xxAnswerOrANetworkFailureClosesTheDialogWithoutSuccess() {
        var succeeded = false
        // An empty URL starts nothing: no dialog appears, and idling the looper runs no success
        // callback.
        Downloader(builder("")).setOnSuccessListener { _, _ -> succeeded = true }.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())

        server.enqueue(MockResponse().setResponseCode(404))
        val url = server.url("/missing.mp3").toString()
        Downloader(builder(url)).setOnSuccessListener { _, _ -> succeeded = true }.start()
        val dialog = ShadowDialog.getLatestDialog()
        // Both conditions are needed: the request must have reached the server, and the dialog
        // must have closed after the 404.
        idleUntil { server.requestCount == 1 && !dialog.isShowing }
        // Gives a late callback from okhttp's thread time to post, then runs it, so that
        // assertFalse is not checked too early.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(succeeded)
        // Nothing is stored under the URL for a failed download.
        assertNull(PrefManager(activity).getValue(url))

        // A network failure closes the dialog too.
        val unreachable = server.url("/unreachable.mp3").toString()
        server.shutdown()
        Downloader(builder(unreachable)).start()
        val failedDialog = ShadowDialog.getLatestDialog()
        idleUntil { !failedDialog.isShowing }
    }

    @Test
    fun fileNameComesFromTheUrlTheWholeUrlOrTheGivenName() {
        fun fileName(configure: Downloader.Builder.() -> Unit) =
            builder("http://host.test/a/b/song.mp3").apply(configure).getFileName()
        assertEquals("song.mp3", fileName {})
        // With isUrlAsName the scheme is dropped and each slash becomes an underscore, e.g.
        // host.test/a/b/song.mp3 gives host.test_a_b_song.mp3.
        assertEquals("host.test_a_b_song.mp3", fileName { isUrlAsName = true })
        // A given name wins over the URL.
        assertEquals("given.mp3", fileName { fileName = "given.mp3" })
    }

}
