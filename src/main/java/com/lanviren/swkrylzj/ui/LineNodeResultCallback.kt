package com.lanviren.swkrylzj.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

/**
 * A line picked in LineNodeActivity (RESULT_OK) is shown on the home tab and connected right away,
 * as its "connect now" dialog promised.
 */
class LineNodeResultCallback(val fragment: HomeFragment) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && fragment.isAdded) {
            fragment.updateConnectionUi()
            fragment.requestStartVpn()
        }
    }
}
