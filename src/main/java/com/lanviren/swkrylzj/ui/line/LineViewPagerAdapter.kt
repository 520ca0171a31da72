/*
 * Hosts a one-page pager whose single fragment shows the vip node list. updateLineData stores the
 * newest result and does nothing more when it equals the stored one. If createFragment has already
 * built and cached the page, that page's list adapter is refilled in place. Otherwise the page is
 * marked changed, so it is built from the stored result.
 */
package com.lanviren.swkrylzj.ui.line

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.lanviren.swkrylzj.model.LineInfo

class LineViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    private var lineResult: LineInfo.Result? = null
    private var listFragment: LineListFragment? = null

    /**
     * 更新数据的中心入口：
     * 1. 比较新旧数据是否变化
     * 2. 有变化才更新 Adapter 内部数据且通知界面
     */
    fun updateLineData(newResult: LineInfo.Result?) {
        val oldData = lineResult

        lineResult = newResult // 先更新最新的节点数据
        val newList = newResult?.vip ?: emptyList()

        // 数据有变化且 Fragment 已创建时，直接更新列表数据
        if (oldData != newResult && listFragment != null) {
            listFragment?.lineListAdapter?.apply {
                lineList.clear()
                lineList.addAll(newList)
                notifyDataSetChanged()
            }
        } else if (oldData != newResult) {
            // Fragment 尚未创建，刷新页面
            notifyItemRangeChanged(0,1)
        }

    }


    override fun getItemCount(): Int = 1

    /**
     * A constant id, together with the matching containsItem, tells FragmentStateAdapter that the
     * only page is always the same item.
     */
    override fun getItemId(position: Int): Long = 0L

    override fun containsItem(itemId: Long): Boolean = itemId == 0L

    override fun createFragment(position: Int): Fragment {
        val currentList = lineResult?.vip ?: emptyList()
        val fragment = LineListFragment()
        fragment.arguments = Bundle().apply {
            putParcelableArrayList("data", ArrayList(currentList))
        }
        // 缓存第一个实例，方便外部直接更新数据
        if (position == 0) {
            listFragment = fragment
        }
        return fragment
    }
}
