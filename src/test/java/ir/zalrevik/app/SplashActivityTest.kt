/*
 * Runs the splash screen against a dashboard served by MockWebServer and checks where it leads for
 * each update version. startSplash serves the dashboard, points AppApi at the server and waits
 * until the splash either finishes or shows a dialog. The tests then press dialog buttons through
 * click and check the next started activity. In these tests version 2.0 goes straight to search,
 * while 2.1 and 3.0 show the update dialog.
 */
package ir.zalrevik.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import ir.zalrevik.app.api.AppApi

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /** Starts the splash as the launcher does, with the dashboard served by MockWebServer. */
    private fun startSplash(version: String, isRequired: Boolean): SplashActivity {
        // The version is spliced in unquoted, so it is a JSON number. The Description text is what
        // updateDialog expects as the message.
        server.enqueue(MockResponse().setBody("""{"Result":true,"Message":"","Content":{
            "MenuItems":[{"Text":"جستجو","Url":"http://app.test/search"}],
            "Update":{"Url":"http://app.test/app.apk","Version":$version,"IsRequired":$isRequired,"Description":"تغییرات"}}}"""))
        // Set before the activity is built, so that the splash's request reaches this server.
        AppApi.baseUrl = server.url("/").toString()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Either outcome ends the wait: a finishing splash when no update dialog is needed, or the
        // dialog.
        idleUntil { splash.isFinishing || ShadowDialog.getLatestDialog() != null }
        assertEquals("/dashboard", server.takeRequest().path)
        return splash
    }

    private fun updateDialog(title: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("تغییرات", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The dialog must not be cancelable, so back or an outside touch can't dismiss it and only
        // its buttons lead on.
        assertFalse(shadowOf(dialog).isCancelable)
        return dialog
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Runs what the click posted to the main looper before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertOpensSearch(splash: SplashActivity) {
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, next.component!!.className)
        // Building SearchActivity from the started intent checks that the dashboard survives as an
        // extra, down to its first menu item's URL.
        val search = Robolectric.buildActivity(SearchActivity::class.java, next).setup().get()
        assertEquals("http://app.test/search", search.dashboard!!.menuItemList[0].url)
    }

    @Test
    fun version20OpensSearchWithTheDashboard() {
        val splash = startSplash("2.0", true)
        assertNull(ShadowDialog.getLatestDialog())
        assertOpensSearch(splash)
    }

    @Test
    fun requiredUpdateDialogExitButtonEndsTheApp() {
        val splash = startSplash("2.1", true)
        click(updateDialog("نسخه جدید برنامه (الزامی)"), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
        // Exit only finishes the splash, and no other activity is started.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun optionalUpdateDialogContinueButtonOpensSearch() {
        val splash = startSplash("2.1", false)
        click(updateDialog("نسخه جدید برنامه (اختیاری)"), DialogInterface.BUTTON_NEGATIVE)
        assertOpensSearch(splash)
    }

    @Test
    fun downloadButtonViewsTheUpdateUrl() {
        val splash = startSplash("3.0", true)
        click(ShadowDialog.getLatestDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("http://app.test/app.apk", next.dataString)
    }

}
