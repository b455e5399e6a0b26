package com.elravik.utilities

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * One SharedPreferences file for the whole app. Booleans, numbers and Strings are stored
 * natively, Doubles as their text, and any other object as Gson JSON, which getObject reads back.
 * Saving null removes the key. Writes are committed at once, because some callers end the
 * process right after saving.
 */
class SharedPrefs private constructor(private val appContext: Context) {

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val gson = Gson()

    private val changeListeners = ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>()

    companion object {
        private const val PREFS_NAME = "elravik_customer_prefs"

        @Volatile
        private var instance: SharedPrefs? = null

        /**
         * Returns the shared instance, creating it for the context's application on first use
         * (or when the application changed). A null context returns the existing instance.
         */
        @JvmStatic
        fun with(context: Context?): SharedPrefs {
            synchronized(this) {
                val current = instance
                if (context == null) {
                    return current
                        ?: throw IllegalStateException("SharedPrefs is not initialised and no context was given")
                }
                val app = context.applicationContext ?: context
                if (current == null || current.appContext !== app) {
                    instance = SharedPrefs(app)
                }
                return instance!!
            }
        }

        /**
         * The instance created by an earlier with(context) call.
         */
        @JvmStatic
        fun get(): SharedPrefs = instance
            ?: throw IllegalStateException("SharedPrefs.with(context) was never called")
    }

    fun save(key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Double -> editor.putString(key, value.toString())
            is String -> editor.putString(key, value)
            else -> editor.putString(key, gson.toJson(value))
        }
        editor.commit()
    }

    fun getString(key: String, defaultValue: String): String =
        prefs.getString(key, defaultValue) ?: defaultValue

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    /**
     * Reads an object saved as JSON. Gives null (despite the declared type) when the key is
     * missing, so callers check it.
     */
    fun <T> getObject(key: String, clazz: Class<T>): T =
        gson.fromJson(prefs.getString(key, null), clazz)

    fun removeAll() {
        prefs.edit().clear().commit()
    }

    /**
     * Unregisters every change listener this class registered.
     */
    fun removeAllSharedPrefsChangeListeners() {
        for (listener in changeListeners) {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
        changeListeners.clear()
    }
}
