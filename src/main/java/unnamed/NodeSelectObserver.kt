/*
 * Observes LiveData values in two modes chosen by kind. Kind 0 watches a Boolean loading flag;
 * when it becomes false, the observer removes itself and asks the HomeFragment to start the VPN
 * connection. Any other kind takes the Result of a node request. On success it stores the node id
 * and data, records a manually chosen line with AUTO_SELECT_ROUTE set to false, and closes the
 * hosting activity with RESULT_OK. On failure it shows a kicked dialog or an error message.
 */
package unnamed

import android.app.Activity

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.exception.BusinessKickedException
import com.lanviren.swkrylzj.exception.ClientException
import com.lanviren.swkrylzj.model.NodeInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.HomeFragment
import com.lanviren.swkrylzj.ui.line.LineListAdapter
import com.lanviren.swkrylzj.util.LogUtils
import com.lanviren.swkrylzj.util.Utils

import kotlin.Result
import kotlin.jvm.internal.Ref

class NodeSelectObserver(
    val target: Any?,
    val payload: Any?,
    val kind: Int
) : Observer<Any> {
    override fun onChanged(value: Any) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val loadingObserverRef = target as Ref.ObjectRef<Observer<Boolean>?>
                val fragment = payload as HomeFragment
                // VPN disconnected: stop observing and start the speed test
                if (!(value as Boolean)) {
                    // The Ref lets this observer unregister itself after it fires; element must
                    // already be set, or the !! throws.
                    YunbaoApplication.loadingState.removeObserver(loadingObserverRef.element!!)
                    fragment.startVpnConnection()
                }
            }

            else -> {
                val recyclerView = target as RecyclerView
                val adapter = payload as LineListAdapter
                @Suppress("UNCHECKED_CAST")
                val result = value as Result<NodeInfo>
                val info = result.getOrNull()
                if (info != null) {
                    MmkvDataManager.nodeMmkv()?.encode("SELECTED_NODE_ID", info.result.nodeid)
                    MmkvDataManager.nodeMmkv()?.encode("SELECTED_SERVER", info.result.nodedata)
                    // act is null when the view's context is not an Activity, and then setResult
                    // and finish are skipped.
                    val act = if (recyclerView.context is Activity) recyclerView.context as Activity else null
                    val position = adapter.selectedPosition
                    val lineList = adapter.lineList

                    // Display position 0 is the auto entry, so the rows sit one index above
                    // lineList, e.g. position 3 maps to lineList[2].
                    if (position == 0) {
                        // Auto selection of the fastest line, nothing to store
                    } else if (position == RecyclerView.NO_POSITION) {
                        // Invalid selection, shouldn't happen but log if it does
                        LogUtils.w("LineListAdapter: 意外的服务器选择状态 - selectedPosition: $position")
                    } else {
                        // Manual selection (position >= 1)
                        val actualPosition = position - 1 // Convert from display position to data position

                        // Safe bounds checking
                        if (actualPosition >= 0 && actualPosition < lineList.size) {
                            val selectedVip = lineList[actualPosition]

                            // The sub-selection is looked up by display position, not
                            // actualPosition. A missing, negative or too large sub index falls
                            // back to the first line, and an empty linelist gives null, so nothing
                            // is stored.
                            val selectedSub = adapter.selectedSubPositions[adapter.selectedPosition]

                            // Safe access to line list with bounds checking
                            val selectedLine = if (selectedSub == null || selectedSub < 0) {
                                if (selectedVip.linelist.isNotEmpty()) {
                                    selectedVip.linelist[0]
                                } else null
                            } else if (selectedSub >= selectedVip.linelist.size){
                                if (selectedVip.linelist.isNotEmpty()) {
                                    selectedVip.linelist[0]
                                } else null
                            }else{
                                selectedVip.linelist[selectedSub]
                            }

                            // Stored as id|country name|country icon|line name, e.g.
                            // "7|Japan|jp.png|Tokyo 2".
                            selectedLine?.let { line ->
                                val serverInfo = "${line.id}|${selectedVip.country.name}|${selectedVip.country.icon}|${line.name}"
                                MmkvDataManager.getUserMmkv()?.encode("USE_SERVER_INFO", serverInfo)
                                MmkvDataManager.getUserMmkv()?.encode("AUTO_SELECT_ROUTE", false)
                            }
                        }
                    }
                    // Runs after every success, including the auto and NO_POSITION cases, so the
                    // activity closes even when no line was stored.
                    act?.setResult(Activity.RESULT_OK)
                    act?.finish()
                } else {
                    val exception = result.exceptionOrNull()
                    if (exception != null) {
                        // A kick clears the login state before the dialog opens, and the server
                        // message is shown when it is present. A ClientException shows nothing,
                        // but every non-null exception is still printed.
                        if (exception is BusinessKickedException) {
                            Utils.clearLoginState(recyclerView.context)
                            Utils.showKickedDialog(recyclerView.context, adapter.fragmentManager,
                                exception.message ?: recyclerView.context.getString(R.string.user_kicked))
                        } else if (exception !is ClientException) {
                            Utils.showError(recyclerView.context, result.exceptionOrNull()?.message, recyclerView.context.getString(
                                R.string.error_connect))
                        }
                        exception.printStackTrace()
                    }
                }
            }
        }
    }
}
