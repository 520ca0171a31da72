/*
 * Hosts tabbed pages of line lists. The data comes first from the cached LineInfo and then from
 * LineNodeViewModel.loadLines. onCreate binds the view model, pager, tabs and back button, then
 * shows any cached data and asks for fresh lines. onResume asks again, with token checking, when
 * the user has logged in since the last check, which lastLoginState tracks.
 */
package com.lanviren.swkrylzj.ui.line

import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.viewModels
import com.google.android.material.tabs.TabLayoutMediator
import com.lanviren.swkrylzj.databinding.ActivityLineNodeBinding
import com.lanviren.swkrylzj.model.LineInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.BaseActivity
import com.lanviren.swkrylzj.ui.BaseBindingActivity
import unnamed.CallbackDispatcher
import unnamed.ClickActionHandler
import unnamed.VipTabConfigurationStrategy

class LineNodeActivity : BaseBindingActivity<ActivityLineNodeBinding>() {

    private val lineNodeViewModel: LineNodeViewModel by viewModels { LineNodeActivityFactory(this) }

    lateinit var lineViewPagerAdapter: LineViewPagerAdapter

    companion object {
        private const val INITIAL_TAB_INDEX = 0
    }

    /**
     * The token seen at the last onCreate or onResume; null or empty counts as logged out.
     */
    private var lastLoginState: String? = null

    override fun inflateBinding(inflater: LayoutInflater): ActivityLineNodeBinding =
        ActivityLineNodeBinding.inflate(inflater)

    override fun initTitleBar() {
        super.initTitleBar()

        val topPadding = topInset()
        // 15 dp in pixels; at density 2.0 this adds 30 px below the top inset.
        val extraPadding = (15 * resources.displayMetrics.density).toInt()
        BaseActivity.applyTopOffset(binding!!.titleBar, topPadding + extraPadding)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lineNodeViewModel.loadingHandler = this

        lastLoginState = MmkvDataManager.getUserToken()

        lineViewPagerAdapter = LineViewPagerAdapter(this)
        binding!!.viewPager.adapter = lineViewPagerAdapter
        // Swiping is off, so pages change only through the tabs.
        binding!!.viewPager.isUserInputEnabled = false

        TabLayoutMediator(binding!!.tabLayout, binding!!.viewPager, VipTabConfigurationStrategy(23)).attach()

        binding!!.backButton.setOnClickListener(ClickActionHandler(this, 2))

        // Answers go to the pager and the cache; failures show an error (kicked users log out).
        lineNodeViewModel.lineResults.observe(this) { CallbackDispatcher(this, 11)(it) }
        val cachedLineInfo = MmkvDataManager.getLineInfo()
        if (cachedLineInfo != null) lineViewPagerAdapter.updateLineData(cachedLineInfo)
        // checkToken is true only when nothing is cached; with a cache the stored data shows at
        // once and the refresh skips the token check.
        lineNodeViewModel.loadLines(cachedLineInfo == null)
    }

    override fun onResume() {
        super.onResume()
        val currentToken = MmkvDataManager.getUserToken()
        // For example, a change from null or "" to "abc" reloads, but a change from "abc" to
        // "abc", or from "abc" to null, does not.
        if ((lastLoginState.isNullOrEmpty()) && !currentToken.isNullOrEmpty()) {
            lineNodeViewModel.loadLines(checkToken = true)
        }
        lastLoginState = currentToken
        if (MmkvDataManager.getLineInfo() != null) {
            // Only checks that the adapter is initialized
            lineViewPagerAdapter.javaClass
        }
    }
}
