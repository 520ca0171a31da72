/*
 * Serves as one object for three Android callbacks: an activity result for a login or navigation
 * screen, a tab-title strategy for a tab mediator, and a bottom-navigation listener. Only the
 * activity-result path reads kind. The other two cast target to the type they expect, so a
 * mismatched target throws. For navigation results, the fragment's awaitingResult flag and
 * pendingWebsite are shared state that this code reads and then clears.
 */
package unnamed

import android.animation.ObjectAnimator
import android.app.Activity
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.model.NavigationWebsite
import com.lanviren.swkrylzj.ui.MainActivity
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.ui.navigation.NavigationFragment

/** Shared callback object; [kind] selects which behaviour applies to [target]. */
class CallbackAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : ActivityResultCallback<ActivityResult>, TabLayoutMediator.TabConfigurationStrategy,
    BottomNavigationView.OnNavigationItemSelectedListener {

    override fun onActivityResult(result: ActivityResult) {
        when (kind) {
            9 -> {
                val activity = target as LoginActivity
                // Login closes only on success.
                if (result.resultCode == Activity.RESULT_OK) {
                    activity.finish()
                }
            }
            else -> {
                // Every kind other than 9 lands here and expects a NavigationFragment.
                val navigationFragment = target as NavigationFragment
                // The flag makes a result act at most once: it is cleared before any other work,
                // so a later delivery finds it false and does nothing.
                if (navigationFragment.awaitingResult) {
                    navigationFragment.awaitingResult = false
                    if (result.resultCode == Activity.RESULT_OK) {
                        val navigationWebsite: NavigationWebsite? = navigationFragment.pendingWebsite
                        if (navigationWebsite != null) {
                            navigationFragment.selectWebsite(navigationWebsite)
                        }
                        // The pending website is cleared on both outcomes, and connectAndOpen runs
                        // on success even when no website was pending.
                        navigationFragment.pendingWebsite = null
                        navigationFragment.connectAndOpen()
                    } else {
                        navigationFragment.pendingWebsite = null
                        navigationFragment.resetState()
                    }
                }
            }
        }
    }

    override fun onConfigureTab(tab: TabLayout.Tab, i: Int) {
        // The title is the list element at the tab's position; an index past the end or a
        // non-CharSequence element throws.
        tab.setText((target as List<*>)[i] as CharSequence?)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val mainActivity = target as MainActivity
        val itemId = item.itemId
        // Unknown items map to -1, and returning false leaves the bottom navigation selection
        // unchanged.
        val index = when (itemId) {
            R.id.nav_profile -> 0
            R.id.nav_home -> 1
            R.id.nav_navigation -> 2
            R.id.nav_share -> 3
            else -> -1
        }
        if (index >= 0) {
            mainActivity.viewPager.setCurrentItem(index, false)
            val tabWidth = mainActivity.tabWidth
            if (tabWidth <= 0) {
                return true
            }
            // Slide the indicator under the selected tab.
            val offset = (tabWidth * index).toFloat()
            val animator = ObjectAnimator.ofFloat(mainActivity.tabIndicator, "translationX", offset)
            animator.duration = 250L
            animator.interpolator = FastOutSlowInInterpolator()
            animator.start()
            return true
        }
        return false
    }
}
