/*
 * Persists one nullable frame code string in the private "app" SharedPreferences file, writing it
 * asynchronously through apply(), and reads it back, or null if unset.
 */
package ir.zalrevik.app

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val editor: SharedPreferences.Editor = preferences.edit()
    private val KEY_FRAME_CODE = "KEY_FRAME_CODE"

    fun setFrameCode(code: String?) = editor.putString(KEY_FRAME_CODE, code).apply()

    fun getFrameCode(): String? = preferences.getString(KEY_FRAME_CODE, null)

}
