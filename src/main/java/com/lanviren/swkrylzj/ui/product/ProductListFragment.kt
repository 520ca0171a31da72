/*
 * Shows one page of subscription products. onAttach takes the host as the selection listener,
 * onViewCreated reads the "data" argument and builds the row list, and the adapter receives both.
 */
package com.lanviren.swkrylzj.ui.product

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.FragmentProductListBinding
import com.lanviren.swkrylzj.model.ProductInfo

class ProductListFragment : Fragment() {
    /**
     * binding is non-null only between onCreateView and onDestroyView, and the !! uses in
     * onViewCreated rely on that order.
     */
    private var binding: FragmentProductListBinding? = null
    private lateinit var productListAdapter: ProductListAdapter
    private lateinit var itemSelectedListener: ProductListAdapter.OnItemSelectedListener

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attaching fails with RuntimeException when the host does not implement the interface, so
        // the lateinit is set before onViewCreated runs.
        itemSelectedListener = if (context is ProductListAdapter.OnItemSelectedListener) {
            context
        } else {
            throw RuntimeException(context.toString() + " must implement OnItemSelectedListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentProductListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val result = arguments?.getParcelable<ProductInfo.Result>("data")

        binding!!.recyclerView.layoutManager = LinearLayoutManager(context)

        // Vip entries come first and the description string is always last. With no argument or a
        // null vip list, the page shows only that description row.
        val items = arrayListOf<Any>().apply {
            addAll(result?.vip ?: emptyList())
            add(getString(R.string.product_vip_desc))
        }

        productListAdapter = ProductListAdapter(items, itemSelectedListener)
        binding!!.recyclerView.adapter = productListAdapter
    }
}
