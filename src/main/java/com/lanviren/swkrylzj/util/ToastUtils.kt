/*
 * Shows a string resource as a toast, long unless the caller passes another duration.
 */
package com.lanviren.swkrylzj.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtils {
    fun showCustomToast(context: Context, @StringRes resId: Int, duration: Int = Toast.LENGTH_LONG) {
        Toast.makeText(context, resId, duration).show()
    }
}
