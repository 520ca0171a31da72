package com.lanviren.swkrylzj.service

import com.lanviren.swkrylzj.allowVpnAndGoOnline
import com.lanviren.swkrylzj.waitFor
import android.app.Notification
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanviren.swkrylzj.BuildConfig
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.HomeFragment
import com.lanviren.swkrylzj.ui.MainActivity
import com.lanviren.swkrylzj.util.fetchNodeInfoGlobally
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import java.net.URI
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class YunbaoVpnServiceTest {
    private var controller: ActivityController<MainActivity>? = null
    private lateinit var server: ApiServer

    @Before
    fun start() {
        server = ApiServer.start(URI(BuildConfig.API_BASE_URL).port)
        allowVpnAndGoOnline()
        MmkvDataManager.getUserMmkv()!!.remove("AUTO_SELECT_ROUTE").remove("SPEED_TEST_PENDING")
            .remove("NODE_CHECK_FAILED_STATUS").remove("NODE_CHECK_FAILED_TASK_ID")
        MmkvDataManager.serverMmkv!!.remove("HEALTH_CHECK_DOMAIN")
        MmkvDataManager.secureStore.remove("ROUTE_MODE")
    }

    @After
    fun stop() {
        // Destroyed so its observers of the app-wide connection state go away with it.
        controller?.pause()?.stop()?.destroy()
        // The core and its manager outlive a test's application.
        if (YunbaoServiceManager.v2rayPoint.isRunning) YunbaoServiceManager.v2rayPoint.stopLoop()
        server.stop()
    }


    /** The home tab after the system configuration has arrived (it stores the health-check domain). */
    private fun openHome(): Pair<MainActivity, HomeFragment> {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        home.networkCallback.onAvailable(ShadowNetwork.newInstance(1))
        waitFor("the system configuration") { MmkvDataManager.serverMmkv!!.decodeString("HEALTH_CHECK_DOMAIN", "") == server.baseUrl() }
        return activity to home
    }

    /** Line 3's node, stored as a pick on the line page stores it. */
    private fun selectLine3() {
        val node = runBlocking { fetchNodeInfoGlobally("3") }!!
        MmkvDataManager.nodeMmkv()!!.encode("SELECTED_NODE_ID", node.nodeid)
        MmkvDataManager.nodeMmkv()!!.encode("SELECTED_SERVER", node.nodedata)
        MmkvDataManager.getUserMmkv()!!.encode("USE_SERVER_INFO", "3|Singapore|702|Singapore 1")
    }

    /** The service the app asked for, started the way the system starts it. */
    private fun startedService(): YunbaoVpnService {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor("the service start") { app.peekNextStartedService() != null }
        val intent = app.nextStartedService
        assertEquals(YunbaoVpnService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(YunbaoVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun status(home: HomeFragment) = home.requireView().findViewById<TextView>(R.id.power_status)!!.text.toString()

    @Test
    fun powerTapConnectsAndTheNotificationStopDisconnects() {
        selectLine3()
        val (activity, home) = openHome()
        home.requireView().findViewById<View>(R.id.circleCenter)!!.performClick()
        val service = startedService()

        waitFor("connected") { YunbaoApplication.loadingState.value == true }
        assertTrue(YunbaoServiceManager.v2rayPoint.isRunning)
        assertEquals(activity.getString(R.string.connected), status(home))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(activity.getString(R.string.connected) + "Singapore 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // The health check against the server answers OK: nothing is recorded, the VPN stays up.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(MmkvDataManager.getUserMmkv()!!.decodeBool("NODE_CHECK_FAILED_STATUS", false))
        assertTrue(YunbaoApplication.loadingState.value == true)

        notification.actions[0].actionIntent.send()
        waitFor("disconnected") { YunbaoApplication.loadingState.value == false && !YunbaoServiceManager.v2rayPoint.isRunning }
        assertEquals(activity.getString(R.string.disconnected), status(home))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failedHealthCheckStopsTheVpnAndShowsTheBanner() {
        selectLine3()
        val (activity, home) = openHome()
        // A path the server does not serve: the check gets no OK.
        MmkvDataManager.serverMmkv!!.encode("HEALTH_CHECK_DOMAIN", server.baseUrl() + "page/none")
        val states = mutableListOf<Boolean>()
        YunbaoApplication.loadingState.observeForever { states += it }
        home.requireView().findViewById<View>(R.id.circleCenter)!!.performClick()
        startedService()

        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val banner = {
            (0 until content.childCount).map { content.getChildAt(it) }
                .filterIsInstance<TextView>().firstOrNull { it.text == activity.getString(R.string.node_check_failed) }
        }
        // The banner goes away by itself after a few seconds, so it is looked for while it shows.
        waitFor("the VPN stopped by the check and the banner") {
            states.contains(true) && states.last() == false && !YunbaoServiceManager.v2rayPoint.isRunning && banner() != null
        }
        assertEquals(activity.getString(R.string.disconnected), status(home))
        // Shown in the app, so the stored failure is cleared and the fastest-node cache dropped.
        assertFalse(MmkvDataManager.getUserMmkv()!!.decodeBool("NODE_CHECK_FAILED_STATUS", false))
        assertFalse(MmkvDataManager.secureStore.contains("FASTEST_NODE_ID"))
    }
}
