/*
 * Runs the signup screen. The signup button first runs a device check, then a home-fragment check.
 * Only if both pass does it lock the button and hand the form binding to SignupLogic, with a
 * callback that unlocks it. LoginViewModel reports back through signupResult, which goes to
 * CallbackDispatcher. Every other control on the screen opens LoginActivity and finishes this one.
 * Setup also fills a stored recommend code into the form, colours the has-account prompt by
 * language and shows the reward banner based on a secure-store flag.
 */
package com.lanviren.swkrylzj.ui.login

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.lanviren.swkrylzj.BuildConfig
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.databinding.ActivitySignupBinding
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.BaseActivity
import com.lanviren.swkrylzj.util.NetworkErrorHandler
import com.lanviren.swkrylzj.util.Resource
import com.lanviren.swkrylzj.util.SignupLogic
import java.util.Locale
import unnamed.CallbackDispatcher
import unnamed.SignupClickListener

class SignupActivity : BaseActivity() {

    lateinit var binding: ActivitySignupBinding
    /**
     * Holds the stored recommend code once it has been put into usernameInput; it stays null when
     * none is stored.
     */
    private var cachedUsername: String? = null
    /**
     * Set while a signup attempt is running so that repeated taps are ignored. It is cleared on
     * the home-fragment path, when no request was sent and when signupResult reports a failure.
     */
    var flag = false
    /** True while the password field shows its text (the eye, SignupClickListener kind 2). */
    var passwordVisible = false
    /**
     * Computed once in onCreate by detectEmulator and read on every signup tap.
     */
    var emulatorDetected = false
    /**
     * Read from the "from_home_fragment" extra, defaulting to false; when true, every signup tap
     * ends in an error and no request is sent.
     */
    var fromHomeFragment: Boolean = false
    var inviteCode = ""
    val loginViewModel: LoginViewModel by viewModels { SignupLoginViewModelFactory(this) }

    companion object {
        const val defaultValue = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is created lazily on this first access, and loadingHandler is set on
        // every onCreate so it refers to the current instance.
        loginViewModel.loadingHandler = this
        binding = ActivitySignupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fromHomeFragment = intent.getBooleanExtra("from_home_fragment", false)

        emulatorDetected = detectEmulator()

        binding.backButton.setOnClickListener {
            // 无论来源如何，都直接返回到登录页
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivity(loginIntent)
            finish()
        }

        val code = MmkvDataManager.getRecommendCode()
        // A non-empty code locks usernameInput: the text is grey and focus is refused, so the user
        // cannot type over it. Null or empty leaves the field editable.
        if (!code.isNullOrEmpty()) {
            cachedUsername = code
            binding.usernameInput.setText(cachedUsername)
            binding.usernameInput.setTextColor(Color.GRAY)
            binding.usernameInput.isFocusable = false
        }

        binding.passwordToggle.setOnClickListener(SignupClickListener(this, 2))

        binding.signupButton.setOnClickListener {
            if (!flag) {// flag未开始
                // This check runs before flag is set, so a blocked device leaves flag false and
                // each tap repeats the error. With release "14" and locale en_US, the message is
                // "[E_URL_108, 14, en_US]".
                if (emulatorDetected) {
                    val errorCode = "E_URL_108"
                    val version = Build.VERSION.RELEASE
                    val localeLanguage = Locale.getDefault().toString()
                    val errorMessage = listOf(errorCode, version, localeLanguage).toString()
                    NetworkErrorHandler.processErrorResource(
                        this,
                        Resource.Error(error = Exception(errorMessage), code = 0)
                    )
                    return@setOnClickListener
                }
                flag = true
                if (fromHomeFragment) {
                    val errorCode = "E_QGJS_102"
                    val version = Build.VERSION.RELEASE
                    val localeLanguage = Locale.getDefault().toString()
                    val errorMessage = listOf(errorCode, version, localeLanguage).toString()
                    NetworkErrorHandler.processErrorResource(
                        this,
                        Resource.Error(
                            error = Exception(errorMessage),
                            code = YunbaoApplication.REGISTER_LOGIN_TYPE_HOME
                        )
                    )
                    flag = false
                    return@setOnClickListener
                }
                // 开始注册时，立即禁用按钮
                binding.signupButton.isEnabled = false
                binding.signupButton.text = "注册中..."

                // Debug builds go through performSignupDebug and others through performSignup;
                // both get the same restore callback.
                if (BuildConfig.DEBUG) {
                    SignupLogic.performSignupDebug(this, binding) {
                        // 恢复按钮状态
                        flag = false
                        binding.signupButton.isEnabled = true
                        binding.signupButton.text = getString(R.string.sign_up)
                    }
                } else {
                    SignupLogic.performSignup(this, binding) {
                        // 恢复按钮状态
                        flag = false
                        binding.signupButton.isEnabled = true
                        binding.signupButton.text = getString(R.string.sign_up)
                    }
                }
            }
        }

        // On success the button text is reset but the button is not re-enabled and flag stays
        // true, so another signup cannot start from this screen. Both outcomes are then passed to
        // CallbackDispatcher kind 24.
        loginViewModel.signupResult.observe(this) { retCode ->
            if (retCode.isSuccess) {
                binding.signupButton.setText(R.string.sign_up)
                binding.decorativeImage.visibility = View.VISIBLE
            } else {
                flag = false
            }
            CallbackDispatcher(this, 24)(retCode)
        }

        // Does the same as the back button, so the screen is left off the back stack.
        binding.loginLink.setOnClickListener {
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivity(loginIntent)
            finish()
        }

        // 设置带颜色的"已有账户"提示文本
        val fullText = getString(R.string.has_account)
        val spannableString = SpannableStringBuilder(fullText)

        // 第一部分使用提示文字颜色
        if (Locale.getDefault().language == "zh") {
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorHint)),
                0,
                6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // 第二部分使用强调色
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
                6,
                fullText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (Locale.getDefault().language == "en") {
            // setSpan throws if the en has_account string has fewer than 24 characters.
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorHint)),
                0,
                24,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // 第二部分使用强调色
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
                24,
                fullText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        binding.hasAccountText.text = spannableString
        // 添加点击事件
        binding.hasAccountText.setOnClickListener {
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivity(loginIntent)
            finish()
        }

        // 检查是否已使用过注册奖励，如果未使用过则显示图片
        val secureStore = MmkvDataManager.secureStore
        // A missing key reads as false, so the banner shows until REGISTER_REWARD_USED is stored
        // as true.
        val hasUsedReward = secureStore.getBoolean("REGISTER_REWARD_USED", false)

        if (hasUsedReward) {
            // 已使用过注册奖励，隐藏图片
            binding.rewardBanner.visibility = View.GONE
        } else {
            // 未使用过注册奖励，显示图片
            binding.rewardBanner.visibility = View.VISIBLE
        }

    }

    // 根据设备信息判断是否运行在模拟器或测试签名的系统上
    private fun detectEmulator(): Boolean {
        val model = Build.MODEL.lowercase(Locale.ROOT)
        val product = Build.PRODUCT.lowercase(Locale.ROOT)
        val hardware = Build.HARDWARE.lowercase(Locale.ROOT)
        val device = Build.DEVICE.lowercase(Locale.ROOT)
        val fingerprint = Build.FINGERPRINT.lowercase(Locale.ROOT)
        if (fingerprint.contains("generic") || fingerprint.contains("unknown") ||
            model.contains("google_sdk") || model.contains("droid4x") || model.contains("emulator") ||
            model.contains("sdk") || model.contains("simulator") ||
            product.contains("sdk") || product.contains("sdk_x86") || product.contains("sdk_google") ||
            product.contains("vbox86p") ||
            hardware.contains("goldfish") || hardware.contains("vbox") || hardware.contains("ranchu") ||
            device.contains("emulator") || device.contains("generic")
        ) {
            return true
        }
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        if (manufacturer.contains("genymotion") || manufacturer.contains("netease") ||
            manufacturer.contains("andy") || manufacturer.contains("nox") ||
            manufacturer.contains("bluestacks")
        ) {
            return true
        }
        if (model.contains("emulator") || model.contains("simulator")) {
            return true
        }
        // Build.TAGS can be null; comparing with true turns null into false.
        return Build.TAGS?.contains("test-keys") == true
    }
}
