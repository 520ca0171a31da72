package com.lanviren.swkrylzj.ui

import com.lanviren.swkrylzj.common.UpgradeDialogFragment
import com.lanviren.swkrylzj.model.SystemConf
import unnamed.DispatchRunnable

/** A forced update leaves no way on: the site opens and the app's screen closes. */
class ForcedUpgradeListener(val fragment: HomeFragment, val upgrade: SystemConf.Upgrade) :
    UpgradeDialogFragment.DialogClickListener {
    override fun onConfirm() {
        fragment.menuUrlViewModel.homeUrl.value?.let { DispatchRunnable(fragment, it, 8).run() }
        fragment.activity?.finish()
    }
}
