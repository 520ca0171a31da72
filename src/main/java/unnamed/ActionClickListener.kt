/*
 * Handles taps on rows of two lists, and kind picks the branch. For line rows it reads the
 * adapter's lines, selection and expansion state. It then does one of three things: switches to
 * automatic line choice and returns a result to the calling activity, opens or closes a multi-line
 * group, or opens the connect dialog for a single-line group. Users who are not logged in get the
 * VIP dialog instead. For subscription rows it moves the adapter's highlight and copies the chosen
 * product's fields onto the product activity.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanviren.swkrylzj.model.ProductInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.line.LineListAdapter
import com.lanviren.swkrylzj.ui.product.ProductActivity
import com.lanviren.swkrylzj.ui.product.ProductListAdapter
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.onLayoutChanged

/**
 * One listener shared by several lists. kind decides what target and extra must be: 0 is a line
 * row holder with LineListAdapter, 1 is a subscription holder with ProductListAdapter, any other
 * value does nothing. A mismatched pair throws ClassCastException on click.
 */
class ActionClickListener(
    val target: Any,
    val extra: Any,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val holder = target as LineListAdapter.ViewHolder
                val adapter = extra as LineListAdapter
                val lines = adapter.lineList
                val fragmentManager = adapter.fragmentManager
                val recyclerView = adapter.recyclerView
                // A holder that is not bound or is waiting for layout has no position, so the tap
                // is ignored.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return

                // Row 0 is the "auto-select fastest line" entry; the other rows map to lines[position - 1].
                if (holder.getAdapterPosition() == 0) {
                    if (!Utils.isLoggedIn()) {
                        Utils.showVipDialog(
                            recyclerView.getContext(),
                            fragmentManager,
                            null
                        )
                    } else {
                        // getUserMmkv may return null, in which case neither key is saved but the
                        // rows still change and the activity still finishes.
                        MmkvDataManager.getUserMmkv()?.encode("AUTO_SELECT_ROUTE", true)
                        MmkvDataManager.getUserMmkv()
                            ?.encode("USE_SERVER_INFO", "-1|自动匹配最快线路||")

                        // Both the old and the new selected rows are redrawn so the highlight
                        // moves; if row 0 was already selected, the same row is simply redrawn
                        // twice.
                        val oldPosition = adapter.selectedPosition
                        adapter.selectedPosition = 0
                        adapter.notifyItemChanged(oldPosition)
                        adapter.notifyItemChanged(adapter.selectedPosition)

                        // -1 means no group is expanded. Collapsing an open group also clears the
                        // selection in its child adapter, looked up by the parent's position, so
                        // no single line stays marked once automatic choice is on.
                        val oldExpandedPosition = adapter.expandedPosition
                        if (oldExpandedPosition != -1) {
                            adapter.expandedPosition = -1
                            val subAdapter =
                                adapter.subAdapters.get(oldExpandedPosition)
                            if (subAdapter != null) {
                                val oldSelectedPosition = subAdapter.selectedPosition
                                subAdapter.selectedPosition = -1
                                subAdapter.notifyItemChanged(oldSelectedPosition)
                            }
                            adapter.notifyItemChanged(oldExpandedPosition)
                        }

                        // Hand the result back so the caller starts a speed test.
                        val activity = recyclerView.getContext() as? Activity
                        val resultIntent = Intent().apply {
                            putExtra("trigger_speed_test", true)
                        }
                        // If the context is not an Activity, the safe cast gives null and both
                        // calls are skipped, though the stored values above were already written.
                        activity?.setResult(Activity.RESULT_OK, resultIntent)
                        activity?.finish()
                    }
                } else {
                    // Subtracting one skips the automatic row, so adapter position 3 reads
                    // lines[2].
                    val index = holder.getAdapterPosition() - 1
                    // A group with more than one line expands instead of connecting. Tapping the
                    // row that is already expanded sets expandedPosition to -1 and collapses it,
                    // while tapping another row moves the expansion there. In both cases the old
                    // and new rows are redrawn.
                    if (lines[index].linelist.size > 1) {
                        val oldExpandedPosition = adapter.expandedPosition
                        adapter.expandedPosition =
                            if (adapter.expandedPosition == holder.getAdapterPosition()) -1 else holder.getAdapterPosition()
                        adapter.notifyItemChanged(oldExpandedPosition)
                        adapter.notifyItemChanged(holder.getAdapterPosition())
                        if (adapter.expandedPosition == holder.getAdapterPosition()) {
                            // Only when the row has just been opened does it wait for the next
                            // layout change, tied to the adapter's lifecycle owner, and then hand
                            // over to CallbackDispatcher with the adapter and 9.
                            recyclerView.onLayoutChanged(
                                adapter.lifecycleOwner,
                                CallbackDispatcher(adapter, 9)
                            )
                        }
                    } else {
                        if (!Utils.isLoggedIn()) {
                            Utils.showVipDialog(
                                recyclerView.getContext(),
                                fragmentManager,
                                null
                            )
                        } else {
                            // The group's only line, linelist[0], is passed along with 0 and the
                            // row's position.
                            adapter.showConnectDialogAndHandleClick(
                                lines[index].linelist[0],
                                0,
                                holder.getAdapterPosition()
                            )
                        }
                    }
                }
            }

            1 -> {
                val holder = target as ProductListAdapter.SubscriptionViewHolder
                val adapter = extra as ProductListAdapter
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The previous row is redrawn first so its highlight clears, then the newly
                    // selected row is redrawn.
                    adapter.notifyItemChanged(adapter.selectedPosition)
                    adapter.selectedPosition = holder.getAdapterPosition()
                    adapter.notifyItemChanged(adapter.selectedPosition)

                    // The item is cast to ProductInfo.Vip and the adapter's listener to
                    // ProductActivity. The product's id, tips, enable and payUrl are then stored
                    // in that activity's tabIndex, orderNo, payStatus and payUrl.
                    val product = adapter.items.get(holder.getAdapterPosition()) as ProductInfo.Vip
                    val productActivity = adapter.listener as ProductActivity
                    productActivity.tabIndex = product.id
                    productActivity.orderNo = product.tips
                    productActivity.payStatus = product.enable
                    productActivity.payUrl = product.payUrl
                }
            }

        }
    }
}
