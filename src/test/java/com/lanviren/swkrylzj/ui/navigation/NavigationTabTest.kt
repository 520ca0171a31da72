/*
 * Robolectric tests of MainActivity's navigation tab check which sites it lists and what a tap on
 * a site does, with and without a connection. Setup marks the app as not connected through
 * loadingState, taps the tab and keeps its single NavigationFragment. names() binds every adapter
 * position into a new holder, so the check covers rows that are not on screen. While disconnected,
 * a tap opens VpnConnectDialog: cancel opens ChromeViewActivity with the site's url, and confirm
 * switches to the home tab with the url stored as pending. While connected, a tap opens the site
 * with no dialog.
 */
package com.lanviren.swkrylzj.ui.navigation

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.ChromeViewActivity
import com.lanviren.swkrylzj.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTabTest {
    private lateinit var activity: MainActivity
    private lateinit var tab: NavigationFragment

    @Before
    fun openTab() {
        // In these tests false means disconnected and true means connected.
        YunbaoApplication.loadingState.value = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.bottomNavigationView.findViewById<View>(R.id.nav_navigation)!!.performClick()
        idle()
        // single() fails if the tap added no NavigationFragment or added more than one.
        tab = activity.supportFragmentManager.fragments.filterIsInstance<NavigationFragment>().single()
    }

    /**
     * Moves the looper clock ahead by 100 ms and runs what falls due, so short posted delays after
     * a tap finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private val list get() = tab.requireView().findViewById<RecyclerView>(R.id.rvWebsites)!!

    /** The names the list shows, each bound the way the list binds it. */
    private fun names(): List<String> {
        val adapter = list.adapter as WebsiteCardAdapter
        // RecyclerView lays out only the visible rows, so each position is bound into a new holder
        // and its name is read.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, 0).also { adapter.onBindViewHolder(it, i) }.binding.tvName.text.toString()
        }
    }

    private fun tapSite(position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * The nullable cast returns null when no dialog is showing.
     */
    private fun dialog() = tab.childFragmentManager.findFragmentByTag("VpnConnectDialog") as DialogFragment?

    @Test
    fun listsFirstCategoryAndSwitchesCategory() {
        assertEquals(R.id.nav_navigation, activity.bottomNavigationView.selectedItemId)
        assertEquals(listOf("Facebook", "X", "Instagram", "Reddit", "Threads", "Quora", "Discord", "Tumblr"), names())
        tab.requireView().findViewById<View>(R.id.btnVideo)!!.performClick()
        idle()
        assertEquals(listOf("YouTube", "TikTok", "Netflix", "Twitch"), names())
        tab.requireView().findViewById<View>(R.id.btnNews)!!.performClick()
        idle()
        assertEquals("BBC News", names().first())
    }

    @Test
    fun tapWhileDisconnectedAsksFirstAndOpenDirectlyOpensChromeView() {
        tapSite(0)
        val dialog = dialog()!!
        // Nothing opens until the user chooses in the dialog.
        assertNull(shadowOf(activity).nextStartedActivity)
        dialog.requireView().findViewById<View>(R.id.btnCancel)!!.performClick()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ChromeViewActivity::class.java.name, intent.component!!.className)
        // Cancel opens the site directly, with its url passed in the extra_url extra.
        assertEquals("https://www.facebook.com", intent.getStringExtra("extra_url"))
    }

    @Test
    fun connectAndOpenRunsTheHomeConnectPathWithTheSitePending() {
        // A line is stored first so the home tab's connect path has a server to connect to.
        MmkvDataManager.nodeMmkv()!!.encode("SELECTED_SERVER", "3|Singapore|702|Singapore 1")
        tapSite(1)
        dialog()!!.requireView().findViewById<View>(R.id.btnConfirm)!!.performClick()
        idle()
        // A new user is asked for the VPN permission first, and grants it.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(R.id.nav_home, activity.bottomNavigationView.selectedItemId)
        // Page 1 of the pager is the home tab, which matches the selected nav_home item.
        assertEquals(1, activity.viewPager.currentItem)
        // The home tab took the request (its flag is consumed) and keeps the site until connected.
        assertEquals(false, MmkvDataManager.getUserMmkv()!!.decodeBool("PENDING_NAVIGATION_CONNECT", false))
        assertEquals("https://x.com", MmkvDataManager.getAppMmkv()!!.decodeString("PENDING_NAVIGATION_URL", null))
    }

    @Test
    fun tapWhileConnectedOpensAtOnce() {
        YunbaoApplication.loadingState.value = true
        // While connected, the tap skips the dialog and opens ChromeViewActivity at once.
        tapSite(2)
        assertNull(dialog())
        assertEquals("https://www.instagram.com", shadowOf(activity).nextStartedActivity.getStringExtra("extra_url"))
    }
}
