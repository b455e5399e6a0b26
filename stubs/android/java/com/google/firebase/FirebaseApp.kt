// Stand-in for Firebase's FirebaseApp: remembers the application context for the other Firebase
// stand-ins; it talks to no server.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val applicationContext: Context) {

    companion object {
        @Volatile
        internal var defaultApp: FirebaseApp? = null
            private set

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            synchronized(this) {
                return defaultApp ?: FirebaseApp(context.applicationContext ?: context).also { defaultApp = it }
            }
        }
    }
}
