/*
 * Profile tab that redraws from local storage on every resume. Login state decides which account
 * rows show and what the name and VIP lines read, and the cached share info becomes shareText. The
 * home and help URLs from the activity-scoped MenuUrlViewModel are passed to FragmentStringSetter
 * kinds 0 and 1. The eight click targets go to MyFragmentClickListener by index 0 to 7. The
 * binding exists only between onCreateView and onDestroyView.
 */
package com.lanviren.swkrylzj.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.FragmentMyBinding
import com.lanviren.swkrylzj.model.ShareInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.menu.MenuUrlViewModel
import com.lanviren.swkrylzj.util.TimeUtils
import com.lanviren.swkrylzj.util.Utils
import unnamed.FragmentStringSetter
import unnamed.MyFragmentClickListener

/** The profile tab: account, VIP, share, FAQ and account settings. */
class MyFragment : Fragment() {
    private var _binding: FragmentMyBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    /** Shared with the home tab, which fills it from the system config's menu list. */
    private val menuUrlViewModel: MenuUrlViewModel by activityViewModels()

    /** The menu_home url. */
    @JvmField var homeUrl = ""
    /** The menu_help url: the FAQ page. */
    @JvmField var helpUrl = ""
    var shareText = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvUserName.setOnClickListener(MyFragmentClickListener(this, 0))
        binding.llShare.setOnClickListener(MyFragmentClickListener(this, 1))
        binding.llProduct.setOnClickListener(MyFragmentClickListener(this, 2))
        binding.llInvite.setOnClickListener(MyFragmentClickListener(this, 3))
        binding.llFaq.setOnClickListener(MyFragmentClickListener(this, 4))
        binding.llChangePwd.setOnClickListener(MyFragmentClickListener(this, 5))
        binding.llDeleteAccount.setOnClickListener(MyFragmentClickListener(this, 6))
        binding.btnLogout.setOnClickListener(MyFragmentClickListener(this, 7))
        // Observing with viewLifecycleOwner ends these observers with the view, so they do not
        // pile up when the view is created again.
        menuUrlViewModel.homeUrl.observe(viewLifecycleOwner, Observer { FragmentStringSetter(this, 0).invoke(it) })
        menuUrlViewModel.helpUrl.observe(viewLifecycleOwner, Observer { FragmentStringSetter(this, 1).invoke(it) })
    }

    override fun onResume() {
        super.onResume()
        // Running on resume means that returning from the login or account screens shows the new
        // state, and so does each switch back to this tab.
        refreshUserInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Shows the stored login and VIP state and takes the share text from the cached share info. */
    fun refreshUserInfo() {
        val loggedIn = Utils.isLoggedIn()
        binding.llChangePwd.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.llDeleteAccount.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.tvUserName.text = if (loggedIn) MmkvDataManager.getUserName() else getString(R.string.login_or_signup)
        val endTime = Utils.getCurrentEndTime()
        // A null end time, or one that Utils.isExpired reports as past, shows the expired text.
        // Otherwise the time is multiplied by 1000 before formatting, e.g. 1700000000 becomes
        // 1700000000000.
        binding.tvVipInfo.text = when {
            !loggedIn -> getString(R.string.notlogin)
            endTime == null || Utils.isExpired(endTime) -> getString(R.string.vip_expired)
            else -> getString(R.string.vip_end_time, TimeUtils.formatDate(endTime * 1000))
        }
        val share = MmkvDataManager.getLineMmkv()?.decodeParcelable("SHARE_INFO", ShareInfo.Result::class.java)?.share
        // With no cached share info the text falls back to the app name; otherwise content and url
        // are joined by a newline.
        shareText = if (share != null) "${share.content}\n${share.url}" else getString(R.string.app_name)
    }
}
