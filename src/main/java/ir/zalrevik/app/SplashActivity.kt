/*
 * Shows the splash logo animation while fetching the dashboard from AppApi, and moves on only once
 * both have finished. A slide-up on the logo chains into a fade-in of the logo text. The fade's
 * end and the API success each call handleSplash, which checks two shared fields, so the order in
 * which they arrive doesn't matter. Depending on the update version it then either shows an update
 * dialog or opens SearchActivity with the dashboard content and finishes.
 */
package ir.zalrevik.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import ir.zalrevik.app.api.AppApi
import ir.zalrevik.app.model.DashboardModel

class SplashActivity : AppCompatActivity() {

    private var isFinishAnimations = false
    private var dashboardModel: DashboardModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Hidden so the text appears only when its fade-in completes.
        findViewById<ImageView>(R.id.splash_logo_text).visibility = View.INVISIBLE

        val fadeInAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.z_fade_in)
        fadeInAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<ImageView>(R.id.splash_logo_text).visibility = View.VISIBLE
                isFinishAnimations = true
                handleSplash()
            }
        })

        val slideUpAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.z_slide_up)
        slideUpAnim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<ImageView>(R.id.splash_logo_text).startAnimation(fadeInAnim)
            }
        })

        findViewById<ImageView>(R.id.splash_logo).startAnimation(slideUpAnim)

        AppApi(this).getDashboard(object: AppApi.OnSuccessListener<DashboardModel> {
            override fun onSuccess(response: DashboardModel) {
                dashboardModel = response
                handleSplash()
            }
        })
    }

    private fun handleSplash() {
        // Called from both callbacks; e.g. if the response lands first, isFinishAnimations is
        // still false and nothing happens until the fade ends and calls again.
        if (isFinishAnimations && dashboardModel != null) {
            val update = dashboardModel!!.content.update
            // For example, a version of 2.1 shows the dialog, while 2.0 or lower goes straight on.
            if (update.version > 2.0f) {
                showUpdateDialog(update)
            } else {
                goToNextActivity()
            }
        }
    }

    private fun showUpdateDialog(update: DashboardModel.Update) {
        var dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        dialogBuilder.setTitle("نسخه جدید برنامه ${if (update.isRequired) "(الزامی)" else "(اختیاری)"}")
        dialogBuilder.setMessage(update.description)
        // Not cancelable, so the flow continues only through one of the two buttons.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton("دانلود") { dialog, _ ->
            dialog.dismiss()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)))
            finish()
        }
        // The label and action follow isRequired: a required update closes the app, and an
        // optional one continues to SearchActivity.
        dialogBuilder.setNegativeButton(if (update.isRequired) "خروج از برنامه" else "ادامه") { dialog, _ ->
            dialog.dismiss()
            if (update.isRequired) finish()
            else goToNextActivity()
        }
        dialogBuilder.show()
    }

    private fun goToNextActivity() {
        SearchActivity.startThisActivity(this, dashboardModel?.content)
        finish()
    }

}
