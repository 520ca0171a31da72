/*
 * Drives MainActivity's home tab against a local ApiServer on port 23518. It covers the system
 * config fetched once the network callback fires, share-code rewards, the trial countdown on first
 * connect, the route mode switch, layout on a short screen and a saved URL opened after
 * connecting. start() removes the MMKV keys these tests read or expect absent, so each test begins
 * without notices, trial, route mode or pending navigation stored. Waits go through waitFor, which
 * advances the main looper's clock and real time until a condition holds.
 */
package com.lanviren.swkrylzj.ui

import com.lanviren.swkrylzj.signUpOnServer
import com.lanviren.swkrylzj.waitFor
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.util.MessageUtil
import com.lanviren.swkrylzj.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private lateinit var server: ApiServer
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun start() {
        // Fixed port; stored values and page URLs are compared against server.baseUrl() rather
        // than a literal.
        server = ApiServer.start(23518)
        MmkvDataManager.getUserMmkv()!!.remove("EVER_CONNECTED_VPN").remove("NOTICE_ID").remove("PENDING_NAVIGATION_CONNECT")
            .remove("USE_SERVER_INFO").remove("INSTALL_TRIAL_OFFERED")
        MmkvDataManager.secureStore.remove("TRIAL_VIP_END_TIME").remove("LOCAL_END_TIME").remove("IS_TRIAL_VIP_USED")
            .remove("ROUTE_MODE").remove("VIP_END_TIME").remove("USER_LEVEL")
        MmkvDataManager.getAppMmkv()!!.remove("PENDING_NAVIGATION_URL")
        MmkvDataManager.serverMmkv!!.remove("HEALTH_CHECK_DOMAIN")
    }

    @After
    fun stop() {
        // The connection state is app-wide: a home tab left alive would act on the next test's state.
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }


    private fun openHome(): Pair<MainActivity, HomeFragment> {
        // Keeps the controller so stop() can pause, stop and destroy this activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // Lets work posted during setup run before the tab is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to home
    }

    private fun text(home: HomeFragment, id: Int) = home.requireView().requireViewById<TextView>(id).text.toString()

    @Test
    fun systemConfigOnNetworkShowsNoticeAndStoresItsSettings() {
        // Pipe-separated line info; its fourth field is the name the next assertion expects in
        // lineNameText.
        MmkvDataManager.getUserMmkv()!!.encode("USE_SERVER_INFO", "3|Singapore|702|Singapore 1")
        val (_, home) = openHome()
        assertEquals("Singapore 1", text(home, R.id.lineNameText))

        // The config request is started only by the network callback, so onAvailable is called
        // directly with a fake network.
        home.networkCallback.onAvailable(ShadowNetwork.newInstance(1))
        waitFor("the notice dialog") { home.childFragmentManager.findFragmentByTag("NoticeDialogFragment") != null }
        // Values expected from the server's config: notice id 1, a health-check domain equal to
        // the base URL, a home page URL under it, 7200 seconds of install reward, and the trial
        // dialog offered.
        assertEquals(1, MmkvDataManager.getUserMmkv()!!.decodeInt("NOTICE_ID", 0))
        assertEquals(server.baseUrl(), MmkvDataManager.serverMmkv!!.decodeString("HEALTH_CHECK_DOMAIN", ""))
        assertEquals(server.baseUrl() + "page/home", home.menuUrlViewModel.homeUrl.value)
        assertEquals(7200, MmkvDataManager.secureStore.getInt("INSTALL_REWARD_TIME", 0))
        assertNotNull(home.childFragmentManager.findFragmentByTag("TrialDialog"))
    }

    @Test
    fun friendJoiningWithShareCodeAddsTheRewardHours() {
        // Runs as a freshly signed-up, logged-in user whose trial is already marked used.
        MmkvDataManager.setUserToken(signUpOnServer("reward_owner")["token"].asString)
        MmkvDataManager.setTrialVipUsed(true)
        val (_, home) = openHome()
        val network = ShadowNetwork.newInstance(1)
        home.networkCallback.onAvailable(network)
        // RECOMMEND_INTERVAL_OWNER appearing marks the first config as handled. localEnd is read
        // only after that, so the later difference counts just the friend's reward.
        waitFor("the first system config") { MmkvDataManager.getUserMmkv()!!.contains("RECOMMEND_INTERVAL_OWNER") }
        val localEnd = MmkvDataManager.getLocalEndTime()

        // A friend signs up on another device with this user's share code (24 hours' reward).
        signUpOnServer("reward_friend", mapOf("uuid" to "friend-device", "recomm_code" to MmkvDataManager.getShareCode()!!))
        // Losing and regaining the network makes the tab fetch the config again, and this time it
        // carries the reward.
        home.networkCallback.onLost(network)
        home.networkCallback.onAvailable(network)
        waitFor("the reward dialog") { home.childFragmentManager.findFragmentByTag("NewIntervalDialogFragment")?.view != null }
        // For example, a local end of T becomes T + 86400: 24 hours of 3600 seconds, in the same
        // seconds unit.
        assertEquals(localEnd + 24 * 3600, MmkvDataManager.getLocalEndTime())
        val dialog = home.childFragmentManager.findFragmentByTag("NewIntervalDialogFragment")!!
        assertTrue(dialog.requireView().requireViewById<TextView>(R.id.tvMessage).text.contains("24 hours"))
    }

    @Test
    fun firstConnectStartsTheTrialCountdown() {
        // 7200 seconds of install reward, so the countdown should start near 02:00:00.
        MmkvDataManager.secureStore.putInt("INSTALL_REWARD_TIME", 7200)
        val (activity, home) = openHome()
        // Before any connection the end time is hidden but keeps its space (INVISIBLE).
        assertEquals(View.INVISIBLE, home.requireView().requireViewById<View>(R.id.endTimeText).visibility)

        // The test then waits for loadingState to turn true; that first connection should set
        // EVER_CONNECTED_VPN and the trial end.
        MessageUtil.sendMsg2UI(activity, 11)
        waitFor("connected") { YunbaoApplication.loadingState.value == true }
        assertTrue(MmkvDataManager.getUserMmkv()!!.decodeBool("EVER_CONNECTED_VPN", false))
        val trialEnd = MmkvDataManager.getTrialVipEndTime()
        // The trial end is in epoch seconds: now + 7200, with up to 10 s allowed between
        // connecting and this check.
        assertTrue(trialEnd - System.currentTimeMillis() / 1000 in 7190..7200)
        assertEquals(View.VISIBLE, home.requireView().requireViewById<View>(R.id.endTimeText).visibility)
        // At 7200 s or a few seconds less, the text reads 02:00:00 or 01:59:5x, hence 01 or 02 in
        // front.
        assertTrue(text(home, R.id.endTimeText).matches(Regex("0[12]:\\d\\d:\\d\\d")))
        assertEquals(activity.getString(R.string.connected), text(home, R.id.power_status))
    }

    @Test
    fun modeSwitchFlipsFastAndGlobalAndStoresIt() {
        val (_, home) = openHome()
        // A tap on global sets the mode rather than toggling it, so the repeat tap leaves 1.
        home.requireView().requireViewById<View>(R.id.tv_mode_global).performClick()
        assertEquals(1, home.selectedRouteMode)
        assertEquals(1, MmkvDataManager.getRouteMode())
        home.requireView().requireViewById<View>(R.id.tv_mode_global).performClick()
        assertEquals(1, MmkvDataManager.getRouteMode())
        home.requireView().requireViewById<View>(R.id.tv_mode_fast).performClick()
        assertEquals(0, MmkvDataManager.getRouteMode())

        // While connected a mode change offers to reconnect.
        YunbaoApplication.loadingState.value = true
        // With loadingState true the tab treats itself as connected. The track flips fast (0) to
        // global (1), and the reminder dialog appears once the looper runs.
        home.requireView().requireViewById<View>(R.id.mode_switch_track).performClick()
        assertEquals(1, MmkvDataManager.getRouteMode())
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(home.childFragmentManager.findFragmentByTag("switchReminderDialogFragment"))
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    fun shortScreenMovesThePowerStatusUp() {
        // The w320dp-h400dp qualifier gives a 400 dp screen height, below the 600 dp limit.
        val (activity, home) = openHome()
        // The home tab adjusts after the bottom navigation's layout changes, then its own.
        activity.bottomNavigationView.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        home.requireView().requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        val status = home.requireView().requireViewById<TextView>(R.id.power_status)
        // Under 600 dp of screen height the status sits 18 dp below the power button.
        assertEquals(Utils.dpToPx(activity, 18), (status.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }

    @Test
    fun savedPendingUrlOpensOnceConnected() {
        // Saved before the activity starts, as if stored in an earlier session.
        val url = server.baseUrl() + "page/help"
        MmkvDataManager.getAppMmkv()!!.encode("PENDING_NAVIGATION_URL", url)
        val (activity, _) = openHome()

        MessageUtil.sendMsg2UI(activity, 11)
        waitFor("the pending url") {
            // peek leaves the intent queued, so the next line can take it.
            shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW
        }
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        // The key is removed once the URL opens, which is what keeps the later connect from
        // opening it again.
        assertFalse(MmkvDataManager.getAppMmkv()!!.contains("PENDING_NAVIGATION_URL"))

        // It opens once: a second connect opens nothing.
        MessageUtil.sendMsg2UI(activity, 12)
        MessageUtil.sendMsg2UI(activity, 11)
        // One second of looper time lets any delayed opening run before checking that nothing
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
