/*
 * Drives the test screen's two buttons against a MockWebServer, which answers in enqueue order. It
 * checks that both buttons save the same URL's file in the external files folder, with the second
 * download overwriting the first.
 */
package ir.zalrevik.app

import android.widget.Button

import ir.zalrevik.app.model.ValidateCodeModel

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import java.io.File

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {

    private val server = MockWebServer()

    /** The test screen's fixed http hosts are routed to the MockWebServer by the JVM's proxy settings. */
    @Before
    fun routeFixedHostsHere() {
        server.start()
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    @After
    fun stopServer() {
        // Cleared before shutdown, so later tests in the same JVM are not sent through a closed
        // proxy.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun bothButtonsSaveTheirFileInTheExternalFilesFolder() {
        server.enqueue(MockResponse().setBody("first"))
        server.enqueue(MockResponse().setBody("second"))
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val url = "http://sv.jenabmusic.com/collections/sonati/001/Parviz_Meshkatian-Taknavazi_Santour.mp3"
        val file = File(activity.getExternalFilesDir(null), "Parviz_Meshkatian-Taknavazi_Santour.mp3")

        activity.findViewById<Button>(R.id.test_runButton1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        idleUntil { !dialog.isShowing }
        // Through a proxy the request line carries the absolute URL, so it is compared with the
        // full url rather than with a path.
        assertEquals("GET $url HTTP/1.1", server.takeRequest().requestLine)
        assertEquals("first", file.readText())

        activity.findViewById<Button>(R.id.test_runButton2).performClick()
        // targetList is private, so it is read by reflection, and the wait below polls its first
        // target.
        val targets = TestActivity::class.java.getDeclaredField("targetList")
            .apply { isAccessible = true }.get(activity) as List<ValidateCodeModel.Target>
        idleUntil { targets[0].videoDownloadedFile != null }
        assertEquals("GET $url HTTP/1.1", server.takeRequest().requestLine)
        assertEquals(file, targets[0].videoDownloadedFile)
        assertEquals("second", file.readText())
        // The second button leaves the first target's image file unset.
        assertNull(targets[0].imageDownloadedFile)
    }

}
