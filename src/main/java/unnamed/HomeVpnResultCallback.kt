/*
 * Handles activity results for a HomeFragment, with kind choosing one of two flows. Kind 0 follows
 * a VPN permission request: on success it starts the connection, and on any other result it shows
 * the result as a toast, clears the pending speed test and resets the connecting flags and the
 * power button. Any other kind only refreshes the connection UI and the trial status on RESULT_OK.
 */
package unnamed

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.HomeFragment
import com.lanviren.swkrylzj.util.showToast

class HomeVpnResultCallback(
    val fragment: HomeFragment,
    val kind: Int,
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        when (kind) {
            0 -> {
                // The request flag is cleared before the result is checked, so it is reset both on
                // success and on refusal.
                fragment.isVpnPermissionRequested = false
                if (result.resultCode == Activity.RESULT_OK) {
                    fragment.startConnection()
                } else {
                    fragment.requireContext().showToast(result.toString())
                    MmkvDataManager.setSpeedTestPending(false)
                    fragment.buttonAnimationManager.resetState()
                    fragment.isConnecting = false
                    fragment.isVpnStarting = false
                    // The views are updated only while the fragment is attached, because binding
                    // is dereferenced with !! and getString needs the fragment's context.
                    if (fragment.isAdded) {
                        fragment.binding!!.powerStatus.setText(fragment.getString(R.string.disconnected))
                        fragment.buttonAnimationManager.setStatus(
                            fragment.powerStatus,
                            fragment.powerIcon,
                            false
                        )
                    }
                }
            }

            else -> {
                if (result.resultCode == Activity.RESULT_OK) {
                    fragment.updateConnectionUi()
                    fragment.updateTrialStatus()
                }
            }
        }
    }
}
