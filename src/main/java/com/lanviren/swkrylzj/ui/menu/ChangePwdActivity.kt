/*
 * Screen for changing the login password. The save button checks the three fields in order and
 * shows one toast for the first problem. When all pass, it sends the username with the old and new
 * passwords through menuViewModel.changeTrigger. The changeResult observer re-enables the button
 * and routes the reply to CallbackDispatcher kind 3.
 */
package com.lanviren.swkrylzj.ui.menu

import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.ActivityChangePasswordBinding
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.BaseActivity
import com.lanviren.swkrylzj.util.RequestHelper
import com.lanviren.swkrylzj.util.ToastUtils
import unnamed.CallbackDispatcher

class ChangePwdActivity : BaseActivity() {

    lateinit var binding: ActivityChangePasswordBinding

    val menuViewModel: MenuViewModel by viewModels { ChangePwdMenuViewModelFactory(this) }

    companion object {
        const val defaultValue = 0
    }

    /**
     * Set when a change request is sent. Only a failed changeResult clears it, so after success
     * further saves are ignored.
     */
    var flag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        menuViewModel.loadingHandler = this
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener {
            finish() // 关闭当前页面，回到上一页
        }

        binding.saveButton.setOnClickListener {

            val originalPassword = binding.originalPasswordInput.text?.toString() ?: ""
            val newPassword = binding.newPasswordInput.text?.toString() ?: ""
            // The texts are not trimmed, so a field holding only spaces passes the empty checks.
            // For example, new "ab" with confirm "ab " yields password_mismatch.
            val confirmPassword = binding.confirmPasswordInput.text?.toString() ?: ""
            // 在这里处理修改登录密码的逻辑

            if (originalPassword.isEmpty()) {
                // 原密码不能为空
                ToastUtils.showCustomToast(this, R.string.original_password_required)
            } else if (newPassword.isEmpty()) {
                // 新密码不能为空
                ToastUtils.showCustomToast(this, R.string.new_password_required)
            } else if (confirmPassword.isEmpty()) {
                // 请确认新密码
                ToastUtils.showCustomToast(this, R.string.confirm_password_required)
            } else if (newPassword != confirmPassword) {
                // 两次输入的新密码不一致
                ToastUtils.showCustomToast(this, R.string.password_mismatch)
            } else {
                if (!flag) {
                    flag = true

                    val username = MmkvDataManager.getUserName()
                    var params = RequestHelper.buildCommonParams(this)
                    // Throws a NullPointerException if no username is stored; flag is already true
                    // at that point.
                    params["username"] = username!!
                    params["password"] = originalPassword
                    params["newpassword"] = newPassword

                    binding.saveButton.isEnabled = false

                    // Setting changeTrigger passes params to MenuViewModel; the reply is expected
                    // on changeResult below.
                    menuViewModel.changeTrigger.value = params

                }
            }
        }

        menuViewModel.changeResult.observe(this) { retCode ->
            binding.saveButton.isEnabled = true

            // Success logs out and opens login, a failure shows its message (CallbackDispatcher 3).
            if (retCode.isSuccess) {
                // 修改登录密码成功后的处理逻辑
                CallbackDispatcher(this, 3)(retCode)
            } else {
                flag = false
                CallbackDispatcher(this, 3)(retCode)
            }
        }

        binding.cancelButton.setOnClickListener {
            finish() // 关闭当前页面，回到上一页
        }

    }
}
