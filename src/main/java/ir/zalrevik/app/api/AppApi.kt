package ir.zalrevik.app.api

import android.content.Context
import android.os.Handler
import android.util.Log

import com.google.gson.Gson

import ir.zalrevik.app.model.DashboardModel

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

/**
 * Client of the app's server: requests run on okhttp's threads, Gson reads the body's envelope,
 * and the listener is called on the main thread.
 */
class AppApi(context: Context) {

    private val handler = Handler(context.mainLooper)

    interface OnSuccessListener<T> {
        fun onSuccess(response: T)
    }

    fun getDashboard(listener: OnSuccessListener<DashboardModel>) {
        val request = Request.Builder().url(baseUrl + "dashboard").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "dashboard request failed", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Like Downloader, a non-2xx answer is only logged and calls no listener.
                    if (!it.isSuccessful) {
                        Log.e(TAG, "Unexpected code $it")
                        return
                    }
                    val dashboard = Gson().fromJson(it.body()!!.charStream(), DashboardModel::class.java)
                    handler.post { listener.onSuccess(dashboard) }
                }
            }
        })
    }

    companion object {
        private const val TAG = "AppApi"
        private val client = OkHttpClient()

        /**
         * The app's server. A test or a run points it at another host.
         */
        var baseUrl = "http://localhost:8080/"
    }

}
