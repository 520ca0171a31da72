package com.lanviren.swkrylzj.ui

import androidx.lifecycle.Observer
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.util.Utils
import kotlin.jvm.internal.Ref
import unnamed.NodeSelectObserver

/**
 * Confirming stops the running VPN; once the state reads disconnected, NodeSelectObserver kind 0
 * removes itself and connects again with the new settings.
 */
class ReconnectListener(val fragment: HomeFragment) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        val observerRef = Ref.ObjectRef<Observer<Boolean>?>()
        @Suppress("UNCHECKED_CAST")
        observerRef.element = NodeSelectObserver(observerRef, fragment, 0) as Observer<Boolean>
        YunbaoApplication.loadingState.observe(fragment.viewLifecycleOwner, observerRef.element!!)
        Utils.stopVpn(fragment.requireContext())
    }

    override fun onCancel() {}
}
