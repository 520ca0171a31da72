/*
 * Click handler for one row of a line sub-list that puts the selection behind the VIP check and
 * then hands the chosen line back to the sub-list.
 */
package com.lanviren.swkrylzj.ui.line

import android.view.View
import com.lanviren.swkrylzj.model.LineInfo
import com.lanviren.swkrylzj.util.Utils

class LineItemClickListener(
    val subListAdapter:LineListAdapter.LineSubListAdapter,
    val position: Int,
    val adapter: LineListAdapter,
    val line: LineInfo.Line
) : View.OnClickListener {
    override fun onClick(v: View) {
        val vipPos = subListAdapter.vipPosition
        if (!Utils.isVipActive()) {
            Utils.showVipDialog(adapter.recyclerView.context, subListAdapter.fragmentManager, null)
            return
        }
        val old = subListAdapter.selectedPosition
        subListAdapter.selectedPosition = position
        // Both the previous row and the new row are redrawn, so only one row shows as selected.
        subListAdapter.notifyItemChanged(old)
        subListAdapter.notifyItemChanged(subListAdapter.selectedPosition)
        subListAdapter.onItemClick(line,subListAdapter.selectedPosition,vipPos)

    }

}
