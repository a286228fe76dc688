/*
 * Keeps a single geofence flag in the private "nmhms" SharedPreferences file. True is written
 * explicitly, and false is stored by removing the key, so every read falls back to false.
 */
package com.obsalio.nmhms

import android.content.Context
import android.content.SharedPreferences

class NMAppMem(context: Context) {

    var pref: SharedPreferences = context.getSharedPreferences("nmhms", Context.MODE_PRIVATE)

    companion object {
        const val KEY_HAS_CONTROLLER_GEOFENCE = "a1"
    }

    /**
     * Passing false deletes the key instead of writing false. The getter's false default makes an
     * absent key and a stored false read the same.
     */
    fun putHasControllerGeofence(hasControllerGeofence: Boolean) {
        if (hasControllerGeofence) {
            saveData(KEY_HAS_CONTROLLER_GEOFENCE, true)
        } else {
            removeData(KEY_HAS_CONTROLLER_GEOFENCE)
        }
    }

    fun getHasControllerGeofence(): Boolean {
        return pref.getBoolean(KEY_HAS_CONTROLLER_GEOFENCE, false)
    }

    /**
     * Only String, Boolean, Int, Long and Float values are written. Any other type matches no
     * branch, so nothing is put, yet apply still runs and commits asynchronously.
     */
    private fun saveData(key: String, value: Any) {

        val prefsEditor = pref.edit()
        when (value) {
            is String -> prefsEditor.putString(key, value)
            is Boolean -> prefsEditor.putBoolean(key, value)
            is Int -> prefsEditor.putInt(key, value)
            is Long -> prefsEditor.putLong(key, value)
            is Float -> prefsEditor.putFloat(key, value)
        }

        prefsEditor.apply()
    }

    private fun removeData(key: String) {
        val prefsEditor = pref.edit()

        prefsEditor.remove(key)

        prefsEditor.apply()
    }
}
