package com.lanviren.swkrylzj.ui

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.lanviren.swkrylzj.common.LoadingDialogManager
import com.lanviren.swkrylzj.util.RequestHelper

/**
 * Base of the app's activities: the loading handler its view models get, and a launcher for runtime
 * permissions (the caller asks again after a grant).
 */
open class BaseActivity : AppCompatActivity(), RequestHelper.LoadingHandler {
    val permissionsRequestLauncher: ActivityResultLauncher<Array<String>>? =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    fun showLoading() {
        LoadingDialogManager.show(this)
    }

    companion object {
        /** Moves the view's content down by offset pixels (its top padding). */
        fun applyTopOffset(view: View, offset: Int) {
            view.setPadding(view.paddingLeft, offset, view.paddingRight, view.paddingBottom)
        }
    }
}
