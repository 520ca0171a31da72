package com.lanviren.swkrylzj.ui

import com.lanviren.swkrylzj.common.UpgradeDialogFragment
import com.lanviren.swkrylzj.model.SystemConf
import unnamed.DispatchRunnable

/** "Update now" opens the site from the config's menu_home url; the app keeps running. */
class OptionalUpgradeListener(val fragment: HomeFragment, val upgrade: SystemConf.Upgrade) :
    UpgradeDialogFragment.DialogClickListener {
    override fun onConfirm() {
        fragment.menuUrlViewModel.homeUrl.value?.let { DispatchRunnable(fragment, it, 8).run() }
    }
}
