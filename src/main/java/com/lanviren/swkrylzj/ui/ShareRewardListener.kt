package com.lanviren.swkrylzj.ui

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.common.CommonDialogFragment

/** "Share now" on the reward dialog opens the share tab. */
class ShareRewardListener(val fragment: HomeFragment) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        fragment.activity?.findViewById<BottomNavigationView>(R.id.bottomNavigation)?.selectedItemId = R.id.nav_share
    }

    override fun onCancel() {}
}
