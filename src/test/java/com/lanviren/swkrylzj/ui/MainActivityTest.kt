/*
 * Tests MainActivity's bottom navigation and pager against a local ApiServer on BuildConfig's
 * port. It checks the launch state, each tab's page, logout from the profile tab, and the FAQ
 * entry opening ChromeViewActivity with the URL from the system config. start() builds and resumes
 * the activity, then advances the main looper 100 ms. tap() repeats that advance after each click,
 * so page changes and dialog transactions are done before the checks. shownPage picks the single
 * resumed fragment whose view sits directly in the pager.
 */
package com.lanviren.swkrylzj.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lanviren.swkrylzj.BuildConfig
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.navigation.NavigationFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubserver.ApiServer
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: ApiServer
    /**
     * Rebuilt for each test by start().
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        server = ApiServer.start(URI(BuildConfig.API_BASE_URL).port)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After
    fun stop() = server.stop()

    /**
     * Moves the looper's clock 100 ms, so posts delayed up to that point run too, not only those
     * already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun tap(tab: Int) {
        activity.bottomNavigationView.findViewById<View>(tab)!!.performClick()
        idle()
    }

    /** The fragment on the pager's current page. */
    private fun shownPage() = activity.supportFragmentManager.fragments
        .single { it.isResumed && it.view?.parent == activity.viewPager }

    @Test
    fun launchShowsHomeTabAndBottomNavigation() {
        assertEquals(R.id.nav_home, activity.bottomNavigationView.selectedItemId)
        assertTrue(activity.bottomNavigationView.isShown)
        assertTrue(shownPage() is HomeFragment)
        assertTrue(shownPage().requireView().isShown)
        // The indicator sits under the second (home) tab once the bar is laid out.
        assertEquals(activity.tabWidth.toFloat(), activity.tabIndicator.translationX)
        // Both values at 0 would also pass the equality above, so the width is checked to be
        // positive.
        assertTrue(activity.tabWidth > 0)
    }

    @Test
    fun tappingEachTabShowsItsPage() {
        tap(R.id.nav_profile)
        assertTrue(shownPage() is MyFragment)
        tap(R.id.nav_navigation)
        assertTrue(shownPage() is NavigationFragment)
        tap(R.id.nav_share)
        assertTrue(shownPage() is ShareFragment)
        tap(R.id.nav_home)
        assertTrue(shownPage() is HomeFragment)
        // Home is page index 1 in the pager.
        assertEquals(1, activity.viewPager.currentItem)
    }

    @Test
    fun logoutOnProfileTabClearsStoredLogin() {
        // A stored token and name make the profile tab show a logged-in user.
        MmkvDataManager.setUserToken("token-1")
        MmkvDataManager.setUserName("alice")
        tap(R.id.nav_profile)
        val profile = shownPage().requireView()
        assertEquals("alice", profile.findViewById<TextView>(R.id.tvUserName)!!.text.toString())

        profile.findViewById<View>(R.id.btnLogout)!!.performClick()
        idle()
        // The confirmation dialog is found by tag on the activity's fragment manager once idle()
        // has let its transaction commit.
        val dialog = activity.supportFragmentManager.findFragmentByTag("LogoutDialogFragment") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.btnConfirm)!!.performClick()
        idle()
        // After confirming, the token is gone and the name falls back to the login prompt string.
        assertNull(MmkvDataManager.getUserToken())
        assertEquals(activity.getString(R.string.login_or_signup), profile.findViewById<TextView>(R.id.tvUserName)!!.text.toString())
    }

    @Test
    fun faqOpensItsUrlInChromeView() {
        // The home tab loads the system config (with the menu urls) once the network is up.
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        home.networkCallback.onAvailable(ShadowNetwork.newInstance(1))
        // Polls up to 200 × 50 ms, about 10 s, advancing the looper clock and real time so the
        // server's reply can arrive. If it never does, the assertion below fails.
        var waits = 0
        while (home.menuUrlViewModel.helpUrl.value == null && waits++ < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val faqUrl = home.menuUrlViewModel.helpUrl.value
        assertEquals(server.baseUrl() + "page/help", faqUrl)

        tap(R.id.nav_profile)
        shownPage().requireView().findViewById<View>(R.id.llFaq)!!.performClick()
        // Takes the intent the FAQ click started and replays it into a real ChromeViewActivity to
        // see what it loads.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ChromeViewActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(ChromeViewActivity::class.java, intent).setup().get()
        assertEquals(faqUrl, shadowOf(page.chromeview).lastLoadedUrl)
        assertEquals(activity.getString(R.string.faq), page.findViewById<TextView>(R.id.titleText)!!.text.toString())
    }
}
