/*
 * Turns a Resource.Error into a long toast.
 */
package com.lanviren.swkrylzj.util

import android.content.Context
import android.widget.Toast
import com.lanviren.swkrylzj.R

/** Shows request failures to the user. */
object NetworkErrorHandler {
    fun processErrorResource(context: Context, resource: Resource.Error) {
        // A null or blank message falls back to unknown_error; the code is not shown.
        val message = resource.error.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.unknown_error)
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
