package unnamed

import com.lanviren.swkrylzj.service.YunbaoServiceManager
import com.lanviren.swkrylzj.ui.HomeFragment

public class DelayedStartTask(
    private val fragment: HomeFragment,
    private val kind: Int
) : Runnable {
    public override fun run() {
        when (kind) {
            0 -> { fragment.updateModeSwitchState() }
            else -> {
                // Skipped once the fragment is no longer added, where requireContext would throw;
                // the button is re-enabled only after the start call returns.
                fragment.takeIf { it.isAdded }?.let { homeFragment ->
                    val context = homeFragment.requireContext()
                    YunbaoServiceManager.startV2Ray(context)
                    homeFragment.binding?.circleCenter?.isEnabled = true
                }
            }
        }
    }
}
