package com.lanviren.swkrylzj.ui

import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.util.ButtonAnimationManager

/** After the power button's pop, a connected state is drawn as connected. */
class ButtonAnimationCallback(val fragment: HomeFragment) : ButtonAnimationManager.AnimationCallback {
    override fun onAnimationEnd() {
        if (fragment.binding != null && YunbaoApplication.loadingState.value == true) {
            fragment.buttonAnimationManager.setStatus(fragment.powerStatus, fragment.powerIcon, true)
        }
    }
}
