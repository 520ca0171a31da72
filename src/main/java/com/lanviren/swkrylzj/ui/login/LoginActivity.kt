/*
 * Login screen built from a pager that holds only the password login page, a two-colour no-account
 * link that opens sign-up for a result, and an observer that forwards each login result.
 * LoginViewModelFactory supplies the view model, and onCreate makes this activity its loading
 * handler. The page-change callback registered in onCreate is removed in onDestroy.
 */
package com.lanviren.swkrylzj.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.ActivityLoginBinding
import com.lanviren.swkrylzj.ui.BaseActivity
import java.util.Locale
import unnamed.CallbackAdapter
import unnamed.CallbackDispatcher

class LoginActivity : BaseActivity() {

    companion object {
        val defaultCode = 0
    }

    private lateinit var binding: ActivityLoginBinding
    val loginViewModel: LoginViewModel by viewModels { LoginViewModelFactory(this) }
    /**
     * Registered as a field initializer so that it exists before the activity starts, as the
     * result API requires; the sign-up screen's result is handed to CallbackAdapter.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            CallbackAdapter(this, 9).onActivityResult(result)
        }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            binding.tvNoAccount.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned on every creation, because the factory passes an activity only when the view
        // model is first built.
        loginViewModel.loadingHandler = this
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Optional username passed on to the password page so that it can prefill its field.
        val prefillUsername = intent.getStringExtra("extra_prefill_username")

        // 创建 fragment 列表
        val fragments = listOf(
            PwdLoginFragment().apply {
                arguments = Bundle().apply { putString("prefill_username", prefillUsername) }
            }
        )

        // 创建标题列表
        val titles = listOf(
            getString(R.string.pwd_login),
        )

        // 设置 ViewPager2
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size
            override fun createFragment(position: Int): Fragment = fragments[position]
        }
        binding.viewPager.registerOnPageChangeCallback(pageChangeCallback)
        // Swiping is turned off, so the page changes only through the tabs.
        binding.viewPager.isUserInputEnabled = false
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = titles[position]
        }.attach()

        val text = getString(R.string.no_account)
        val spannable = SpannableStringBuilder(text)
        // Only zh and en get colours, and other languages show the text unstyled. In zh the first
        // 5 characters take the hint colour and the rest take the accent colour. In en the split
        // is at 11, so these offsets have to match the translated strings.
        when (Locale.getDefault().language) { // 获取当前语言代码
            "zh" -> {
                val hintColor = ContextCompat.getColor(this, R.color.colorHint)
                spannable.setSpan(
                    ForegroundColorSpan(hintColor),
                    0,
                    5,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val accColor = ContextCompat.getColor(this, R.color.colorAccent)
                spannable.setSpan(
                    ForegroundColorSpan(accColor),
                    5,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            "en" -> {
                // 英文处理
                val hintColor = ContextCompat.getColor(this, R.color.colorHint)
                spannable.setSpan(
                    ForegroundColorSpan(hintColor),
                    0,
                    11,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val accColor = ContextCompat.getColor(this, R.color.colorAccent)
                spannable.setSpan(
                    ForegroundColorSpan(accColor),
                    11,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        binding.tvNoAccount.text = spannable
        // Launched through resultLauncher so that the sign-up outcome comes back to its callback.
        binding.tvNoAccount.setOnClickListener {
            resultLauncher.launch(Intent(this, SignupActivity::class.java))
        }

        // Each value from the login LiveData goes to CallbackDispatcher, and because this activity
        // is the observer's lifecycle, delivery stops once the activity is destroyed.
        loginViewModel.loginResult.observe(this) {
            CallbackDispatcher(this, 12)(it)
        }
        binding.btnClose.setOnClickListener {
            finish()
        }
        binding.btnAgreement.setOnClickListener {

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback added in onCreate so the pager stops calling into this activity's
        // binding.
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
    }
}
