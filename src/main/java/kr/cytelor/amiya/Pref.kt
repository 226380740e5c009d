/*
 * Saves and reads string settings in the private SharedPreferences file "amiya_pref"; the getter
 * fetches that file from the Context on each access.
 */
package kr.cytelor.amiya

import android.content.Context
import android.content.SharedPreferences

class Pref(private val c: Context) {
    private val preferences: SharedPreferences
        get() = c.getSharedPreferences("amiya_pref", Context.MODE_PRIVATE)

    fun save(k: String, v: String) {
        val prefs = preferences
        val editor = prefs.edit()
        editor.putString(k, v)
        editor.apply()
    }

    fun read(k: String, d: String): String {
        val prefs = preferences
        // Returns d when the key is missing or its stored value is null.
        return prefs.getString(k, d) ?: d
    }
}
