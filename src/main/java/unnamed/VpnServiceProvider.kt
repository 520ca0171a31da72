/*
 * Supplies objects for the VPN service on demand: kind 0 returns the service's
 * ConnectivityManager, and any other kind builds a new DefaultNetworkCallback.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import com.lanviren.swkrylzj.service.YunbaoVpnService

class VpnServiceProvider(
    val service: YunbaoVpnService,
    val kind: Int,
) : () -> Any {

    override fun invoke(): Any = when (kind) {
        0 -> service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        else -> service.DefaultNetworkCallback()
    }
}
