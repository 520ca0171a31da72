/*
 * Initializes Firebase on the main looper, trying up to three times with a longer wait before each
 * retry. Starting again cancels pending retries first. With RETRY_DELAY_MS 2000, the second
 * attempt runs 2 s after the first and the third 4 s after the second.
 */
package com.lanviren.swkrylzj.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp

/** Initializes Firebase, retrying a few times with a growing delay; cancel drops pending retries. */
object FirebaseInitializer {
    private const val MAX_ATTEMPTS = 3
    private const val RETRY_DELAY_MS = 2_000L
    private val handler = Handler(Looper.getMainLooper())

    fun initializeWithRetry(context: Context) {
        cancelInitialization()
        attempt(context.applicationContext, 1)
    }

    fun cancelInitialization() {
        // The handler is private here, so this clears only this object's retries.
        handler.removeCallbacksAndMessages(null)
    }

    private fun attempt(context: Context, number: Int) {
        val ready = try {
            // An existing app counts as ready; a null from initializeApp counts as a failure.
            FirebaseApp.getApps(context).isNotEmpty() || FirebaseApp.initializeApp(context) != null
        } catch (e: Exception) {
            LogUtils.w("FirebaseInitializer: attempt $number failed: ${e.message}")
            false
        }
        if (!ready && number < MAX_ATTEMPTS) {
            handler.postDelayed({ attempt(context, number + 1) }, RETRY_DELAY_MS * number)
        }
    }
}
