/*
 * Manual test screen for the downloader package. The first button fetches one fixed URL with a
 * single Downloader. The second builds a DownloadManager, queues targets from targetList as tagged
 * tasks, and on each completed task stores the file back on the Target the tag points to. onCreate
 * also logs the files already downloaded, and simulateDownload animates a progress dialog from a
 * background thread.
 */
package ir.zalrevik.app

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import ir.zalrevik.app.downloader.DownloadManager
import ir.zalrevik.app.downloader.Downloader
import ir.zalrevik.app.model.ValidateCodeModel

import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap

class TestActivity : AppCompatActivity() {

    private var progressDialog: ProgressDialog? = null
    /**
     * Counts simulateDownload calls; the count selects how many progress steps each run takes.
     */
    var simulateDownloadCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // test multiple task
        targetList.add(ValidateCodeModel.Target("https://www.technolife.ir/media/uploads/catalog/default/product_56_1567345685_90416.jpg", "http://sv.jenabmusic.com/collections/sonati/001/Parviz_Meshkatian-Taknavazi_Santour.mp3"))
        targetList.add(ValidateCodeModel.Target("https://www.technolife.ir/media/uploads/catalog/default/product_56_1567345685_90416.jpg", "https://dl1.brandmusics.com/Download/Music/Sina-Sarlak-Khande-Demo-320.mp3"))


        // view the downloaded data
        // Logs each file already in the app's external files directory.
        val externalFilesDir = getExternalFilesDir(null)!!
        if (externalFilesDir.exists()) {
            externalFilesDir.listFiles().forEach {
                Log.e("TAG", "file : ${it.absolutePath}")
            }
        }


        findViewById<Button>(R.id.test_runButton1).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                handleDownload()
            }
        })

        findViewById<Button>(R.id.test_runButton2).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                handleDownloadTasks()
            }
        })

}

        /**
         * Filled in onCreate with image and video URL pairs; the manager callbacks write
         * downloaded files back into these objects.
         */
        private val targetList = ArrayList<ValidateCodeModel.Target>()
        private val downloaderTasks = LinkedHashMap<String, Downloader>()
        /**
         * Set only in handleDownloadTasks, so reading it before the second button is pressed
         * throws; each press replaces it with a new manager.
         */
        private lateinit var downloadManager: DownloadManager

        private fun simulateDownload() {

            val progressDialog = ProgressDialog(this)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.setProgress(0)
            progressDialog.setMax(100)
            progressDialog.show()


            simulateDownloadCount += 1
            // The first call runs 100 steps, the second 200 and any later one 1200; at a 2 ms
            // sleep per step that is about 0.2, 0.4 and 2.4 seconds.
            val totalSteps = when(simulateDownloadCount) {
                1 -> 100
                2 -> 200
                else -> 1200
            }
            // The loop sleeps, so it runs on its own thread instead of blocking the UI thread.
            Thread(object : Runnable {
                override fun run() {
                    // Progress reaches totalSteps - 1 before the dialog is dismissed.
                    for (i in 0 until totalSteps) {
                        progressDialog.setMax(totalSteps);
                        progressDialog.setProgress(i);
                        Thread.sleep(2);
                    }
                    progressDialog.dismiss();
                }
            }).start()
        }

        private fun handleDownload() {

            var builder = Downloader.Builder();
            builder.activity = this;
            builder.url = "http://sv.jenabmusic.com/collections/sonati/001/Parviz_Meshkatian-Taknavazi_Santour.mp3"
            builder.isEnableCache = false

            val downloader = Downloader(builder)
            downloader.start()
        }

        private fun handleDownloadTasks() {

            var builder = Downloader.Builder();
            builder.activity = this;
            builder.isEnableCache = false
            downloadManager = DownloadManager(builder)
                    .setOnCompleteTask (object : DownloadManager.OnCompleteTask {
                        override fun onCompletedTask(task: DownloadManager.Task, downloadedFile: File) {

                            // The tag is whatever was passed to Task in addTask below, here a
                            // Target, so the cast holds for these tasks.
                            if (task.tag is ValidateCodeModel.Target) {

                                var target = task.tag as ValidateCodeModel.Target
                                // A task whose URL matches the image URL fills the image file, and
                                // every other URL counts as the video. Since only videoUrl is
                                // queued here, results land in videoDownloadedFile unless both
                                // URLs are equal.
                                if (task.url == target.imageUrl)
                                    target.imageDownloadedFile = downloadedFile
                                else
                                    target.videoDownloadedFile = downloadedFile
                            }
                        }

                        override fun onCompletedAllTasks() {
                            Log.e("TAG", "--- on completed tasks ----" )
                        }
                    })

            // only the first target is queued
            var i = 0
            for (target in targetList) {


                Log.e("TAG", "----- ttttt -------- i = $i" )
                // Trace: i = 0 queues the first target and becomes 1; the second pass logs, then
                // breaks before adding.
                if (i == 1)
                    break
                downloadManager.addTask(DownloadManager.Task(target.videoUrl, target))

                i++
            }

            // Called once, after the loop has added every task.
            downloadManager.start()

        }
    }
