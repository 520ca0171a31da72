package com.lanviren.swkrylzj.util

import com.lanviren.swkrylzj.allowVpnAndGoOnline
import com.lanviren.swkrylzj.waitFor
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lanviren.swkrylzj.BuildConfig
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.model.LineInfo
import com.lanviren.swkrylzj.service.YunbaoServiceManager
import com.lanviren.swkrylzj.service.YunbaoVpnService
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.HomeFragment
import com.lanviren.swkrylzj.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast
import java.net.URI
import stubserver.ApiServer

/** Auto-select through the home tab's power button (lines and nodes from the server stand-in). */
@RunWith(RobolectricTestRunner::class)
class SpeedTestManagerTest {
    private var controller: ActivityController<MainActivity>? = null
    private var server: ApiServer? = null

    @Before
    fun start() {
        server = ApiServer.start(URI(BuildConfig.API_BASE_URL).port)
        allowVpnAndGoOnline()
        MmkvDataManager.getUserMmkv()!!.remove("SPEED_TEST_PENDING").remove("NODE_CHECK_FAILED_STATUS")
        MmkvDataManager.getUserMmkv()!!.encode("AUTO_SELECT_ROUTE", true)
        MmkvDataManager.getUserMmkv()!!.encode("USE_SERVER_INFO", "-1|Auto||")
        MmkvDataManager.serverMmkv!!.remove("SELECTED_SERVER").remove("SELECTED_NODE_ID").remove("HEALTH_CHECK_DOMAIN")
        MmkvDataManager.secureStore.remove("LINE_INFO_LIST").remove("FASTEST_NODE_ID").remove("FASTEST_NODE_DATA")
            .remove("FASTEST_NODE_CACHE_TIME").remove("FASTEST_NODE_CACHE_DURATION")
    }

    @After
    fun stop() {
        // Destroyed so its observers of the app-wide connection state go away with it.
        controller?.pause()?.stop()?.destroy()
        if (YunbaoServiceManager.v2rayPoint.isRunning) YunbaoServiceManager.v2rayPoint.stopLoop()
        server?.stop()
    }

    private fun stopServer() {
        server!!.stop()
        server = null
    }


    private fun openHome(): Pair<MainActivity, HomeFragment> {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        shadowOf(Looper.getMainLooper()).idle()
        return activity to home
    }

    private fun tapPower(home: HomeFragment) = home.requireView().findViewById<View>(R.id.circleCenter)!!.performClick()

    private fun text(home: HomeFragment, id: Int) = home.requireView().findViewById<TextView>(id)!!.text.toString()

    /** Starts the service the app asked for, as the system does, and waits for the connection. */
    private fun connectStartedService() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor("the service start") { app.peekNextStartedService() != null }
        Robolectric.buildService(YunbaoVpnService::class.java, app.nextStartedService).create().startCommand(0, 1)
        waitFor("connected") { YunbaoApplication.loadingState.value == true }
    }

    private fun disconnect(home: HomeFragment) {
        Utils.stopVpn(home.requireContext())
        waitFor("disconnected") { YunbaoApplication.loadingState.value == false && !YunbaoServiceManager.v2rayPoint.isRunning }
    }

    @Test
    fun autoSelectConnectsTheFastestAnsweringNodeAndThenUsesTheCache() {
        val (activity, home) = openHome()
        // The system configuration loads the line list.
        home.networkCallback.onAvailable(ShadowNetwork.newInstance(1))
        waitFor("the line list") { MmkvDataManager.getLineInfo() != null }

        tapPower(home)
        connectStartedService()
        val store = MmkvDataManager.secureStore
        val nodeId = store.getInt("FASTEST_NODE_ID", 0)
        // Open lines 1 and 3 answer; line 4's node port is closed, so it is never the fastest.
        assertTrue("node $nodeId", nodeId in setOf(101, 102, 301))
        assertEquals(store.getString("FASTEST_NODE_DATA", null), MmkvDataManager.getSelectedServer())
        assertEquals(nodeId, MmkvDataManager.serverMmkv!!.decodeInt("SELECTED_NODE_ID", 0))
        assertEquals(72 * 3_600_000L, store.getLong("FASTEST_NODE_CACHE_DURATION", 0))
        assertEquals(activity.getString(R.string.connected), text(home, R.id.power_status))
        assertEquals(activity.getString(R.string.auto_match_fastest_line), text(home, R.id.lineNameText))

        // Within the cache time no test runs: with the server gone the cached node still connects.
        disconnect(home)
        stopServer()
        tapPower(home)
        connectStartedService()
        assertEquals(store.getString("FASTEST_NODE_DATA", null), MmkvDataManager.getSelectedServer())
    }

    @Test
    fun whenNoNodeAnswersARandomLineConnectsOrTheErrorShows() {
        // Only line 4 is offered; its node does not answer the measurement.
        MmkvDataManager.secureStore.encode("LINE_INFO_LIST", LineInfo.Result(listOf(
            LineInfo.Vip(LineInfo.Country("United States", "840"), listOf(LineInfo.Line(4, "Los Angeles 1", 1)))
        )))
        val (activity, home) = openHome()
        tapPower(home)
        connectStartedService()
        assertEquals(401, MmkvDataManager.serverMmkv!!.decodeInt("SELECTED_NODE_ID", 0))
        assertEquals(24 * 3_600_000L, MmkvDataManager.secureStore.getLong("FASTEST_NODE_CACHE_DURATION", 0))
        assertEquals(MmkvDataManager.secureStore.getString("FASTEST_NODE_DATA", null), MmkvDataManager.getSelectedServer())

        // With the server gone neither the test nor the fallback gets a node: the error shows.
        disconnect(home)
        MmkvDataManager.secureStore.remove("FASTEST_NODE_CACHE_TIME")
        stopServer()
        tapPower(home)
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_line) }
        assertEquals(activity.getString(R.string.disconnected), text(home, R.id.power_status))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }
}
