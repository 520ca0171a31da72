package com.lanviren.swkrylzj.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanviren.swkrylzj.databinding.ActivityMainBinding
import com.lanviren.swkrylzj.ui.navigation.NavigationFragment
import com.lanviren.swkrylzj.util.onLayoutChanged
import unnamed.BottomInsetsListener
import unnamed.CallbackAdapter
import unnamed.CallbackDispatcher
import unnamed.DelegatingTask

/**
 * The launcher: four tabs (profile, home, navigation, share) in a ViewPager switched by the bottom
 * navigation, with an indicator that slides under the selected tab. Home is selected at start.
 */
class MainActivity : BaseActivity() {
    lateinit var viewPager: ViewPager
    lateinit var tabIndicator: View
    lateinit var bottomNavigationView: BottomNavigationView
    var tabWidth = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewPager = binding.viewPager
        tabIndicator = binding.tabIndicator
        bottomNavigationView = binding.bottomNavigation

        val pages = listOf<Fragment>(MyFragment(), HomeFragment(), NavigationFragment(), ShareFragment())
        viewPager.offscreenPageLimit = pages.size - 1
        // Only the shown page is resumed, so a tab's onResume runs each time it is selected.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size
            override fun getItem(position: Int) = pages[position]
        }
        bottomNavigationView.setOnNavigationItemSelectedListener(CallbackAdapter(this, 0))
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavigationView, BottomInsetsListener(0))
        bottomNavigationView.onLayoutChanged(this, CallbackDispatcher(this, 13))
        DelegatingTask(bottomNavigationView, 12).run()
    }
}
