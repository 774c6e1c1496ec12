/*
 * Holds the dashboard passed in an intent extra. startThisActivity puts it under one key, and
 * onCreate reads it back from the same key, so both must keep using EXTRA_DASHBOARD.
 */
package ir.zalrevik.app

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import ir.zalrevik.app.model.DashboardModel

/**
 * The search screen. It reads back the dashboard that the splash screen hands on.
 */
class SearchActivity : AppCompatActivity() {

    var dashboard: DashboardModel.Dashboard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the intent carries no extra under this key.
        dashboard = intent.getSerializableExtra(EXTRA_DASHBOARD) as DashboardModel.Dashboard?
    }

    companion object {
        private const val EXTRA_DASHBOARD = "dashboard"

        fun startThisActivity(context: Context, dashboard: DashboardModel.Dashboard?) {
            context.startActivity(Intent(context, SearchActivity::class.java).putExtra(EXTRA_DASHBOARD, dashboard))
        }
    }

}
