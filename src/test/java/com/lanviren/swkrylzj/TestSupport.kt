package com.lanviren.swkrylzj

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.util.RequestHelper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** Runs the main looper, its clock moving too so delayed posts run, until [done] holds (15 s at most). */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}

/** The user allowed the VPN before, and the device is online. */
fun allowVpnAndGoOnline() {
    ShadowVpnService.setPrepareResult(null)
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
}

/** Signs up [username] on the server with this device's common params, [extra] replacing them; returns the result. */
fun signUpOnServer(username: String, extra: Map<String, String> = emptyMap()): JsonObject {
    val params = HashMap<String, Any?>(RequestHelper.buildCommonParams(RuntimeEnvironment.getApplication()))
    params["username"] = username
    params["password"] = "secret1"
    params.putAll(extra)
    val request = RequestHelper.encryptRequest(params)
    val bytes = ApiProvider.apiService.signup(request.nValue, request.body).execute().body()!!.bytes()
    return JsonParser.parseString(RequestHelper.decryptResponse(bytes, request.nValue)).asJsonObject["result"] as JsonObject
}
