/*
 * Checks that Gson maps the server's capitalized JSON keys onto the dashboard and validate-code
 * models, with no Android runtime needed.
 */
package ir.zalrevik.app.model

import com.google.gson.Gson

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {

    @Test
    fun gsonReadsTheServerEnvelopes() {
        val dashboard = Gson().fromJson("""{"Result":true,"Message":"ok","Content":{
            "MenuItems":[{"Text":"جستجو","Url":"http://app.test/search"}],
            "Update":{"Url":"http://app.test/app.apk","Version":2.1,"IsRequired":true,"Description":"d"}}}""",
            DashboardModel::class.java)
        assertTrue(dashboard.isResult)
        assertEquals("ok", dashboard.message)
        assertEquals("جستجو", dashboard.content.menuItemList[0].text)
        // The JSON number 2.1 is read into a Float, hence the comparison with 2.1f.
        assertEquals(2.1f, dashboard.content.update.version)
        assertTrue(dashboard.content.update.isRequired)
        assertEquals("http://app.test/app.apk", dashboard.content.update.url)

        // The validate-code envelope wraps its targets in Content, as the dashboard envelope does.
        val target = Gson().fromJson("""{"Result":true,"Content":{"Targets":[
            {"TargetUrl":"http://app.test/image.jpg","ResultUrl":"http://app.test/video.mp4"}]}}""",
            ValidateCodeModel::class.java).content.targetList[0]
        // TargetUrl is read into imageUrl, and ResultUrl into videoUrl.
        assertEquals("http://app.test/image.jpg", target.imageUrl)
        assertEquals("http://app.test/video.mp4", target.videoUrl)
        // A field with no JSON key stays null.
        assertNull(target.videoDownloadedFile)
    }

}
