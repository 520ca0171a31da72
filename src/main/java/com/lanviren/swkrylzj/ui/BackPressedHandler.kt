package com.lanviren.swkrylzj.ui

import androidx.activity.OnBackPressedCallback

/**
 * Back on the home tab sends the app to the background instead of finishing it, so a running
 * connection and its state stay.
 */
class BackPressedHandler(val fragment: HomeFragment) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        fragment.requireActivity().moveTaskToBack(true)
    }
}
