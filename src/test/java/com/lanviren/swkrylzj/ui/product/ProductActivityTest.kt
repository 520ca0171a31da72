/*
 * Robolectric tests of ProductActivity's pay flow run against an ApiServer stub on a free port.
 * Setup clears the user, VIP and product-cache keys, then starts PayRepository.vipType and waits
 * until the product list is cached, the way the home tab fills it before this page can open.
 * confirm waits for a dialog showing a given message and taps its confirm button. logIn signs up
 * directly on the stub and stores the token, name and share code. payMonthly picks the second of
 * five products, pays, returns from the pay page and confirms, then waits for the member refresh.
 * The tests check the guest prompt, the query of the pay url, and that VIP appears only after the
 * stub marks the order paid.
 */
package com.lanviren.swkrylzj.ui.product

import com.lanviren.swkrylzj.signUpOnServer
import com.lanviren.swkrylzj.waitFor
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lanviren.swkrylzj.BuildConfig
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.model.ProductInfo
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.repository.PayRepository
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.WebViewActivity
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.util.TimeUtils
import com.lanviren.swkrylzj.util.Utils
import java.util.Date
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
import unnamed.InfoCacheObserver

@RunWith(RobolectricTestRunner::class)
class ProductActivityTest {
    private lateinit var server: ApiServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Any free port (other tests may hold the default one); the app follows the server's url the
        // way it follows the domains in the system config.
        server = ApiServer.start(0)
        // From here the app's requests go only to the stub's address, whatever port it got.
        ApiProvider.setActiveUrls(listOf(server.baseUrl()))
        MmkvDataManager.getUserMmkv()!!.remove("USER_TOKEN").remove("USER_NAME").remove("VIP_TYPE").remove("USER_LEVEL")
        // The product cache is removed so the wait below sees a list freshly fetched from this
        // stub.
        MmkvDataManager.mmkv.remove("VIP_END_TIME").remove("PRODUCT_INFO")
        // The home tab loads the products and caches them before the profile tab can open this page.
        PayRepository.vipType(null).observeForever(InfoCacheObserver(1))
        waitFor("the home tab's product cache") {
            MmkvDataManager.mmkv.decodeParcelable("PRODUCT_INFO", ProductInfo.Result::class.java) != null
        }
    }

    @After
    fun stop() {
        server.stop()
        // Puts back the build's url so later test classes do not call a stub that is already
        // stopped.
        ApiProvider.setActiveUrls(listOf(BuildConfig.API_BASE_URL))
        MmkvDataManager.getUserMmkv()!!.remove("USER_TOKEN").remove("USER_NAME").remove("VIP_TYPE").remove("USER_LEVEL")
        MmkvDataManager.mmkv.remove("VIP_END_TIME")
    }


    private fun open(): ProductActivity = Robolectric
        .buildActivity(ProductActivity::class.java, Intent(app, ProductActivity::class.java)).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    /** Waits for the common dialog with this message and taps its confirm button. */
    private fun confirm(activity: ProductActivity, message: String) {
        waitFor("dialog '$message'") {
            // Several dialog fragments can exist at once, so the one to tap is matched by its
            // message text.
            activity.supportFragmentManager.fragments.any { it is DialogFragment && it.view?.let { v -> text(v, R.id.tvMessage) } == message }
        }
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .first { text(it.requireView(), R.id.tvMessage) == message }
            .requireView().findViewById<View>(R.id.btnConfirm)!!.performClick()
        // Idling runs whatever the confirm click posted, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /** Signs up on the server and stores what the login screen stores. */
    private fun logIn(username: String) {
        // Signing up on the stub bypasses the login screen, and the next three lines store the
        // same values that screen would.
        val result = signUpOnServer(username)
        MmkvDataManager.setUserToken(result["token"].asString)
        MmkvDataManager.setUserName(username)
        // The share code comes from the code field of the answer's codeInfo object.
        MmkvDataManager.setShareCode(result["codeInfo"].asJsonObject["code"].asString)
    }

    /** Picks the monthly product, pays, comes back from the pay page and confirms. */
    private fun payMonthly(): Uri {
        val activity = open()
        val list = activity.supportFragmentManager.fragments.filterIsInstance<ProductListFragment>().first()
            .requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
        // The wait covers both the five products and row 1 being laid out, since clicking needs a
        // view holder. Row 1 is the product whose id is 2.
        waitFor("the products") { list.adapter?.itemCount == 5 && list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.findViewById<View>(R.id.payButton)!!.performClick()
        // The first dialog must be confirmed before the pay page starts.
        confirm(activity, activity.getString(R.string.tip_payment_import))
        val payIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, payIntent.component!!.className)
        // The pay page returns cancelled, yet the screen still asks about the payment and
        // refreshes membership, so paid and unpaid runs take the same path.
        shadowOf(activity).receiveResult(payIntent, Activity.RESULT_CANCELED, null)
        confirm(activity, activity.getString(R.string.tip_payment_result))
        // The activity finishes once the member refresh has come back.
        waitFor("the member refresh") { activity.isFinishing }
        // The pay url is returned so the caller can check its query.
        return Uri.parse(payIntent.getStringExtra("extra_url"))
    }

    @Test
    fun guestPayAsksToLogIn() {
        val activity = open()
        assertEquals(app.getString(R.string.guest), text(activity, R.id.userInfo))
        activity.findViewById<View>(R.id.payButton)!!.performClick()
        confirm(activity, activity.getString(R.string.tip_login))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun payOpensPayPageAndRefreshShowsVipOnlyAfterServerMarksPaid() {
        val name = "buyer" + System.nanoTime()
        logIn(name)
        val url = payMonthly()
        // The monthly product is sent as product_id 2, along with the stored login, share code,
        // client id, app version and platform.
        assertEquals("2", url.getQueryParameter("product_id"))
        assertEquals(MmkvDataManager.getUserToken(), url.getQueryParameter("token"))
        assertEquals(MmkvDataManager.getShareCode(), url.getQueryParameter("code"))
        assertEquals(MmkvDataManager.getClientId(), url.getQueryParameter("uuid"))
        assertEquals(Utils.versionName(app), url.getQueryParameter("version"))
        assertEquals("android", url.getQueryParameter("platform"))
        assertTrue(listOf("token", "code", "uuid", "version").all { !url.getQueryParameter(it).isNullOrEmpty() })

        // The pay page answered unpaid: still not VIP.
        assertFalse(Utils.isVipActive())
        assertEquals(app.getString(R.string.member, name), text(open(), R.id.userInfo))

        // Once the stub marks this user's product 2 paid, the second pay run's refresh stores VIP.
        ApiServer.markPaid(name, 2)
        payMonthly()
        assertTrue(Utils.isVipActive())
        val page = open()
        assertEquals(app.getString(R.string.vip_type_monthly) + " • " + name, text(page, R.id.userInfo))
        // The stored end time is in seconds, so it is multiplied by 1000 to get the milliseconds
        // Date expects.
        val end = TimeUtils.dateTimeFormat.format(Date(MmkvDataManager.getVipEndTime() * 1000))
        assertEquals(app.getString(R.string.vip_end_time, end), text(page, R.id.vipStatus))
    }
}
