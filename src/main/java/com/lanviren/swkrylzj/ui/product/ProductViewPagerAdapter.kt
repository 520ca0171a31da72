/*
 * Serves a single ViewPager2 page holding a ProductListFragment built from result at the moment
 * the fragment is created.
 */
package com.lanviren.swkrylzj.ui.product

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.model.ProductInfo

class ProductViewPagerAdapter(
    private val activity: ProductActivity
) : FragmentStateAdapter(activity) {
    var result: ProductInfo.Result? = null

    override fun getItemCount(): Int {
        return 1
    }

    override fun createFragment(position: Int): Fragment {
        val type = activity.getString(R.string.vip_desc)
        return ProductListFragment().apply {
            arguments = Bundle().also {
                it.putString("type", type)
                it.putParcelable("data", result)
            }
        }
    }

    /**
     * The fixed id 0, together with containsItem accepting only 0, keeps the one page's fragment
     * stable. A later change to result reaches the page only if createFragment runs again.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun containsItem(itemId: Long): Boolean {
        return itemId == 0L
    }
}
