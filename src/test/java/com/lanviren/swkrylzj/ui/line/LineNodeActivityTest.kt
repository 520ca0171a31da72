/*
 * Robolectric tests drive LineNodeActivity against a local ApiServer stub, checking what a tap on
 * each kind of row stores and returns. Setup points ApiProvider at the stub and clears the stored
 * token, line, auto-select flag and selected node, so each test starts with nothing chosen.
 * Teardown stops the stub and restores the build's base url. open() builds the activity and waits
 * until a LineListFragment shows the stub's three country groups. row, expandJapan and subRow then
 * reach into the outer list and the nested sub list, and dialog waits for a tagged dialog to have
 * a view.
 */
package com.lanviren.swkrylzj.ui.line

import com.lanviren.swkrylzj.waitFor
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lanviren.swkrylzj.BuildConfig
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.storage.MmkvDataManager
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
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class LineNodeActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun start() {
        // Any free port (other tests may hold the default one); the app follows the server's url the
        // way it follows the domains in the system config.
        server = ApiServer.start(0)
        // From here the app's requests go only to the stub's address, whatever port it got.
        ApiProvider.setActiveUrls(listOf(server.baseUrl()))
        // These keys would otherwise leak a token, a chosen line or the auto flag from an earlier
        // test into the list's first render.
        MmkvDataManager.getUserMmkv()!!.remove("USER_TOKEN").remove("USE_SERVER_INFO").remove("AUTO_SELECT_ROUTE")
        MmkvDataManager.nodeMmkv()!!.remove("SELECTED_NODE_ID").remove("SELECTED_SERVER")
    }

    @After
    fun stop() {
        server.stop()
        // Puts back the build's url so later test classes do not call a stub that is already
        // stopped.
        ApiProvider.setActiveUrls(listOf(BuildConfig.API_BASE_URL))
        MmkvDataManager.getUserMmkv()!!.remove("USER_TOKEN")
    }


    /** Opens the line list the way the home tab does and waits for the server's lines. */
    private fun open(): Pair<LineNodeActivity, LineListFragment> {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(LineNodeActivity::class.java, Intent(app, LineNodeActivity::class.java))
            .setup().get()
        var fragment: LineListFragment? = null
        // The fragment list is filtered and checked for a view and three lines, because the
        // fragment may exist before its adapter has the server's answer.
        waitFor("the line list") {
            fragment = activity.supportFragmentManager.fragments.filterIsInstance<LineListFragment>()
                .firstOrNull { it.view != null && it.lineListAdapter.lineList.size == 3 }
            fragment != null
        }
        // With no item animator, expanding a group changes the rows without animation, so view
        // holders can be looked up by position right after idling.
        fragment!!.lineListAdapter.recyclerView.itemAnimator = null
        shadowOf(Looper.getMainLooper()).idle()
        return activity to fragment!!
    }

    /**
     * Position 0 is the auto row and positions 1 to 3 are the country groups, in the order the
     * stub returns them.
     */
    private fun row(fragment: LineListFragment, position: Int) =
        fragment.lineListAdapter.recyclerView.findViewHolderForAdapterPosition(position) as LineListAdapter.ViewHolder

    private fun dialog(fm: FragmentManager, tag: String): DialogFragment {
        waitFor("dialog $tag") { fm.findFragmentByTag(tag)?.view != null }
        return fm.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * Japan sits at position 1, and its sub list is ready once both of its lines are laid out as
     * children.
     */
    private fun expandJapan(fragment: LineListFragment): LineListAdapter.LineSubListAdapter {
        row(fragment, 1).itemView.performClick()
        waitFor("the Japan group to expand") { row(fragment, 1).binding.rvSubList.childCount == 2 }
        return row(fragment, 1).binding.rvSubList.adapter as LineListAdapter.LineSubListAdapter
    }

    private fun subRow(fragment: LineListFragment, index: Int) = row(fragment, 1).binding.rvSubList
        .findViewHolderForAdapterPosition(index) as LineListAdapter.LineSubListAdapter.ViewHolder

    @Test
    fun pickEnabledLineStoresNodeAndReturnsOk() {
        val (activity, fragment) = open()
        assertEquals(listOf("Japan", "Singapore", "United States"),
            (1..3).map { row(fragment, it).binding.tvCountry.text.toString() })
        expandJapan(fragment)
        assertEquals(listOf("Tokyo 1", "Osaka 1"), (0..1).map { subRow(fragment, it).binding.tvServerName.text.toString() })

        // Tapping the first Japan line opens the confirm dialog, and its confirm button stores the
        // line and finishes the activity.
        subRow(fragment, 0).itemView.performClick()
        dialog(fragment.childFragmentManager, "ConnectDialogFragment").requireView()
            .findViewById<View>(R.id.btnConfirm)!!.performClick()
        waitFor("the activity to finish") { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The stub serves the first Japan line with node id 101, and the default of 0 makes a
        // missing key fail here.
        assertEquals(101, MmkvDataManager.nodeMmkv()!!.decodeInt("SELECTED_NODE_ID", 0))
        assertTrue(MmkvDataManager.getSelectedServer()!!.contains("vmess"))
        // The stored line is pipe-separated, and its fourth field holds the line's name.
        assertEquals("Tokyo 1", MmkvDataManager.getUseServerInfo()!!.split("|")[3])
    }

    @Test
    fun lockedLineShowsVipDialog() {
        val (activity, fragment) = open()
        expandJapan(fragment)
        // The second Japan line is locked on the stub, so the tap must show VipDialog and open no
        // connect dialog.
        subRow(fragment, 1).itemView.performClick()
        dialog(fragment.childFragmentManager, "VipDialog")
        assertTrue(fragment.childFragmentManager.findFragmentByTag("ConnectDialogFragment") == null)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unreadableStoredLineAndTapOnUnboundRowAreIgnored() {
        // The stored line's first field cannot be read as a node, so no sub row may come up
        // selected.
        MmkvDataManager.getUserMmkv()!!.encode("USE_SERVER_INFO", "x|Japan|392|Tokyo 1")
        val (activity, fragment) = open()
        // A row that is being removed has no adapter position.
        val adapter = fragment.lineListAdapter
        // A holder that is created but never bound has no adapter position, and a click on it must
        // change nothing.
        adapter.onCreateViewHolder(adapter.recyclerView, 0).itemView.performClick()
        assertEquals(-1, expandJapan(fragment).selectedPosition)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun autoRowReturnsWithAutoSelectOn() {
        // A token is stored so the auto row is tapped as a signed-in guest.
        MmkvDataManager.setUserToken("guest-token")
        val (activity, fragment) = open()
        row(fragment, 0).itemView.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result asks the caller to start a speed test once it gets the auto choice.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("trigger_speed_test", false))
        assertTrue(MmkvDataManager.getUserMmkv()!!.decodeBool("AUTO_SELECT_ROUTE", false))
    }
}
