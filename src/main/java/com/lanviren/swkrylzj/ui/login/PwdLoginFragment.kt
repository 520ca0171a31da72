package com.lanviren.swkrylzj.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanviren.swkrylzj.databinding.FragmentPwdLoginBinding
import com.lanviren.swkrylzj.storage.MmkvDataManager

class PwdLoginFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentPwdLoginBinding? = null
    private var loaded = false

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
        val argUser = arguments?.getString("prefill_username").orEmpty()
        val lastUser = MmkvDataManager.userName.orEmpty()
        // A non-blank argument wins. A blank or missing argument falls back to the last stored
        // user name.
        val defaultUser = if (argUser.isNotBlank()) argUser else lastUser
        // If both are blank, the field is left as inflated.
        if (defaultUser.isNotBlank()) binding!!.etUsername.setText(defaultUser)


        binding!!.btnLogin.setOnClickListener {

        }

    }

}
