/*
 * Parses the site list from a raw JSON resource with Gson, filters it by category into
 * WebsiteCardAdapter, and colours the four category buttons. A tapped card goes to
 * NavigationWebsiteAction. selectedWebsite holds the site being acted on until it is opened,
 * handed off or reset. connectAndOpen hands the site to the home tab by writing pending-navigation
 * keys to MMKV and switching the bottom navigation. pendingWebsite and awaitingResult carry a site
 * across the VPN permission request, whose result goes to CallbackAdapter.
 */
package com.lanviren.swkrylzj.ui.navigation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.FragmentNavigationBinding
import com.lanviren.swkrylzj.model.NavigationCategory
import com.lanviren.swkrylzj.model.NavigationWebsite
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.ChromeViewActivity
import unnamed.CallbackAdapter
import unnamed.NavigationCategoryClickListener
import unnamed.NavigationWebsiteAction

/**
 * The navigation tab: websites by category from res/raw/navigation_websites.json. A tapped site
 * opens in ChromeViewActivity; while the VPN is off the user is asked first whether to connect.
 */
class NavigationFragment : Fragment() {
    private var _binding: FragmentNavigationBinding? = null
    /**
     * Throws if read outside the view's lifetime.
     */
    private val binding get() = _binding!!

    private lateinit var websites: List<NavigationWebsite>
    private val adapter = WebsiteCardAdapter(NavigationWebsiteAction(this, 0))

    /** The site being opened. */
    var selectedWebsite: NavigationWebsite? = null
    /** The site to open once the VPN permission request answers. */
    var pendingWebsite: NavigationWebsite? = null
    var awaitingResult = false
    /**
     * Registered at construction because the Activity Result API throws if registration happens
     * after the fragment is created.
     */
    val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), CallbackAdapter(this, 0))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNavigationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Parsed again each time the view is created; use closes the reader even if Gson throws.
        websites = resources.openRawResource(R.raw.navigation_websites).reader().use {
            Gson().fromJson(it, Array<NavigationWebsite>::class.java).toList()
        }
        binding.rvWebsites.layoutManager = LinearLayoutManager(requireContext())
        binding.rvWebsites.adapter = adapter
        categoryButtons().forEachIndexed { i, button -> button.setOnClickListener(NavigationCategoryClickListener(this, i)) }
        selectCategory(NavigationCategory.SOCIAL)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun categoryButtons() = listOf(binding.btnSocial, binding.btnVideo, binding.btnNews, binding.btnOther)

    fun selectCategory(category: NavigationCategory) {
        // Button i is highlighted when i equals the category's ordinal. The button order here
        // (social, video, news, other) must therefore follow NavigationCategory's declaration
        // order.
        categoryButtons().forEachIndexed { i, button ->
            val color = if (i == category.ordinal) R.color.colorAccent else R.color.colorText
            button.setTextColor(ContextCompat.getColor(requireContext(), color))
        }
        // Filtering on each call keeps the full list intact; a category with no sites shows an
        // empty list.
        adapter.submit(websites.filter { it.category == category })
    }

    fun selectWebsite(website: NavigationWebsite) {
        selectedWebsite = website
    }

    fun openDirectly() {
        loadWebsite()
    }

    fun loadWebsite() {
        // Does nothing when no site is selected. Unlike connectAndOpen, this does not clear the
        // selection.
        val website = selectedWebsite ?: return
        startActivity(Intent(requireContext(), ChromeViewActivity::class.java).apply {
            putExtra("extra_url", website.url)
            putExtra("extra_title", website.name)
        })
    }

    /**
     * Connect and open: the home tab's connect path runs with the site saved as its pending
     * navigation, which it opens once the VPN is up.
     */
    fun connectAndOpen() {
        val website = selectedWebsite ?: return
        // The URL and title go to the setting store and the connect flag to the main store. All
        // three are written before the tab switch, so they are in place when the home tab takes
        // over.
        MmkvDataManager.getAppMmkv()?.encode("PENDING_NAVIGATION_URL", website.url)
        MmkvDataManager.getAppMmkv()?.encode("PENDING_NAVIGATION_TITLE", website.name)
        MmkvDataManager.getUserMmkv()?.encode("PENDING_NAVIGATION_CONNECT", true)
        // Cleared once handed off, so a later loadWebsite does nothing until another site is
        // selected.
        selectedWebsite = null
        // The !! throws if the activity has no bottomNavigation view. Setting selectedItemId runs
        // the navigation listener as a tap would.
        requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.nav_home
    }

    fun resetState() {
        selectedWebsite = null
    }

    fun handleDialogDismissed() {
        resetState()
    }
}
