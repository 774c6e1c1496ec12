/*
 * Queues two tasks on a DownloadManager that share one Builder. It checks that each task completes
 * in order, to its own file named from the last path segment and holding its own body. It also
 * checks that onCompletedAllTasks fires once.
 */
package ir.zalrevik.app.downloader

import android.app.Activity

import ir.zalrevik.app.idleUntil

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    @Test
    fun tasksRunOneAfterAnotherEachToItsOwnFile() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("first"))
        server.enqueue(MockResponse().setBody("second"))
        val builder = Downloader.Builder()
        builder.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        builder.isEnableCache = false
        val completed = mutableListOf<Pair<Any, File>>()
        var allCompleted = 0
        val manager = DownloadManager(builder).setOnCompleteTask(object : DownloadManager.OnCompleteTask {
            override fun onCompletedTask(task: DownloadManager.Task, downloadedFile: File) {
                completed += task.tag to downloadedFile
            }

            override fun onCompletedAllTasks() {
                allCompleted++
            }
        })
        // Different paths give different file names, since the manager clears the Builder's cached
        // name before each task.
        manager.addTask(DownloadManager.Task(server.url("/a/one.mp3").toString(), "one"))
        manager.addTask(DownloadManager.Task(server.url("/b/two.mp3").toString(), "two"))
        manager.start()
        // Completions are posted to the main thread, which idleUntil keeps running while okhttp's
        // threads fetch the bodies.
        idleUntil { allCompleted > 0 }
        assertEquals(listOf("one", "two"), completed.map { it.first })
        assertEquals(listOf("one.mp3", "two.mp3"), completed.map { it.second.name })
        assertEquals(listOf("first", "second"), completed.map { it.second.readText() })
        // Only the empty queue after the second task calls onCompletedAllTasks, so exactly one
        // call is expected.
        assertEquals(1, allCompleted)
        server.shutdown()
    }

}
