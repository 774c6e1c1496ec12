/*
 * Checks that a frame code set through one Preferences instance is read back by a new instance,
 * and that setting null makes the getter return null.
 */
package ir.zalrevik.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    @Test
    fun frameCodeIsKeptAndANullCodeRemovesIt() {
        val preferences = Preferences(RuntimeEnvironment.getApplication())
        preferences.setFrameCode("1234")
        assertEquals("1234", Preferences(RuntimeEnvironment.getApplication()).getFrameCode())
        preferences.setFrameCode(null)
        assertNull(preferences.getFrameCode())
    }

}
