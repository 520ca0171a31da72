/*
 * Account deletion screen in two steps. The confirm button checks the reason boxes: one checked
 * reason shows its tip and keeps delete disabled, and no checked reason enables delete. The delete
 * button needs a password, then opens a confirmation dialog whose DeleteAccountDialogListener
 * sends the request through loginViewModel. deleteAccountResult re-enables the button. On success
 * it clears the stored token and opens LoginActivity.
 */
package com.lanviren.swkrylzj.ui.menu

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.ActivityDeleteAccountBinding
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.BaseActivity
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.ui.login.LoginViewModel
import com.lanviren.swkrylzj.util.ShowDialog
import com.lanviren.swkrylzj.util.ToastUtils
import unnamed.CallbackDispatcher

class DeleteAccountActivity : BaseActivity() {

    lateinit var binding: ActivityDeleteAccountBinding

    val loginViewModel: LoginViewModel by viewModels { DeleteAccountLoginViewModelFactory(this) }

    /**
     * Reset in every branch of the same confirm tap, so it does not block a later tap.
     */
    private var flag = false

    companion object {
        const val defaultValue = 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginViewModel.loadingHandler = this
        binding = ActivityDeleteAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener {
            finish() // 关闭当前页面，回到上一页
        }

        binding.confirmButton.setOnClickListener {
            if (!flag) {
                flag = true
                // A checked reason shows its tip and blocks deletion; the last branch undoes both.
                binding.deleteInfoText.visibility = View.VISIBLE
                binding.deleteButton.isEnabled = false

                // The first checked box in this order wins. With both checkboxPayPwd and
                // checkboxSpam checked, delete_tip2 is shown.
                if (binding.checkboxMobilePwd.isChecked) {
                    binding.deleteInfoText.setText(R.string.delete_tip1)
                    flag = false
                } else if (binding.checkboxPayPwd.isChecked) {
                    binding.deleteInfoText.setText(R.string.delete_tip2)
                    flag = false
                } else if (binding.checkboxSpam.isChecked) {
                    binding.deleteInfoText.setText(R.string.delete_tip3)
                    flag = false
                } else if (binding.checkboxMoney.isChecked) {
                    binding.deleteInfoText.setText(R.string.delete_tip4)
                    flag = false
                } else {
                    binding.deleteInfoText.setText("")
                    binding.deleteInfoText.visibility = View.GONE
                    binding.deleteButton.isEnabled = true
                    flag = false
                }
            }
        }

        binding.deleteButton.setOnClickListener {
            val password = binding.passwordInput.text?.toString() ?: ""

            // An empty password shows a toast and opens no dialog; any non-empty text goes on to
            // the dialog.
            if (password.isEmpty()) {
                // 登录密码不能为空
                ToastUtils.showCustomToast(this, R.string.delete_account_password_required)
            } else {
                // 确认后由对话框监听器发起注销请求
                val dialogListener = DeleteAccountDialogListener(this, password)
                ShowDialog.showDeleteAccountDialog(this, dialogListener)
            }
        }

        loginViewModel.deleteAccountResult.observe(this) { retCode ->
            binding.deleteButton.isEnabled = true

            if (retCode.isSuccess) {

                CallbackDispatcher(this, 5)(retCode)

                // Runs after the dispatcher has handled the success result, so the token is
                // removed before LoginActivity opens.
                MmkvDataManager.removeUserToken(isActivateBind = true)

                val intent = Intent(this@DeleteAccountActivity, LoginActivity::class.java)
                // If LoginActivity is already in the task, the activities above it are cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
                flag = false
            } else {
                flag = false
                CallbackDispatcher(this, 5)(retCode)
            }
        }

    }
}
