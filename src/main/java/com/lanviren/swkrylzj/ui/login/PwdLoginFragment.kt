/*
 * Password login page that prefills the username, checks both fields and then starts a login by
 * setting the host's view model trigger, so it must be hosted by LoginActivity. The binding exists
 * from onCreateView until onDestroyView, and the listeners set in onViewCreated use it only while
 * the view is shown.
 */
package com.lanviren.swkrylzj.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.FragmentPwdLoginBinding
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.util.RequestHelper
import unnamed.ClickActionHandler

class PwdLoginFragment : Fragment() {
    var binding: FragmentPwdLoginBinding? = null
    var passwordVisible = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPwdLoginBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A username passed in the arguments wins. The stored last username is used only when that
        // argument is blank, and the field stays empty when both are blank.
        val argUser = arguments?.getString("prefill_username").orEmpty()
        val lastUser = MmkvDataManager.getUserName().orEmpty()
        val defaultUser = if (argUser.isNotBlank()) argUser else lastUser
        if (defaultUser.isNotBlank()) binding!!.etUsername.setText(defaultUser)


        binding!!.btnLogin.setOnClickListener {
            val username = binding!!.etUsername.text.toString().trim()
            val password = binding!!.passwordEdit.text.toString().trim()
            // An empty username is reported first, and the password is checked only once a
            // username is present.
            when {
                username.isEmpty() -> binding!!.etUsername.error = getString(R.string.check_input_email)
                password.isEmpty() -> binding!!.passwordEdit.error = getString(R.string.input_login_pwd_tips)
                else -> {
                    // Disabled so that repeated taps cannot send more login requests.
                    binding!!.btnLogin.isEnabled = false
                    (requireActivity() as LoginActivity).loginViewModel.loginTrigger.value =
                        RequestHelper.buildCommonParams(requireContext()).apply {
                            put("username", username)
                            put("password", password)
                        }
                }
            }
        }
        binding!!.eyeToggle.setOnClickListener(ClickActionHandler(this, 4))

    }

}
