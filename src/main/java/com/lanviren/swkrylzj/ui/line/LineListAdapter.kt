/*
 * Lists selectable server lines for a RecyclerView: adapter position 0 is an "auto match fastest
 * line" row, and position i+1 shows lineList[i]. Rows holding more than one line expand into a
 * nested LineSubListAdapter, and each sub-adapter is kept in subAdapters under its parent's
 * adapter position. The starting selection is read from the stored "id|…" server string. Choosing
 * a line confirms through a dialog, then moves selectedPosition and the sub-adapter's checked row
 * and posts a node request to lineNodeViewModel. The adapter observes that model's results only
 * while it is attached to the RecyclerView.
 */
package com.lanviren.swkrylzj.ui.line

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.common.LastItemDividerItemDecoration
import com.lanviren.swkrylzj.databinding.ServerListItemBinding
import com.lanviren.swkrylzj.databinding.SubListItemBinding
import com.lanviren.swkrylzj.model.LineInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.util.LogUtils
import com.lanviren.swkrylzj.util.RequestHelper
import com.lanviren.swkrylzj.util.SpeedTestManager
import com.lanviren.swkrylzj.util.Utils
import unnamed.ActionClickListener
import unnamed.NodeSelectObserver

class LineListAdapter(
        val lineList: MutableList<LineInfo.Vip>,
        val recyclerView: RecyclerView,
        val fragmentManager: FragmentManager,
        val lineNodeViewModel: LineNodeViewModel,
        val lifecycleOwner: LineListFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the selected row: 0 is the auto row, i+1 is lineList[i], and -1 means
     * nothing is selected.
     */
    var selectedPosition = -1
    /**
     * Adapter position whose sub-list is visible, or -1 when none is; onBindViewHolder compares
     * each position against it.
     */
    var expandedPosition = -1
    /**
     * Compared with the chosen vip position in onConfirm to decide whether an expanded row
     * collapses.
     */
    var lastClickedPosition = -1

    /**
     * Holds one entry per currently expanded row. An entry is added when an expanded row is bound
     * and removed when that row is bound collapsed, so lookups return null for collapsed rows.
     */
    val subAdapters = LinkedHashMap<Int, LineSubListAdapter>()
    /**
     * Records the child index confirmed for each vip adapter position.
     */
    val selectedSubPositions = LinkedHashMap<Int, Int>()

    init {
        restoreSelection()
    }

    /**
     * Example: stored "57|…" with id 57 in lineList[2].linelist gives selectedPosition 3, and
     * "-1|…" gives 0 (the auto row). An id found in no list leaves -1.
     */
    private fun restoreSelection() {
        val useServerInfo = MmkvDataManager.getUseServerInfo() ?: return
        val parts = useServerInfo.split("|")
        if (parts.isNotEmpty()) {
            try {
                val serverId = parts[0].toInt()
                if (serverId == -1) {
                    selectedPosition = 0
                } else {
                    for (i in lineList.indices) {
                        val vip = lineList[i]
                        val matchedLine = vip.linelist.find { it.id == serverId }
                        if (matchedLine != null) {
                            selectedPosition = i + 1
                            break
                        }
                    }
                }
            } catch (e: NumberFormatException) {
                // A non-numeric first field is only logged, and the selection stays -1.
                LogUtils.e("==== LineListAdapter init: 解析serverId失败 - ${parts[0]}")
            }
        }
    }

    inner class LineSubListAdapter(
            private val subList: List<LineInfo.Line>,
            val fragmentManager: FragmentManager,
            val vipPosition: Int,
            val onItemClick: (LineInfo.Line, Int, Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Index into subList of the checked line, or -1 when none is checked.
         */
        var selectedPosition = -1

        /**
         * Each new sub-adapter reads its selection from storage, not from an earlier adapter or
         * from onConfirm.
         */
        init {
            val useServerInfo = MmkvDataManager.getUseServerInfo()
            if (useServerInfo != null) {
                val parts = useServerInfo.split("|")
                // A non-numeric id matches no line, as in restoreSelection.
                val serverId = parts[0].toIntOrNull()
                // vipPosition is an adapter position, so subtract 1. getOrNull returns null for
                // the auto row or an out-of-range value, and the selection then stays -1.
                val vip = lineList.getOrNull(vipPosition - 1)
                // indexOfFirst yields -1 when no line matches. Example: a stored id equal to the
                // second line's id gives 1.
                vip?.let { v ->
                    selectedPosition = v.linelist.indexOfFirst { it.id == serverId }
                }
            }
        }

        inner class ViewHolder(val binding: SubListItemBinding) : RecyclerView.ViewHolder(binding.root) {
            fun bind(line: LineInfo.Line, index: Int, vipPosition: Int) {
                binding.tvServerName.text = line.name
                // When selectedPosition is -1 every row shows the default icon; otherwise only the
                // matching index shows the checked one.
                if (selectedPosition != -1) {
                    binding.ivStateIcon.setImageResource(
                            if (index == selectedPosition) {
                                R.drawable.line_icon_select_checked
                            } else {
                                R.drawable.line_icon_select_default
                            }
                    )
                } else {
                    binding.ivStateIcon.setImageResource(R.drawable.line_icon_select_default)
                }

                // The listener is set on every bind, so a recycled row reports the line, index and
                // parent position it was last bound to.
                binding.root.setOnClickListener {
                    onItemClick(line, index, vipPosition)
                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(SubListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val line = subList[position]
            val extViewHolder = holder as ViewHolder
            // position doubles as the index that bind compares against selectedPosition.
            extViewHolder.bind(line, position, vipPosition)
        }

        override fun getItemCount(): Int = subList.size
    }

    inner class ViewHolder(val binding: ServerListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The listener is attached once per holder, not per bind.
            binding.root.setOnClickListener(ActionClickListener(this, this@LineListAdapter, 0))
        }
    }

    private fun onSubItemSelected(line: LineInfo.Line, childPosition: Int, vipPosition: Int) {
        // The selection moves only when the connect dialog is confirmed (onConfirm).
        // lastClickedPosition is set to vipPosition before the dialog opens. Because of that, the
        // collapse branch in onConfirm never runs for choices made from a sub-list.
        lastClickedPosition = vipPosition
        showConnectDialogAndHandleClick(line, childPosition, vipPosition)
    }

    /**
     * Only lines with enable == 1 open the connect dialog; any other value shows the VIP dialog
     * and changes nothing.
     */
    fun showConnectDialogAndHandleClick(line: LineInfo.Line, childPosition: Int, vipPosition: Int) {
        if (line.enable == 1) {
            CommonDialogFragment.newInstance(
                    recyclerView.context.getString(R.string.dialog_title),
                    recyclerView.context.getString(R.string.line_connect_tips),
                    recyclerView.context.getString(R.string.cancel),
                    recyclerView.context.getString(R.string.connect_now),
                    object : CommonDialogFragment.DialogClickListener {
                        override fun onConfirm() {
                            // Any running speed test is stopped and the pending flag cleared
                            // before a new line is chosen.
                            SpeedTestManager.shared.stopSpeedTestIfRunning()
                            MmkvDataManager.setSpeedTestPending(false)

                            // A VPN is stopped only while the shared loading flag is true.
                            if (YunbaoApplication.loadingState.value == true) {
                                Utils.stopVpn(recyclerView.context)
                            }

                            // 选择新线路
                            val previousSelectedPosition = this@LineListAdapter.selectedPosition
                            this@LineListAdapter.selectedPosition = vipPosition
                            // Both the old and the new rows are rebound so their check icons swap.
                            notifyItemChanged(previousSelectedPosition)
                            notifyItemChanged(this@LineListAdapter.selectedPosition)
                            // Null when this vip row is not expanded; then only the top-level
                            // selection moves.
                            subAdapters[vipPosition]?.selectedPosition = childPosition
                            subAdapters[vipPosition]?.notifyItemChanged(childPosition)
                            selectedSubPositions[vipPosition] = childPosition

                            // 收起当前展开的线路项
                            if (vipPosition != lastClickedPosition && expandedPosition != -1) {
                                val previousExpandedPosition = expandedPosition
                                expandedPosition = -1

                                // 重置子项的选中状态
                                subAdapters[previousExpandedPosition]?.let { adapter ->
                                    val oldChildPosition = adapter.selectedPosition
                                    adapter.selectedPosition = -1
                                    adapter.notifyItemChanged(oldChildPosition)
                                }
                                notifyItemChanged(previousExpandedPosition)
                            }

                            // 执行节点选择请求
                            val params = RequestHelper.buildCommonParams(YunbaoApplication.application)
                            params["line_id"] = line.id.toString()
                            lineNodeViewModel.nodeRequests.postValue(Pair(params, true))
                        }

                        override fun onCancel() {
                        }
                    }
            ).show(fragmentManager, "ConnectDialogFragment")
        } else {
            Utils.showVipDialog(recyclerView.context, fragmentManager)
        }
    }

    /**
     * One extra slot for the auto row at position 0.
     */
    override fun getItemCount(): Int = lineList.size + 1

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Tied to the fragment's lifecycle, so delivery also stops when that lifecycle is
        // destroyed.
        lineNodeViewModel.nodeResults.observe(lifecycleOwner, NodeSelectObserver(recyclerView, this, 1))
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // 移除该 lifecycleOwner 下的 Observer
        lineNodeViewModel.nodeResults.removeObservers(lifecycleOwner)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
                ServerListItemBinding.inflate(LayoutInflater.from(parent.context),parent,false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val extViewHolder = holder as ViewHolder
        // The auto row never expands; its icon shows only whether selectedPosition is 0.
        if (position == 0) {
            extViewHolder.binding.tvCountry.text = recyclerView.context.getString(R.string.auto_match_fastest_line)
            extViewHolder.binding.ivFlag.setImageResource(R.drawable.home_line_icon)
            extViewHolder.binding.ivExpand.setImageResource(
                    if (position == selectedPosition) {
                        R.drawable.line_icon_select_checked
                    } else {
                        R.drawable.line_icon_select_default
                    }
            )
            extViewHolder.binding.subListContainer.visibility = View.GONE
            extViewHolder.binding.llCurrentItem.setBackgroundResource(R.drawable.line_item_bg_default)
            extViewHolder.binding.tvCountry.setTextColor(ContextCompat.getColor(extViewHolder.binding.root.context, R.color.colorItem))
            return
        }

        // Shift by one past the auto row.
        val vip = lineList[position - 1]
        extViewHolder.binding.tvCountry.text = vip.country.name

        val linelist = vip.linelist
        val lineSize = linelist.size

        // Multi-line rows show an open/close arrow instead of a check icon, so their selection is
        // visible only inside the expanded sub-list.
        if (lineSize > 1) {
            val nestedRecyclerView = extViewHolder.binding.rvSubList
            extViewHolder.binding.ivFlag.setImageResource(Utils.getFlagResId(extViewHolder.itemView.context, vip.country.icon))

            val isExpanded = position == expandedPosition
            extViewHolder.binding.subListContainer.visibility = if (isExpanded) View.VISIBLE else View.GONE

            // 先设置箭头
            extViewHolder.binding.ivExpand.setImageResource(
                    if (isExpanded) R.drawable.line_icon_open else R.drawable.line_icon_close
            )
            if (isExpanded) {
                extViewHolder.binding.llCurrentItem.setBackgroundResource(R.drawable.line_item_bg_active)
                extViewHolder.binding.tvCountry.setTextColor(ContextCompat.getColor(extViewHolder.binding.root.context, R.color.colorItem))

                // 再处理子 RecyclerView
                nestedRecyclerView.layoutManager = LinearLayoutManager(extViewHolder.binding.root.context)
                // A new sub-adapter is built on every bind of an expanded row, and it restores its
                // checked line from storage.
                val lineSubListAdapter = LineSubListAdapter(vip.linelist, fragmentManager, position, ::onSubItemSelected)

                nestedRecyclerView.adapter = lineSubListAdapter
                subAdapters[position] = lineSubListAdapter

                // A reused row keeps its decorations, so the divider is added only once.
                if (nestedRecyclerView.itemDecorationCount == 0) {
                    nestedRecyclerView.addItemDecoration(
                            LastItemDividerItemDecoration(extViewHolder.binding.root.context)
                    )
                }
            } else {
                extViewHolder.binding.llCurrentItem.setBackgroundResource(R.drawable.line_item_bg_default)
                extViewHolder.binding.tvCountry.setTextColor(ContextCompat.getColor(extViewHolder.binding.root.context, R.color.colorItem))
                // Keeps subAdapters limited to expanded rows, so onConfirm never updates an
                // adapter that is no longer shown.
                subAdapters.remove(position)
            }
        } else {
            // Rows with zero or one line take this branch and show a check icon when selected.
            extViewHolder.binding.ivFlag.setImageResource(Utils.getFlagResId(extViewHolder.itemView.context, vip.country.icon))
            extViewHolder.binding.ivExpand.setImageResource(
                    if (position == selectedPosition) {
                        R.drawable.line_icon_select_checked
                    } else {
                        R.drawable.line_icon_select_default
                    }
            )
            extViewHolder.binding.subListContainer.visibility = View.GONE
            extViewHolder.binding.llCurrentItem.setBackgroundResource(R.drawable.line_item_bg_default)
            extViewHolder.binding.tvCountry.setTextColor(ContextCompat.getColor(extViewHolder.binding.root.context, R.color.colorItem))
        }
    }
}
