/*
 * Runs one of three deferred actions on target, chosen by kind: 9 hides a TextView, 12 returns a
 * BottomNavigationView to the home item, and any other kind treats target as the VPN service.
 * target must have the type its kind expects, or the cast throws ClassCastException.
 */
package unnamed

import android.view.View
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.service.YunbaoVpnService

class DelegatingTask(
    val target: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            9 -> (target as TextView).setVisibility(View.GONE)
            12 -> {
                val bottomNavigationView = target as BottomNavigationView
                val selectedId = bottomNavigationView.getSelectedItemId()
                if (selectedId != R.id.nav_home) {
                    bottomNavigationView.setSelectedItemId(R.id.nav_home)
                }
            }
            else -> {
                // Wait for the tun2socks process to exit and restart it while the service is still running
                val vpnService = target as YunbaoVpnService
                // waitFor blocks the calling thread until the process ends, so this kind cannot
                // run on the main thread.
                vpnService.process.waitFor()
                if (vpnService.isRunning) {
                    vpnService.runTun2socks()
                }
            }
        }
    }
}
